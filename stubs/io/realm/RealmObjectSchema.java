/*
 * Stand-in for Realm (io.realm, not served here): one class of the schema a migration edits. No
 * migration runs on the in-memory store (see DynamicRealm), so each member refuses.
 */
package io.realm;

public class RealmObjectSchema {

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private RealmObjectSchema() {
    }

    public boolean hasField(String fieldName) {
        throw DynamicRealm.noMigration();
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        throw DynamicRealm.noMigration();
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        throw DynamicRealm.noMigration();
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        throw DynamicRealm.noMigration();
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        throw DynamicRealm.noMigration();
    }

    public RealmObjectSchema removeField(String fieldName) {
        throw DynamicRealm.noMigration();
    }

    public RealmObjectSchema transform(Function function) {
        throw DynamicRealm.noMigration();
    }
}
