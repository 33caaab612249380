/*
 * Keeps a local Realm store of how other users relate to a signed-in account, with one Friendship
 * row per "pk:account" pair, and turns changes into Activity records. Listings are staged in
 * FriendshipTemp through addBulkFriendships. syncFriendshipsLost then moves staged followers into
 * Friendship, marks followers that were not refreshed before a time cutoff as lost, and chains
 * into syncFollowing, which does the same for followings and then deletes the staging rows.
 * Profile data sits in Inf0 rows that are shared by pk across accounts. Writes run in asynchronous
 * transactions and report through callbacks, and the blocker methods form a scan loop driven by
 * date_blocker_scan.
 */
package com.seldetor.instameter2.clients;

import android.util.Log;

import androidx.annotation.NonNull;

import com.seldetor.instameter2.realm.Account;
import com.seldetor.instameter2.realm.Activity;
import com.seldetor.instameter2.realm.Friendship;
import com.seldetor.instameter2.realm.FriendshipTemp;
import com.seldetor.instameter2.realm.Inf0;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods. Each one reads the account's rows through the default Realm instance
 * and returns its result only through the callback it is given.
 */
public class FriendshipClient {

    /**
     * Callback for updateFriendshipFollowStatus. It receives either the caller's own JSON or, when
     * the transaction fails, an object that holds only the pk.
     */
    public interface ResponseJSONObject {
        void onResponse(JSONObject response);
    }

    /**
     * Applies follow-state flags from one JSON status object to an existing Friendship row for pk
     * and _account. A row that does not exist is not created, yet the callback still receives the
     * input JSON as if it had succeeded. Only keys present in the JSON are touched, so a missing
     * key keeps the stored value.
     */
    public static void updateFriendshipFollowStatus(String _account, JSONObject jsonObject, final ResponseJSONObject response) {
        try {

            // Fields are copied out of the JSON before the transaction starts. A wrongly typed
            // value therefore raises its JSONException here, on the calling thread, and reaches
            // the outer catch instead of failing inside Realm.
            final Map<String, Object> attrs = new HashMap<>();

            if (jsonObject.has("pk")) {
                attrs.put("pk", jsonObject.getString("pk"));
            }
            if (jsonObject.has("is_following")) {
                attrs.put("is_following", jsonObject.getBoolean("is_following"));
            }
            if (jsonObject.has("is_requested")) {
                attrs.put("is_requested", jsonObject.getBoolean("is_requested"));
            }
            if (jsonObject.has("is_follower")) {
                attrs.put("is_follower", jsonObject.getBoolean("is_follower"));
                // is_new_follower is read only when is_follower is also present, because the
                // transaction applies it only as part of a follower change.
                if (jsonObject.has("is_new_follower")) {
                    attrs.put("is_new_follower", jsonObject.getBoolean("is_new_follower"));
                }
            }
            if (jsonObject.has("is_pending")) {
                attrs.put("is_pending", jsonObject.getBoolean("is_pending"));
            }
            if (jsonObject.has("date_updated")) {
                attrs.put("date_updated", jsonObject.getDouble("date_updated"));
            }

            // The body runs on a Realm background thread, and OnSuccess and OnError come back on
            // the calling thread, which needs a Looper for the async call.
            Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {

                    // Local clock in milliseconds, as a double. It stamps every date field this
                    // update writes; date_updated is the exception when the JSON supplies its own
                    // value.
                    double _date_updated = System.currentTimeMillis() / 1d;
                    String pk = (String) attrs.get("pk");
                    // A Friendship id joins the other user's pk and the account pk with a colon,
                    // so pk 123 under account 9 gives "123:9". Every method here uses the same
                    // format.
                    String _id = pk + ":" + _account;
                    Friendship item = realm.where(Friendship.class).equalTo("_account", _account).equalTo("id", _id).findFirst();

                    if (item != null) {

                        if (attrs.containsKey("is_following")) {
                            boolean __is_following = (boolean) attrs.get("is_following");

                            // Only a change from true to false counts as an unfollow: the row gets
                            // the unfollowed flags and date and loses its new-following mark. A
                            // repeated false, or false on a row that never followed, changes only
                            // is_following.
                            if (item.realmGet$is_following() && (!__is_following)) {
                                item.realmSet$is_new_unfollowed(true);
                                item.realmSet$is_unfollowed(true);
                                item.realmSet$is_new_following(false);
                                item.realmSet$date_unfollowed(_date_updated);
                            }

                            item.realmSet$is_following(__is_following);
                            // Any true value, repeated or not, refreshes date_following and clears
                            // is_requested.
                            if (item.realmGet$is_following()) {
                                item.realmSet$date_following(_date_updated);
                                item.realmSet$is_requested(false);
                            }
                        }
                        // This block runs after is_following, so is_requested wins when both
                        // arrive true. is_following true first clears is_requested, then
                        // is_requested true forces is_following back to false.
                        if (attrs.containsKey("is_requested")) {
                            item.realmSet$is_requested((boolean) attrs.get("is_requested"));
                            if (item.realmGet$is_requested()) {
                                item.realmSet$is_following(false);
                            }
                        }
                        if (attrs.containsKey("is_follower")) {
                            boolean __is_follower = (boolean) attrs.get("is_follower");
                            // The new-follower mark and date_follower change only on a
                            // false-to-true transition. A follower already recorded keeps its
                            // original date, even if the JSON sends is_new_follower again.
                            if ((!item.realmGet$is_follower()) && __is_follower) {
                                if (attrs.containsKey("is_new_follower")) {
                                    item.realmSet$is_new_follower((boolean) attrs.get("is_new_follower"));
                                }
                                item.realmSet$date_follower(_date_updated);
                            }
                            item.realmSet$is_follower(__is_follower);
                        }
                        if (attrs.containsKey("is_pending")) {
                            item.realmSet$is_pending((boolean) attrs.get("is_pending"));
                            // date_pending is restamped on every true value, not only when the row
                            // first becomes pending.
                            if (item.realmGet$is_pending()) {
                                item.realmSet$date_pending(_date_updated);
                            }
                        }
                        // A supplied date_updated takes priority over the local clock.
                        // syncFriendshipsLost compares date_updated against its cutoff, so this
                        // value decides whether the row counts as refreshed.
                        if (attrs.containsKey("date_updated")) {
                            item.realmSet$date_updated((double) attrs.get("date_updated"));
                        } else {
                            item.realmSet$date_updated(_date_updated);
                        }
                        realm.copyToRealmOrUpdate(item);
                    }
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {

                    // Success returns the caller's original JSON untouched, including the case
                    // where no row matched and nothing was written.
                    response.onResponse(jsonObject);
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(@NonNull Throwable error) {
                    Log.w("FriendshipClient: ", "updateFriendshipFollowStatus3: "+error.getLocalizedMessage());
                    try {
                        // A failed transaction still fires the callback, with a fresh object
                        // carrying only pk so the caller can tell which update failed. If pk
                        // cannot be read, the original JSON is returned instead.
                        JSONObject output = new JSONObject();
                        output.put("pk", jsonObject.get("pk"));
                        response.onResponse(output);

                    } catch (JSONException e) {
                        Log.w("FriendshipClient: ", "updateFriendshipFollowStatus4: "+e.getLocalizedMessage());
                        response.onResponse(jsonObject);
                    }
                }
            });
        } catch (JSONException e) {
            // Reached when a present key holds a value of the wrong type, before any transaction
            // starts; the caller gets only pk back. If reading pk fails as well, the failure is
            // logged and no callback runs.
            Log.w("FriendshipClient: ", "updateFriendshipFollowStatus1: "+e.getLocalizedMessage());
            try {
                JSONObject output = new JSONObject();
                output.put("pk", jsonObject.get("pk"));
                response.onResponse(output);

            } catch (JSONException e2) {
                Log.w("FriendshipClient: ", "updateFriendshipFollowStatus2: "+e2.getLocalizedMessage());
            }
        }
    }

