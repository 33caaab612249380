package com.seldetor.instameter2.clients;

import android.content.Context;
import android.content.SharedPreferences;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmObjectSchema;

/**
 * Migration step for accounts. It creates a Settings row keyed by the account pk and converts the
 * time fields into double dates.
 */
final class RealmClient$1 implements RealmObjectSchema.Function {
    final Context context;
    final DynamicRealm realm;

    RealmClient$1(Context context, DynamicRealm realm) {
        this.context = context;
        this.realm = realm;
    }

    @Override
    public void apply(DynamicRealmObject obj) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // The old push setting was stored as an int under pk + "s2". A missing value defaults to
        // 1, so push is on unless it was explicitly turned off.
        boolean is_push_enabled = prefs.getInt(obj.getString("pk") + "s2", 1) == 1;

        final DynamicRealmObject settingObject = realm.createObject("Settings", obj.get("pk"));
        settingObject.set("is_push_enabled", is_push_enabled);
        obj.setObject("settings", settingObject);

        // The long seconds value becomes a double. For example, 1500000000 becomes 1.5E9, with no
        // scaling.
        obj.setDouble("date_created", Double.parseDouble(String.valueOf(obj.getLong("timeCreated"))));
        obj.setDouble("date_updated", Double.parseDouble(String.valueOf(obj.getLong("timeUpdated"))));
        obj.setBoolean("is_verified", false);
    }
}
