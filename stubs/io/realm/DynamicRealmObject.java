/*
 * Stand-in for Realm (io.realm, not served here): an object read by field name during a
 * migration. No migration runs on the in-memory store (see DynamicRealm), so each member refuses.
 */
package io.realm;

public class DynamicRealmObject extends RealmObject {

    private DynamicRealmObject() {
    }

    public <E> E get(String fieldName) {
        throw DynamicRealm.noMigration();
    }

    public String getString(String fieldName) {
        throw DynamicRealm.noMigration();
    }

    public int getInt(String fieldName) {
        throw DynamicRealm.noMigration();
    }

    public long getLong(String fieldName) {
        throw DynamicRealm.noMigration();
    }

    public boolean getBoolean(String fieldName) {
        throw DynamicRealm.noMigration();
    }

    public void set(String fieldName, Object value) {
        throw DynamicRealm.noMigration();
    }

    public void setString(String fieldName, String value) {
        throw DynamicRealm.noMigration();
    }

    public void setInt(String fieldName, int value) {
        throw DynamicRealm.noMigration();
    }

    public void setDouble(String fieldName, double value) {
        throw DynamicRealm.noMigration();
    }

    public void setBoolean(String fieldName, boolean value) {
        throw DynamicRealm.noMigration();
    }

    public void setObject(String fieldName, DynamicRealmObject value) {
        throw DynamicRealm.noMigration();
    }
}
