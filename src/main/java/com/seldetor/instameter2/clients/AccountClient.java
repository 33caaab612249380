/*
 * Keeps the local Realm record of the app's accounts. addAccount checks a profile JSON and upserts
 * it as the logged-in account, and updateAccountLogged moves the logged-in flag to another stored
 * account. getAccountLogged looks up the logged-in account asynchronously and passes its fields to
 * a callback as a flat map, and removeAccount deletes an account together with the rows tied to it
 * by its pk. The shared state is the is_logged flag: addAccount and updateAccountLogged both clear
 * it on every stored account before setting it on one, and both report the result through a
 * boolean callback.
 */
package com.seldetor.instameter2.clients;

import android.util.Log;

import com.seldetor.instameter2.realm.Account;
import com.seldetor.instameter2.realm.Activity;
import com.seldetor.instameter2.realm.Comment;
import com.seldetor.instameter2.realm.Friendship;
import com.seldetor.instameter2.realm.FriendshipTemp;
import com.seldetor.instameter2.realm.Like;
import com.seldetor.instameter2.realm.Media;
import com.seldetor.instameter2.realm.Search;
import com.seldetor.instameter2.realm.Settings;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountClient {

    public static void addAccount(final JSONObject jsonAccount, final RealmClient.ResponseBool callback) throws JSONException {
        // All eight profile keys must be present before any transaction starts; otherwise nothing
        // is written and the callback gets false at once, on the calling thread.
        if (jsonAccount.has("pk") && jsonAccount.get("pk") != null
                && jsonAccount.has("username") && jsonAccount.get("username") != null
                && jsonAccount.has("full_name") && jsonAccount.get("full_name") != null
                && jsonAccount.has("profile_pic_url") && jsonAccount.get("profile_pic_url") != null
                && jsonAccount.has("is_verified") && jsonAccount.get("is_verified") != null
                && jsonAccount.has("media_count") && jsonAccount.get("media_count") != null
                && jsonAccount.has("follower_count") && jsonAccount.get("follower_count") != null
                && jsonAccount.has("following_count") && jsonAccount.get("following_count") != null) {

            Realm.getDefaultInstance().executeTransactionAsync(realm -> {
                try {
                    RealmResults<Account> results = realm.where(Account.class).findAll();
                    // The current time in milliseconds, as a double, is both the account's
                    // timestamps and part of the Activity primary key, which Java formats like
                    // "10:1.700000000123E12".
                    double date = System.currentTimeMillis() / 1d;

                    // Every stored account is cleared first, so only the incoming account is
                    // flagged as logged in when the transaction commits.
                    for (Account account : results) {
                        account.realmSet$is_logged(false);
                    }

                    String pk = jsonAccount.get("pk").toString();

                    // An account that is already stored keeps its date_created and Settings, and
                    // gets no new "account added" activity; only its profile fields below are
                    // refreshed.
                    Account account = results.where().equalTo("pk", pk).findFirst();
                    if (account == null) {
                        account = realm.createObject(Account.class, pk);
                        account.realmSet$date_created(date);
                        // The Settings row uses the account pk as its own primary key, which is
                        // what later reads through the account's settings link.
                        account.realmSet$settings(realm.createObject(Settings.class, pk));
                        // Activity type 10: account added
                        Activity activity = realm.createObject(Activity.class, "10:" + date);
                        activity.realmSet$_account(account.realmGet$pk());
                        activity.realmSet$type(10);
                        activity.realmSet$is_new(true);
                        activity.realmSet$date_created(date);
                        realm.copyToRealmOrUpdate(activity);
                    }

                    account.realmSet$username(jsonAccount.get("username").toString());
                    account.realmSet$full_name(jsonAccount.get("full_name").toString());
                    account.realmSet$profile_pic_url(jsonAccount.get("profile_pic_url").toString());
                    // The JSON values are cast directly, so is_verified must be a Boolean and the
                    // three counts must be Integer; any other type throws ClassCastException,
                    // which cancels the transaction and ends in the error callback.
                    account.realmSet$is_verified((Boolean) jsonAccount.get("is_verified"));
                    account.realmSet$is_logged(true);
                    account.realmSet$count_posts((Integer) jsonAccount.get("media_count"));
                    account.realmSet$count_followers((Integer) jsonAccount.get("follower_count"));
                    account.realmSet$count_following((Integer) jsonAccount.get("following_count"));

                    // Cookie and token are optional; when either is absent, the value stored
                    // earlier for this account stays unchanged.
                    if (jsonAccount.has("cookie") && jsonAccount.get("cookie") != null) {
                        account.realmSet$cookie(jsonAccount.get("cookie").toString());
                    }
                    if (jsonAccount.has("token") && jsonAccount.get("token") != null) {
                        account.realmSet$token(jsonAccount.get("token").toString());
                    }

                    account.realmSet$date_updated(date);

                    realm.copyToRealmOrUpdate(account);

                } catch (JSONException e) {
                    Log.w("AccountClient: ", e.getLocalizedMessage());
                    callback.onResponse(false);
                }

            }, () -> callback.onResponse(true), error -> {
                // A failed or cancelled transaction writes nothing and reports false.
                Log.w("AccountClient: ", error.getLocalizedMessage());
                callback.onResponse(false);
            });
        } else {
            Log.w("AccountClient: ", "ERROR 1");
            callback.onResponse(false);
        }

    }

    /**
     * Returns live results bound to the caller's Realm, so they are only usable on that Realm's
     * thread while it stays open.
     */
    public static RealmResults<Account> getAccounts(Realm realm) {
        return realm.where(Account.class).findAll();
    }

    public static void getAccountLogged(RealmClient.ResponseObject callback) {
        Realm realm = Realm.getDefaultInstance();

        // findFirstAsync returns a placeholder at once; its fields become readable only once the
        // listener below reports that the query has loaded.
        final Account account = realm.where(Account.class)
                .equalTo("is_logged", true)
                .findFirstAsync();

        account.addChangeListener((Account changedAccount) -> {
            // The listener is removed on its first call, so later edits to the account never call
            // the callback again.
            account.removeAllChangeListeners();
            Log.w("AccountClient", changedAccount.isValid() ? String.valueOf(changedAccount.realmGet$pk()) : "Invalid object");
            Map<String, Object> objectMap = new HashMap<>();
            // When no account has is_logged set, the loaded object is invalid and the callback
            // receives an empty map rather than null.
            if (changedAccount.isValid()) {
                Log.w("AccountClient", "IS VALID");
                objectMap.put("pk", changedAccount.realmGet$pk());
                objectMap.put("username", changedAccount.realmGet$username());
                objectMap.put("full_name", changedAccount.realmGet$full_name());
                objectMap.put("profile_pic_url", changedAccount.realmGet$profile_pic_url());
                objectMap.put("is_verified", changedAccount.realmGet$is_verified());
                objectMap.put("count_posts", changedAccount.realmGet$count_posts());
                objectMap.put("count_followers", changedAccount.realmGet$count_followers());
                objectMap.put("count_following", changedAccount.realmGet$count_following());
                objectMap.put("cookie", changedAccount.realmGet$cookie());
                objectMap.put("token", changedAccount.realmGet$token());
                objectMap.put("has_completed_scan", changedAccount.realmGet$has_completed_scan());

                Map<String, Object> settings = new HashMap<>();
                // Settings are nested as their own map, holding only the push flag.
                settings.put("push", changedAccount.realmGet$settings().realmGet$is_push_enabled());

                objectMap.put("settings", settings);
            }

            callback.onResponse(objectMap);
        });

    }

    /**
     * Deletes the account row, then every row that refers to it through its pk, all in one
     * transaction, so a failure leaves all of them in place.
     */
    public static void removeAccount(final String pk, final RealmClient.ResponseBool callback) {
        Realm.getDefaultInstance().executeTransactionAsync(realm -> {
            Account account = realm.where(Account.class).equalTo("pk", pk).findFirst();
            if (account != null) {
                account.deleteFromRealm();
            }

            Settings settings = realm.where(Settings.class).equalTo("_account", pk).findFirst();
            if (settings != null) {
                settings.deleteFromRealm();
            }

            realm.where(Search.class).equalTo("_account", pk).findAll().deleteAllFromRealm();

            RealmResults<Media> medias = realm.where(Media.class).equalTo("_account", pk).findAll();

            // Likes and comments are found through their media link, so they are deleted before
            // the media rows; deleting the media first would leave no link to query them by.
            for (Media media : medias) {
                realm.where(Like.class).equalTo("media.pk", media.realmGet$pk()).findAll().deleteAllFromRealm();
                realm.where(Comment.class).equalTo("media.pk", media.realmGet$pk()).findAll().deleteAllFromRealm();
            }

            medias.deleteAllFromRealm();

            realm.where(FriendshipTemp.class).equalTo("_account", pk).findAll().deleteAllFromRealm();
            realm.where(Friendship.class).equalTo("_account", pk).findAll().deleteAllFromRealm();
            realm.where(Activity.class).equalTo("_account", pk).findAll().deleteAllFromRealm();
        }, () -> callback.onResponse(true), error -> {
            Log.w("AccountClient: ", error.getLocalizedMessage());
            callback.onResponse(false);
        });
    }

    /**
     * Exactly the account whose pk matches ends up logged in; if no stored account matches, every
     * account ends up logged out.
     */
    public static void updateAccountLogged(final String pk, final RealmClient.ResponseBool callback) {
        Realm.getDefaultInstance().executeTransactionAsync(realm -> {
            RealmResults<Account> results = realm.where(Account.class).findAll();
            for (Account account : results) {
                if (account.realmGet$pk().equals(pk)) {
                    account.realmSet$is_logged(true);
                } else {
                    account.realmSet$is_logged(false);
                }
            }
        }, () -> callback.onResponse(true), error -> {
            Log.w("AccountClient: ", error.getLocalizedMessage());
            callback.onResponse(false);
        });
    }

    /**
     * Returns null when no account has this pk.
     */
    private static Account getAccount(final String pk, Realm realm) {
        return realm.where(Account.class).equalTo("pk", pk).findFirst();
    }
}
