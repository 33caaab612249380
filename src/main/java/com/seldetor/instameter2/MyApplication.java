/*
 * Sets up the Realm database once per process: it initialises Realm, builds a configuration at
 * schema version 5 with a migration for the Account class, runs that migration at startup and
 * makes the configuration the default for later Realm use.
 */
package com.seldetor.instameter2;

import android.app.Application;
import android.webkit.CookieManager;

import com.seldetor.instameter2.client.InstagramClient;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.io.FileNotFoundException;

public class MyApplication extends Application {

    @Override
    public void onCreate() {

        Realm.init(this);
        RealmMigration realmMigration = new RealmMigration() {
            @Override
            public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
                RealmSchema schema = realm.getSchema();

                // Each step checks both the old version and whether the field already exists, so a
                // file is brought forward step by step; a version 3 file gets both fields, a
                // version 4 file only the cookie field.
                if (oldVersion < 4 && !schema.get("Account").hasField("tokenGIS")) {
                    schema.get("Account").addField("tokenGIS", String.class);
                }

                if (oldVersion < 5 && !schema.get("Account").hasField("cookie")) {
                    schema.get("Account").addField("cookie", String.class);
                    // Existing accounts get the cookie the WebView currently holds for the
                    // endpoint host, read once and copied into every Account object.
                    final String cookies = CookieManager.getInstance().getCookie(InstagramClient.getEndpointHost());
                    schema.get("Account").transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.set("cookie", cookies);
                        }
                    });
                }

            }
        };

        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .schemaVersion(5)
                .migration(realmMigration)
                .build();

        // Running the migration here, before any Realm is opened, updates an old file at launch;
        // with no file yet there is nothing to update and the exception is ignored.
        try {
            Realm.migrateRealm(realmConfiguration);
        } catch (FileNotFoundException e) {
            // No existing realm file, nothing to migrate
        }
        Realm.setDefaultConfiguration(realmConfiguration);
        super.onCreate();
    }

}
