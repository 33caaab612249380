package com.seldetor.instameter2.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Settings extends RealmObject {

    @PrimaryKey
    public String _account;
    public boolean is_push_enabled;

    /**
     * Push is enabled by default for every new row.
     */
    public Settings() {
        is_push_enabled = true;
    }

}
