package com.seldetor.instameter2.clients;

import io.realm.DynamicRealmObject;
import io.realm.RealmObjectSchema;

/**
 * Activity migration step. Copies the long "time" value into date_created as a double.
 */
final class RealmClient$4 implements RealmObjectSchema.Function {
    RealmClient$4() {}

    @Override
    public void apply(DynamicRealmObject obj) {
        obj.setDouble("date_created", Double.parseDouble(String.valueOf(obj.getLong("time"))));
    }
}
