/*
 * Reads and updates per-account settings in Realm. updatePush changes the push flag on the
 * Settings record found by account id, inside an asynchronous transaction, and reports through a
 * boolean callback. get lists every account with its settings as plain maps, delivered once from
 * an asynchronous query.
 */
package com.seldetor.instameter2.clients;

import android.util.Log;

import com.seldetor.instameter2.realm.Account;
import com.seldetor.instameter2.realm.Settings;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsClient {
    /**
     * Sets is_push_enabled on the Settings row whose _account equals accountId. responseBool gets
     * true after the commit and false when the transaction throws, which includes the case where
     * no such row exists.
     */
    public static void updatePush(final String accountId, final boolean isPush, final RealmClient.ResponseBool responseBool) {
        Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Settings settings = realm.where(Settings.class).equalTo("_account", accountId).findFirst();
                settings.realmSet$is_push_enabled(isPush);
                realm.copyToRealmOrUpdate(settings);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                responseBool.onResponse(true);
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                Log.w("SettingsClient: ", error.getLocalizedMessage());
                responseBool.onResponse(false);
            }
        });
    }

    public static void get(final RealmClient.ResponseArray responseArray) {
        // Sorting the boolean descending puts logged-in accounts (true) ahead of the rest.
        RealmResults<Account> results = Realm.getDefaultInstance().where(Account.class).sort("is_logged", Sort.DESCENDING).findAllAsync();
        results.addChangeListener(new RealmChangeListener<RealmResults<Account>>() {
            @Override
            public void onChange(RealmResults<Account> accounts) {
                // Detached on first delivery so responseArray is called once, not again on later
                // account changes.
                results.removeAllChangeListeners();
                List<Map<String, Object>> settings = new ArrayList<>();

                for(Account account: accounts) {
                    Map<String, Object> accountMap = new HashMap<>();
                    accountMap.put("pk", account.realmGet$pk());
                    accountMap.put("profile_pic_url", account.realmGet$profile_pic_url());
                    accountMap.put("username", account.realmGet$username());
                    Map<String, Object> settingsMap = new HashMap<>();
                    // Each account needs a linked Settings object; a null link throws here inside
                    // the listener.
                    settingsMap.put("is_push_enabled", account.realmGet$settings().realmGet$is_push_enabled());
                    accountMap.put("settings", settingsMap);
                    settings.add(accountMap);
                }

                responseArray.onResponse(settings);
            }
        });
    }
}
