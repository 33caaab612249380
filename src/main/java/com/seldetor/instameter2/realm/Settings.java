/*
 * Keeps one Realm settings row per _account value, since that string is the primary key; the only
 * setting is a push flag.
 */
package com.seldetor.instameter2.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Settings extends RealmObject {

    @PrimaryKey
    public String _account;
    public boolean is_push_enabled;

    /**
     * Push starts enabled on a new instance, overriding Java's false default.
     */
    public Settings() {
        is_push_enabled = true;
    }

    public boolean realmGet$is_push_enabled() {
        return is_push_enabled;
    }

    public void realmSet$is_push_enabled(boolean is_push_enabled) {
        this.is_push_enabled = is_push_enabled;
    }
}
