/*
 * Stand-in for Realm (io.realm, not served here): the schema a migration edits. No migration
 * runs on the in-memory store (see DynamicRealm), so each member refuses.
 */
package io.realm;

public class RealmSchema {

    private RealmSchema() {
    }

    public RealmObjectSchema get(String className) {
        throw DynamicRealm.noMigration();
    }

    public RealmObjectSchema create(String className) {
        throw DynamicRealm.noMigration();
    }
}