    /**
     * Creates or refreshes the shared Inf0 profile for pk and the account's Friendship row, then
     * applies whichever relationship flags the JSON carries. It answers false without writing
     * anything when pk, username, full_name, profile_pic_url or is_verified is missing or has the
     * wrong type.
     */
    public static void updateFriendshipDetails(String account, JSONObject jsonObject, final RealmClient.ResponseBool response) {

        try {
            if (!jsonObject.has("pk")||(!jsonObject.has("username"))||(!jsonObject.has("full_name"))||(!jsonObject.has("profile_pic_url"))||(!jsonObject.has("is_verified"))) {
                throw new JSONException("ITEM DOES NOT INCLUDE pk, username, full_name, profile_pic_url, or is_verified");
            } else {

                Map<String, Object> attrs = new HashMap<>();
                attrs.put("pk", jsonObject.getString("pk"));
                attrs.put("username", jsonObject.getString("username"));
                attrs.put("full_name", jsonObject.getString("full_name"));
                attrs.put("profile_pic_url", jsonObject.getString("profile_pic_url"));
                attrs.put("is_verified", jsonObject.getBoolean("is_verified"));

                if (jsonObject.has("is_lost")) {
                    attrs.put("is_lost", jsonObject.getBoolean("is_lost"));
                }
                // Each of these flags is read together with its is_new_ partner. If the flag is
                // present but the partner is absent, getBoolean throws and the whole update is
                // rejected with false before any write.
                if (jsonObject.has("is_follower")) {
                    attrs.put("is_follower", jsonObject.getBoolean("is_follower"));
                    attrs.put("is_new_follower", jsonObject.getBoolean("is_new_follower"));
                }
                if (jsonObject.has("is_unfollower")) {
                    attrs.put("is_unfollower", jsonObject.getBoolean("is_unfollower"));
                    attrs.put("is_new_unfollower", jsonObject.getBoolean("is_new_unfollower"));
                }
                if (jsonObject.has("is_unfollowed")) {
                    attrs.put("is_unfollowed", jsonObject.getBoolean("is_unfollowed"));
                    attrs.put("is_new_unfollowed", jsonObject.getBoolean("is_new_unfollowed"));
                }
                if (jsonObject.has("is_following_previous")) {
                    attrs.put("is_following_previous", jsonObject.getBoolean("is_following_previous"));
                }
                if (jsonObject.has("is_blocker")) {
                    attrs.put("is_blocker", jsonObject.getBoolean("is_blocker"));
                    attrs.put("is_new_blocker", jsonObject.getBoolean("is_new_blocker"));
                }
                if (jsonObject.has("is_deactivated")) {
                    attrs.put("is_deactivated", jsonObject.getBoolean("is_deactivated"));
                }
                if (jsonObject.has("date_updated")) {
                    attrs.put("date_updated", jsonObject.getDouble("date_updated"));
                }
                Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(@NonNull Realm realm) {

                        RealmResults<Inf0> items = realm.where(Inf0.class).findAll();
                        double _date_updated = System.currentTimeMillis() / 1d;

                        String pk = (String) attrs.get("pk");
                        // Inf0 is looked up by pk alone, not by account. One profile row is
                        // therefore shared by every account that knows this user, and the latest
                        // update overwrites its fields.
                        Inf0 item = items.where().equalTo("pk", pk).findFirst();
                        if (item == null) {
                            // date_created is set only when the profile is first created here;
                            // later updates keep it.
                            item = realm.createObject(Inf0.class, pk);
                            item.realmSet$date_created(_date_updated);
                        }

                        item.realmSet$username((String) attrs.get("username"));
                        item.realmSet$full_name((String) attrs.get("full_name"));
                        item.realmSet$profile_pic_url((String) attrs.get("profile_pic_url"));
                        item.realmSet$is_verified((boolean) attrs.get("is_verified"));
                        item.realmSet$date_updated(_date_updated);

                        realm.copyToRealmOrUpdate(item);

                        String _id = pk + ":" + account;

                        Friendship friendship_object = realm.where(Friendship.class).equalTo("_account", account).equalTo("id", _id).findFirst();

                        // A missing Friendship is created and linked to the profile. Its flags
                        // start at the Realm defaults, and only the keys present in the JSON are
                        // set below.
                        if (friendship_object == null) {
                            friendship_object = realm.createObject(Friendship.class, _id);
                            friendship_object.realmSet$info(item);
                            friendship_object.realmSet$_account(account);
                            friendship_object.realmSet$date_created(_date_updated);
                        }

                        if (attrs.containsKey("is_lost")) {
                            // is_lost drives both the follower-lost flag and is_lost_following, so
                            // one value sets both.
                            friendship_object.realmSet$is_lost((boolean) attrs.get("is_lost"));
                            friendship_object.realmSet$is_lost_following((boolean) attrs.get("is_lost"));
                        }

                        // Unlike updateFriendshipFollowStatus, the follower, unfollower,
                        // unfollowed and blocker dates here are restamped on every true value, not
                        // only on a change. For example, sending is_follower true twice moves
                        // date_follower forward both times.
                        if (attrs.containsKey("is_follower")) {
                            friendship_object.realmSet$is_follower((boolean) attrs.get("is_follower"));
                            friendship_object.realmSet$is_new_follower((boolean) attrs.get("is_new_follower"));
                            if (friendship_object.realmGet$is_follower()) {
                                friendship_object.realmSet$date_follower(_date_updated);
                            }
                        }
                        if (attrs.containsKey("is_unfollower")) {
                            friendship_object.realmSet$is_unfollower((boolean) attrs.get("is_unfollower"));
                            friendship_object.realmSet$is_new_unfollower((boolean) attrs.get("is_new_unfollower"));
                            if (friendship_object.realmGet$is_unfollower()) {
                                friendship_object.realmSet$date_unfollower(_date_updated);
                            }
                        }
                        if (attrs.containsKey("is_unfollowed")) {
                            friendship_object.realmSet$is_unfollowed((boolean) attrs.get("is_unfollowed"));
                            friendship_object.realmSet$is_new_unfollowed((boolean) attrs.get("is_new_unfollowed"));
                            if (friendship_object.realmGet$is_unfollowed()) {
                                friendship_object.realmSet$date_unfollowed(_date_updated);
                            }
                        }
                        if (attrs.containsKey("is_following_previous")) {
                            friendship_object.realmSet$is_following_previous((boolean) attrs.get("is_following_previous"));
                        }
                        if (attrs.containsKey("is_blocker")) {
                            friendship_object.realmSet$is_blocker((boolean) attrs.get("is_blocker"));
                            friendship_object.realmSet$is_new_blocker((boolean) attrs.get("is_new_blocker"));
                            if (friendship_object.realmGet$is_blocker()) {
                                friendship_object.realmSet$date_blocker(_date_updated);
                            }
                        }

                        if (attrs.containsKey("is_deactivated")) {
                            friendship_object.realmSet$is_deactivated((boolean) attrs.get("is_deactivated"));
                        }
                        if (attrs.containsKey("date_updated")) {
                            friendship_object.realmSet$date_updated((double) attrs.get("date_updated"));
                        } else {
                            friendship_object.realmSet$date_updated(_date_updated);
                        }
                        realm.copyToRealmOrUpdate(friendship_object);
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {

                        response.onResponse(true);
                    }
                }, new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        Log.w("FriendshipClient: ", "updateFriendshipDetails2: "+error.getLocalizedMessage());
                        response.onResponse(false);
                    }
                });
            }
        } catch (JSONException e) {
            // A missing required key or a mistyped value lands here through the thrown or raised
            // JSONException. The caller gets false, and no transaction is started.
            Log.w("FriendshipClient: ", "updateFriendshipDetails1: "+e.getLocalizedMessage());
            response.onResponse(false);
        }
    }

    /**
     * Writes one page of a list for _account, with type choosing the target. Type 0 stages
     * followers and type 1 stages followings in FriendshipTemp, type 3 marks rows in Friendship as
     * pending, and any other value only refreshes the Inf0 profiles. Entries lacking any of pk,
     * username, full_name, profile_pic_url or is_verified are skipped without error.
     */
    public static void addBulkFriendships(String _account, JSONArray jsonArray, int type, final RealmClient.ResponseBool response) {

        Realm.getDefaultInstance().executeTransactionAsync(
                new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        try {
                            RealmResults<Inf0> items = realm.where(Inf0.class).findAll();
                            // Both result sets are fetched once and then narrowed per entry with
                            // where().
                            RealmResults<FriendshipTemp> friendship_objects = realm.where(FriendshipTemp.class).equalTo("_account", _account).findAll();
                            double _date_updated = System.currentTimeMillis() / 1d;

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item_json = jsonArray.getJSONObject(i);

                                if (item_json.has("pk")&&(item_json.has("username"))&&(item_json.has("full_name"))&&(item_json.has("profile_pic_url"))&&(item_json.has("is_verified"))) {

                                    // Stepping back 0.001 ms per accepted entry gives each entry
                                    // in the page a distinct stamp in list order. With a start of
                                    // 5000.0, the first three entries get 4999.999, 4999.998 and
                                    // 4999.997, so sorting date_created descending replays the
                                    // page's list order.
                                    _date_updated -= 0.001;

                                    String pk = item_json.getString("pk");

                                    Inf0 item = items.where().equalTo("pk", pk).findFirst();
                                    if (item == null) {
                                        item = realm.createObject(Inf0.class, pk);
                                    }

                                    item.realmSet$username(item_json.getString("username"));
                                    item.realmSet$full_name(item_json.getString("full_name"));
                                    item.realmSet$profile_pic_url(item_json.getString("profile_pic_url"));
                                    item.realmSet$is_verified(item_json.getBoolean("is_verified"));
                                    item.realmSet$date_updated(_date_updated);
                                    // Zero is the unset default of a new profile, so date_created
                                    // is set once, on first sight, and later pages leave it alone.
                                    if (item.realmGet$date_created() == 0) {
                                        item.realmSet$date_created(_date_updated);
                                    }

                                    realm.copyToRealmOrUpdate(item);

                                    String _id = pk + ":" + _account;

                                    // A pk that appears in both the followers list and the
                                    // following list lands in the same staged row, which then
                                    // carries both is_follower and is_following.
                                    if (type == 0 || type == 1) {
                                        FriendshipTemp friendship_object = friendship_objects.where().equalTo("id", _id).findFirst();
                                        if (friendship_object == null) {
                                            friendship_object = realm.createObject(FriendshipTemp.class, _id);
                                            friendship_object.realmSet$info(item);
                                            friendship_object.realmSet$_account(_account);
                                        }
                                        if (type == 0) {
                                            friendship_object.realmSet$is_follower(true);
                                        } else if (type == 1) {
                                            friendship_object.realmSet$is_following(true);
                                        }
                                        // date_created on the staged row is overwritten on every
                                        // page the entry appears in, so it follows the latest
                                        // listing rather than the first sighting.
                                        friendship_object.realmSet$date_created(_date_updated);

                                        realm.copyToRealmOrUpdate(friendship_object);
                                    } else if (type == 3) {
                                        Friendship friendship_object = realm.where(Friendship.class).equalTo("_account", _account).equalTo("id", _id).findFirst();
                                        if (friendship_object == null) {
                                            friendship_object = realm.createObject(Friendship.class, _id);
                                            friendship_object.realmSet$info(item);
                                            friendship_object.realmSet$_account(_account);
                                        }

                                        // Pending entries are written straight into Friendship,
                                        // without staging, and are forced into non-follower state.
                                        friendship_object.realmSet$is_pending(true);
                                        friendship_object.realmSet$date_pending(_date_updated);
                                        friendship_object.realmSet$is_follower(false);
                                        friendship_object.realmSet$is_new_follower(false);
                                        friendship_object.realmSet$date_created(_date_updated);

                                        realm.copyToRealmOrUpdate(friendship_object);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Log.w("FriendshipClient: ", "addBulkFriendships1: "+e.getLocalizedMessage());
                            // Rethrowing as an unchecked exception makes Realm cancel the
                            // transaction. A malformed element therefore discards every entry of
                            // the page, including those already written, and the caller sees
                            // false.
                            throw new RuntimeException(e);
                        }
                    }
                },
                new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        // Transaction was a success.
                        response.onResponse(true);
                    }
                },

                new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        // Transaction failed and was automatically canceled.
                        Log.w("FriendshipClient: ", "addBulkFriendships2: "+error.getLocalizedMessage());
                        response.onResponse(false);
                    }
                }
        );
    }

    /**
     * Deletes every staged FriendshipTemp row for _account, whatever its flags. Running it before
     * staging a fresh listing stops rows from an earlier run from counting as seen in
     * syncFriendshipsLost.
     */
    public static void clearFriendshipsTemp(String _account, final RealmClient.ResponseBool response) {
        Realm.getDefaultInstance().executeTransactionAsync(
                new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RealmResults<FriendshipTemp> friendship_objects = realm.where(FriendshipTemp.class).equalTo("_account", _account).findAll();
                        friendship_objects.deleteAllFromRealm();
                    }
                },
                new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        // Transaction was a success.
                        response.onResponse(true);
                    }
                },

                new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        // Transaction failed and was automatically canceled.
                        Log.w("FriendshipClient: ", "clearFriendshipsTemp: "+error.getLocalizedMessage());
                        response.onResponse(false);
                    }
                }
        );
    }

    /**
     * Merges staged followers into Friendship, then in a second transaction marks followers not
     * touched by the merge as lost, then calls syncFollowing with the same cutoff. The callback
     * fires once, from the last step reached. Staged followers come from addBulkFriendships with
     * type 0.
     */
    public static void syncFriendshipsLost(final String _account, final RealmClient.ResponseBool response) {
        Realm realm = Realm.getDefaultInstance();
        // This async query only supplies the count needed for the cutoff; the transaction below
        // runs the query again on its own thread.
        final RealmResults<FriendshipTemp> friendship_objects = realm.where(FriendshipTemp.class).equalTo("_account", _account).equalTo("is_follower", true).findAllAsync();

        friendship_objects.addChangeListener(new RealmChangeListener<RealmResults<FriendshipTemp>>() {
            @Override
            public void onChange(RealmResults<FriendshipTemp> results) {
                // Removing the listener first makes this body run once, on the first load. Without
                // it, the body would run again when later transactions change FriendshipTemp.
                friendship_objects.removeAllChangeListeners();

                double _date_fallback = System.currentTimeMillis() / 1d;
                // The cutoff sits one 0.001 step per staged follower below now. The merge below
                // starts from a later clock and steps down by the same amount per row, so each row
                // it refreshes ends at or above the cutoff. With 3 staged rows and now at 8000.0,
                // the cutoff is 7999.997, and the rows get 7999.999, 7999.998 and 7999.997 or
                // later, none strictly less.
                _date_fallback -= (results.size() * 0.001);

                // Copied into a final local so the nested callbacks can capture it.
                final double _date_fallback2 = _date_fallback;

                Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(@NonNull Realm realm) {

                                RealmResults<Friendship> items = realm.where(Friendship.class).equalTo("_account", _account).findAll();
                                RealmResults<FriendshipTemp> friendship_objects = realm.where(FriendshipTemp.class).equalTo("_account", _account).equalTo("is_follower", true).sort("date_created", Sort.DESCENDING).findAll();

                                // One type 0 Activity is opened up front to collect followers
                                // flagged as new. Its id pairs the type with the current time.
                                String _id = "0:" + (System.currentTimeMillis() / 1d);
                                Activity model_object = realm.createObject(Activity.class, _id);
                                model_object.realmSet$_account(_account);
                                model_object.realmSet$type(0);
                                model_object.realmSet$is_new(true);
                                model_object.realmSet$date_created(System.currentTimeMillis() / 1d);

                                double _date_updated = System.currentTimeMillis() / 1d;

                                // Looked up once. When the account row is missing or
                                // has_completed_scan is false, arriving followers are still stored
                                // but are not flagged as new or added to the activity.
                                Account account = realm.where(Account.class).equalTo("pk", _account).findFirst();

                                for (int i = 0; i < friendship_objects.size(); i++) {

                                    FriendshipTemp friendship_object = friendship_objects.get(i);
                                    _date_updated -= 0.001;

                                    // The lookup uses the staged row's id, which has the same
                                    // "pk:account" format as Friendship.
                                    Friendship item = items.where().equalTo("id", friendship_object.realmGet$id()).findFirst();
                                    if (item == null) {
                                        // A follower never seen before gets a full row with every
                                        // other relationship flag cleared. It is stamped with the
                                        // stepped time used for ordering.
                                        Friendship item_new = realm.createObject(Friendship.class, friendship_object.realmGet$id());
                                        item_new.realmSet$info(friendship_object.realmGet$info());
                                        item_new.realmSet$_account(_account);
                                        item_new.realmSet$is_follower(true);
                                        if (account != null && account.realmGet$has_completed_scan()) {
                                            item_new.realmSet$is_new_follower(true);
                                            model_object.realmGet$friendships().add(item_new);
                                        } else {
                                            item_new.realmSet$is_new_follower(false);
                                        }
                                        item_new.realmSet$date_follower(_date_updated);
                                        item_new.realmSet$is_unfollower(false);
                                        item_new.realmSet$is_new_unfollower(false);
                                        item_new.realmSet$is_unfollowed(false);
                                        item_new.realmSet$is_new_unfollowed(false);
                                        item_new.realmSet$is_following(false);
                                        item_new.realmSet$is_new_following(false);
                                        item_new.realmSet$is_pending(false);
                                        item_new.realmSet$date_created(_date_updated);
                                        item_new.realmSet$date_updated(_date_updated);

                                        realm.copyToRealmOrUpdate(item_new);

                                    } else {
                                        // Only a row that was not a follower changes state here. A
                                        // row that is already a follower skips to the date_updated
                                        // refresh below, which keeps it above the lost cutoff.
                                        if (!item.realmGet$is_follower()) {
                                            item.realmSet$is_unfollower(false);
                                            item.realmSet$is_new_unfollower(false);
                                            item.realmSet$is_follower(true);
                                            item.realmSet$date_follower(_date_updated);

                                            // A returning row marked deactivated is reported in
                                            // its own type 6 Activity instead of as a new
                                            // follower, and its is_new_follower keeps its old
                                            // value.
                                            if (!item.realmGet$is_deactivated()) {
                                                if (account != null && account.realmGet$has_completed_scan()) {
                                                    item.realmSet$is_new_follower(true);
                                                    model_object.realmGet$friendships().add(item);
                                                } else {
                                                    item.realmSet$is_new_follower(false);
                                                }
                                            } else {
                                                // The id uses the stepped stamp, which differs for
                                                // each row, so several such activities in one run do
                                                // not collide on the primary key.
                                                Activity model_object_deactivated = realm.createObject(Activity.class, "6:" + _date_updated);
                                                model_object_deactivated.realmSet$_account(_account);
                                                model_object_deactivated.realmSet$type(6);
                                                model_object_deactivated.realmSet$is_new(true);
                                                model_object_deactivated.realmSet$date_created(_date_updated);
                                                model_object_deactivated.realmGet$friendships().add(item);
                                                realm.copyToRealmOrUpdate(model_object_deactivated);
                                            }

                                            item.realmSet$is_lost(false);

                                            // A returning follower marked as a blocker has that
                                            // mark cleared and gets a type 4 Activity of its own.
                                            if (item.realmGet$is_blocker()) {
                                                item.realmSet$is_blocker(false);
                                                item.realmSet$is_new_blocker(false);

                                                Activity model_object_blocked = realm.createObject(Activity.class, "4:" + _date_updated);
                                                model_object_blocked.realmSet$_account(_account);
                                                model_object_blocked.realmSet$type(4);
                                                model_object_blocked.realmSet$is_new(true);
                                                model_object_blocked.realmSet$date_created(_date_updated);
                                                model_object_blocked.realmGet$friendships().add(item);
                                                realm.copyToRealmOrUpdate(model_object_blocked);
                                            }

                                            item.realmSet$is_deactivated(false);
                                            item.realmSet$is_pending(false);
                                        }
                                        // Every matched row is restamped, returning or not. Rows
                                        // of this account left with an older date_updated are the
                                        // ones the next step treats as lost.
                                        item.realmSet$date_updated(_date_updated);
                                        realm.copyToRealmOrUpdate(item);
                                    }
                                }

                                // The type 0 activity is deleted when it collected nothing, for
                                // example when no new follower arrived or the account has not
                                // completed a scan.
                                if (model_object.realmGet$friendships().size() == 0) {
                                    model_object.deleteFromRealm();
                                }
                            }
                        },

                        new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                // Runs only after the merge has committed, so the date_updated
                                // values it compares are the ones just written.
                                Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
                                            @Override
                                            public void execute(@NonNull Realm realm) {
                                                // Any follower row with date_updated below the
                                                // cutoff counts as lost. This includes rows whose
                                                // date_updated was set earlier from supplied data by
                                                // the update methods above.
                                                RealmResults<Friendship> items = realm.where(Friendship.class).equalTo("_account", _account).equalTo("is_follower", true).lessThan("date_updated", _date_fallback2).findAll();

                                                double _date_updated = System.currentTimeMillis() / 1d;
                                                for (int i = 0; i < items.size(); i++) {
                                                    Friendship item = items.get(i);
                                                    // Stepping forward a whole millisecond per row gives
                                                    // each lost row a distinct stamp above now, for
                                                    // example now+1, now+2 and now+3 for three rows.
                                                    _date_updated += 1d;
                                                    item.realmSet$is_follower(false);
                                                    item.realmSet$is_new_follower(false);
                                                    // A lost follower also has its unfollower flags
                                                    // cleared, so it carries is_lost rather than the
                                                    // unfollower state.
                                                    item.realmSet$is_lost(true);
                                                    item.realmSet$is_unfollower(false);
                                                    item.realmSet$is_new_unfollower(false);
                                                    item.realmSet$date_updated(_date_updated);
                                                    realm.copyToRealmOrUpdate(item);
                                                }
                                            }
                                        },
                                        new Realm.Transaction.OnSuccess() {
                                            @Override
                                            public void onSuccess() {
                                                // The following pass reuses the follower cutoff and
                                                // also deletes the staging rows, so it has to come
                                                // last.
                                                syncFollowing(_account, _date_fallback2, response);
                                            }
                                        },
                                        new Realm.Transaction.OnError() {
                                            @Override
                                            public void onError(Throwable error) {
                                                // Answers false without logging and without running
                                                // syncFollowing, so the staging rows stay in place.
                                                response.onResponse(false);
                                            }
                                        });
                            }
                        },

                        new Realm.Transaction.OnError() {
                            @Override
                            public void onError(Throwable error) {
                                // A failed merge answers false before the lost step runs; the
                                // staging rows stay as they were.
                                response.onResponse(false);
                            }
                        });
            }
        });
    }

    /**
     * Gathers rows of _account changed since _date_start into up to four new Activity records, one
     * per condition: unfollower (type 1), unfollowed (type 5), deactivated (type 2) and blocker
     * (type 3). Rows count when the date tested for that condition is at or after _date_start, so
     * passing a time taken before a sync run limits the report to that run.
     */
    public static void syncFriendshipsLostUpdated(String _account, final double _date_start, final RealmClient.ResponseBool response) {
        Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {

                RealmResults<Friendship> items = realm.where(Friendship.class).equalTo("_account", _account).findAll();

                // Each group tests its own date field, so one row can appear in several groups,
                // for example a row that became an unfollower and a blocker in the same run.
                RealmResults<Friendship> friendship_objects = items.where().greaterThanOrEqualTo("date_unfollower", _date_start).equalTo("is_unfollower", true).findAll();

                double _date_updated = System.currentTimeMillis() / 1d;

                if (friendship_objects.size() > 0) {
                    Activity model_object_lost = realm.createObject(Activity.class, "1:" + _date_updated);
                    model_object_lost.realmSet$_account(_account);
                    model_object_lost.realmSet$type(1);
                    model_object_lost.realmSet$is_new(true);
                    model_object_lost.realmSet$date_created(_date_updated);
                    model_object_lost.realmGet$friendships().addAll(friendship_objects);
                    realm.copyToRealmOrUpdate(model_object_lost);
                }

                RealmResults<Friendship> friendship_objects_unfollowed = items.where().greaterThanOrEqualTo("date_unfollowed", _date_start).equalTo("is_unfollowed", true).findAll();
                if (friendship_objects_unfollowed.size() > 0) {
                    // Each further activity is one millisecond later than the previous one, which
                    // gives distinct ids and a stable order. With all four groups non-empty at
                    // time T, they get T, T+1, T+2 and T+3; an empty group skips its step.
                    _date_updated += 1;
                    Activity model_object_unfollowed = realm.createObject(Activity.class, "5:" + _date_updated);
                    model_object_unfollowed.realmSet$_account(_account);
                    model_object_unfollowed.realmSet$type(5);
                    model_object_unfollowed.realmSet$is_new(true);
                    model_object_unfollowed.realmSet$date_created(_date_updated);
                    model_object_unfollowed.realmGet$friendships().addAll(friendship_objects_unfollowed);
                    realm.copyToRealmOrUpdate(model_object_unfollowed);
                }

                // Deactivated rows are matched on date_updated, so a deactivated row touched for
                // any reason since _date_start is included.
                RealmResults<Friendship> friendship_objects_deactivated = items.where().greaterThanOrEqualTo("date_updated", _date_start).equalTo("is_deactivated", true).findAll();
                if (friendship_objects_deactivated.size() > 0) {
                    _date_updated += 1;
                    Activity model_object_deactivated = realm.createObject(Activity.class, "2:" + _date_updated);
                    model_object_deactivated.realmSet$_account(_account);
                    model_object_deactivated.realmSet$type(2);
                    model_object_deactivated.realmSet$is_new(true);
                    model_object_deactivated.realmSet$date_created(_date_updated);
                    model_object_deactivated.realmGet$friendships().addAll(friendship_objects_deactivated);
                    realm.copyToRealmOrUpdate(model_object_deactivated);
                }

                RealmResults<Friendship> friendship_objects_blocked = items.where().greaterThanOrEqualTo("date_blocker", _date_start).equalTo("is_blocker", true).findAll();
                if (friendship_objects_blocked.size() > 0) {
                    _date_updated += 1;
                    Activity model_object_blocked = realm.createObject(Activity.class, "3:" + _date_updated);
                    model_object_blocked.realmSet$_account(_account);
                    model_object_blocked.realmSet$type(3);
                    model_object_blocked.realmSet$is_new(true);
                    model_object_blocked.realmSet$date_created(_date_updated);
                    model_object_blocked.realmGet$friendships().addAll(friendship_objects_blocked);
                    realm.copyToRealmOrUpdate(model_object_blocked);
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                response.onResponse(true);
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                Log.w("FriendshipClient: ", "syncFriendshipsLostUpdated: "+error.getLocalizedMessage());
                response.onResponse(false);
            }
        });
    }

    /**
     * Second half of the sync. It merges staged followings into Friendship, deletes every staging
     * row of the account, then marks followings whose date_following is older than _date_fallback
     * as lost. It is called only from syncFriendshipsLost, after the follower steps have
     * committed.
     */
    private static void syncFollowing(String _account, final double _date_fallback, final RealmClient.ResponseBool response) {
        Realm.getDefaultInstance().executeTransactionAsync(
                new Realm.Transaction() {
                    @Override
                    public void execute(@NonNull Realm realm) {
                        RealmResults<Friendship> items = realm.where(Friendship.class).equalTo("_account", _account).findAll();

                        RealmResults<FriendshipTemp> items_temp = realm.where(FriendshipTemp.class).equalTo("_account", _account).equalTo("is_following", true).findAll();
                        double _date_updated = System.currentTimeMillis() / 1d;
                        for (FriendshipTemp item_temp:items_temp) {
                            // The id is rebuilt from the linked profile's pk, so each staged row
                            // needs its info link set, as addBulkFriendships does.
                            String _id = item_temp.realmGet$info().realmGet$pk() + ":" + _account;
                            _date_updated -= 0.001;
                            Friendship friendship_object = items.where().equalTo("id", _id).findFirst();
                            if (friendship_object == null) {
                                // A new row starts as a fresh following marked new, with every
                                // follower and unfollower flag cleared.
                                friendship_object = realm.createObject(Friendship.class, _id);
                                friendship_object.realmSet$info(item_temp.realmGet$info());
                                friendship_object.realmSet$_account(_account);
                                friendship_object.realmSet$is_unfollowed(false);
                                friendship_object.realmSet$is_new_unfollowed(false);
                                friendship_object.realmSet$is_following(true);
                                friendship_object.realmSet$is_new_following(true);
                                friendship_object.realmSet$date_following(_date_updated);

                                friendship_object.realmSet$is_follower(false);
                                friendship_object.realmSet$is_new_follower(false);
                                friendship_object.realmSet$is_unfollower(false);
                                friendship_object.realmSet$is_new_unfollower(false);
                                friendship_object.realmSet$date_created(_date_updated);
                                friendship_object.realmSet$date_updated(_date_updated);
                            } else {
                                // Only a change from not following marks the row as newly followed
                                // and clears the unfollowed state. A row that is already following
                                // keeps its is_new_following value.
                                if (!friendship_object.realmGet$is_following()) {
                                    friendship_object.realmSet$is_unfollowed(false);
                                    friendship_object.realmSet$is_new_unfollowed(false);
                                    friendship_object.realmSet$is_new_following(true);
                                }
                                friendship_object.realmSet$is_following(true);
                                friendship_object.realmSet$date_following(_date_updated);
                                // Any staged following clears a pending request and an earlier
                                // lost-following mark.
                                friendship_object.realmSet$is_requested(false);
                                friendship_object.realmSet$is_lost_following(false);

                                // A blocker mark is cleared when the user shows up in the
                                // following list again. The change is recorded as a type 4
                                // Activity keyed by the stepped time.
                                if (friendship_object.realmGet$is_blocker()) {
                                    friendship_object.realmSet$is_blocker(false);
                                    friendship_object.realmSet$is_new_blocker(false);

                                    Activity model_object = realm.createObject(Activity.class, "4:" + _date_updated);
                                    model_object.realmSet$_account(_account);
                                    model_object.realmSet$type(4);
                                    model_object.realmSet$is_new(true);
                                    model_object.realmSet$date_created(_date_updated);
                                    model_object.realmGet$friendships().add(friendship_object);
                                    realm.copyToRealmOrUpdate(model_object);
                                }

                                friendship_object.realmSet$is_deactivated(false);
                                friendship_object.realmSet$date_updated(_date_updated);
                            }
                            realm.copyToRealmOrUpdate(friendship_object);
                        }

                        RealmResults<FriendshipTemp> friendship_objects = realm.where(FriendshipTemp.class).equalTo("_account", _account).findAll();
                        // Staging is cleared inside the same transaction, so the followers and
                        // followings staged for this run are removed only if the merge commits.
                        friendship_objects.deleteAllFromRealm();
                        _date_updated = System.currentTimeMillis() / 1d;
                        // Followings refreshed above carry date_following just under now but above
                        // the cutoff, so only followings that were not staged match here.
                        RealmResults<Friendship> items_following = realm.where(Friendship.class).equalTo("_account", _account).equalTo("is_following", true).lessThan("date_following", _date_fallback).findAll();
                        if (items_following.size() > 0) {
                            for (int i = 0; i < items_following.size(); i++) {
                                Friendship object = items_following.get(i);
                                // Each lost following gets a one-millisecond step above now, the
                                // same pattern as the lost followers.
                                _date_updated += 1d;
                                object.realmSet$is_following(false);
                                object.realmSet$is_new_following(false);
                                object.realmSet$is_lost_following(true);
                                // is_following_previous is set true only on this lost-following
                                // path and by updateFriendshipDetails.
                                object.realmSet$is_following_previous(true);
                                object.realmSet$is_unfollowed(false);
                                object.realmSet$is_new_unfollowed(false);
                                object.realmSet$date_updated(_date_updated);
                                realm.copyToRealmOrUpdate(object);
                            }
                        }
                    }
                },
                new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        // Transaction was a success.
                        response.onResponse(true);
                    }
                },

                new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        // Transaction failed and was automatically canceled.
                        Log.w("FriendshipClient: ", "syncFollowing2: "+error.getLocalizedMessage());
                        response.onResponse(false);
                    }
                }
        );
    }

    /**
     * Finds one blocker row of _account whose date_blocker_scan is older than _date_scanned and
     * returns its pk in a map, or an empty map when none is left. Calling it again after
     * updateBlockersScanned has restamped that row steps through the blockers one at a time.
     */
    public static void getBlockersUnscanned(String _account, final double _date_scanned, final RealmClient.ResponseObject response) {
        final Realm realm = Realm.getDefaultInstance();
        // findFirstAsync returns a placeholder at once, and the row can only be used once the
        // listener fires. When nothing matches, the placeholder stays invalid, and the isValid
        // check turns that into an empty map.
        final Friendship friendship_object = realm.where(Friendship.class).equalTo("_account", _account).equalTo("is_blocker", true).lessThan("date_blocker_scan", _date_scanned).findFirstAsync();
        friendship_object.addChangeListener(new RealmChangeListener<Friendship>() {
            @Override
            public void onChange(Friendship friendship) {
                // The listener is removed first, so the callback fires once and not on every later
                // change to the matched row.
                friendship_object.removeAllChangeListeners();
                Map<String, Object> output = new HashMap<>();
                if (friendship != null && friendship.isValid()) {
                    output.put("pk", friendship.realmGet$info().realmGet$pk());
                }
                response.onResponse(output);
            }
        });
    }

    /**
     * Records the result of checking one user: it stores is_blocker and stamps date_blocker_scan
     * with now, so getBlockersUnscanned skips the row afterwards. When no row has this id, nothing
     * changes and the callback still gets true.
     */
    public static void updateBlockersScanned(String _account, String pk, boolean is_blocker, RealmClient.ResponseBool response) {
        Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                String _id = pk + ":" + _account;
                Friendship item = Realm.getDefaultInstance().where(Friendship.class).equalTo("id", _id).findFirst();
                if (item != null && item.isValid()) {
                    double _date_updated = System.currentTimeMillis() / 1d;
                    item.realmSet$is_blocker(is_blocker);
                    // A user who is still blocking keeps its existing is_new_blocker value.
                    if (!is_blocker) {
                        item.realmSet$is_new_blocker(false);
                    }
                    item.realmSet$date_blocker_scan(_date_updated);
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                response.onResponse(true);
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                Log.w("FriendshipClient: ", "updateBlockersScanned: "+error.getLocalizedMessage());
                response.onResponse(false);
            }
        });
    }

    /**
     * After a blocker scan, collects the rows the scan found no longer blocking, meaning
     * is_blocker false and date_blocker_scan after _date_scanned, into one type 4 Activity.
     */
    public static void syncBlockersScanned(String _account, final double _date_scanned, RealmClient.ResponseBool response) {
        Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {

                RealmResults<Friendship> items = Realm.getDefaultInstance().where(Friendship.class).equalTo("_account", _account).equalTo("is_blocker", false).greaterThan("date_blocker_scan", _date_scanned).findAll();

                if (items!= null && items.isValid() && items.size() > 0) {
                    double _date_updated = System.currentTimeMillis() / 1d;
                    // The id comes from _date_scanned, not the current time, so one scan run
                    // yields at most one such activity. A second call with the same value hits the
                    // same primary key, which fails the transaction and answers false.
                    Activity model_object = realm.createObject(Activity.class, "4:" + _date_scanned);
                    model_object.realmSet$_account(_account);
                    model_object.realmSet$type(4);
                    model_object.realmSet$is_new(true);
                    model_object.realmSet$date_created(_date_updated);
                    model_object.realmGet$friendships().addAll(items);
                    realm.copyToRealmOrUpdate(model_object);
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                response.onResponse(true);
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                Log.w("FriendshipClient: ", "syncBlockersScanned: "+error.getLocalizedMessage());
                response.onResponse(false);
            }
        });
    }
}
