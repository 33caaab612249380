/*
 * Stand-in for Realm (io.realm, not served here): the schema-level Realm a migration receives.
 * The in-memory store only ever holds the current schema, so no migration runs and nothing here
 * is reached; each member refuses.
 */
package io.realm;

public class DynamicRealm {

    private DynamicRealm() {
    }

    public RealmSchema getSchema() {
        throw noMigration();
    }

    public DynamicRealmObject createObject(String className, Object primaryKeyValue) {
        throw noMigration();
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        throw noMigration();
    }

    static UnsupportedOperationException noMigration() {
        return new UnsupportedOperationException("The in-memory Realm keeps no older schema to migrate.");
    }
}
