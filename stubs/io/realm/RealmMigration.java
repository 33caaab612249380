/*
 * Stand-in for Realm (io.realm, not served here): a schema migration step. The in-memory store
 * never holds an older schema, so the stand-in never calls it.
 */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
