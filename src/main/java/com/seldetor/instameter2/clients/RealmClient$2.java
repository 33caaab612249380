package com.seldetor.instameter2.clients;

import io.realm.DynamicRealmObject;
import io.realm.RealmObjectSchema;

/**
 * Media migration step. The existing url is reused as url_small, and the time fields become double
 * dates.
 */
final class RealmClient$2 implements RealmObjectSchema.Function {
	RealmClient$2() {}

    @Override
    public void apply(DynamicRealmObject obj) {
        obj.setString("url_small", obj.getString("url"));
        obj.setDouble("date_created", Double.parseDouble(String.valueOf(obj.getLong("timeCreated"))));
        obj.setDouble("date_updated", Double.parseDouble(String.valueOf(obj.getLong("timeUpdated"))));
    }
}
