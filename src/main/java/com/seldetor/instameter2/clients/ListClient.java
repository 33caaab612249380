/*
 * Reads one account's Friendship and Activity records from the default Realm and gives them to
 * callers as pages of plain maps. It also runs write transactions that delete activity entries or
 * reset "new" and "checked" flags. Each list method starts an async query and waits for its first
 * change-listener callback, then detaches the listener. It copies up to 50 rows from the given
 * offset through dictFromFriendship or dictFromFriendshipSmall, and passes a map with "type",
 * "total" and "items" to a ResponseObject callback. Each clear method makes its change inside
 * executeTransactionAsync and reports true on success, or false after logging, through a
 * ResponseBool callback.
 */
package com.seldetor.instameter2.clients;

import android.util.Log;

import com.seldetor.instameter2.realm.Account;
import com.seldetor.instameter2.realm.Activity;
import com.seldetor.instameter2.realm.Friendship;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static and the class keeps no fields, so separate calls share nothing except the
 * database. Every public method fetches the default Realm instance itself. The numeric "type" that
 * each list method puts in its response also tells dictFromFriendship which "new" flag to expose.
 */
public class ListClient {

    /**
     * Flattens one Friendship and its linked info record into a map of display fields. The type
     * argument picks the "is_new" value. Type 0 reads the pending flag when the row is pending and
     * the follower flag otherwise. Types 1, 2 and 13 each read their own flag, and every other
     * type gets false. For example, type 5 from getTopLikers always yields "is_new" false. The
     * row's info link must be non-null, or the first read throws a NullPointerException.
     */
    private static Map<String, Object> dictFromFriendship(Friendship friendship, int type) {
        Map<String, Object> dict = new HashMap<>();
        dict.put("pk",                      friendship.realmGet$info().realmGet$pk());
        dict.put("username",                friendship.realmGet$info().realmGet$username());
        dict.put("full_name",               friendship.realmGet$info().realmGet$full_name());
        dict.put("profile_pic_url",         friendship.realmGet$info().realmGet$profile_pic_url());
        dict.put("date_created",            friendship.realmGet$info().realmGet$date_created());
        // The branches test exact values, so a new list type falls into the final else and gets
        // false unless a branch is added here.
        if (type == 0) {
            // A row that is both pending and a follower reports is_new_pending here, never
            // is_new_follower.
            if (friendship.realmGet$is_pending()) {
                dict.put("is_new",          friendship.realmGet$is_new_pending());
            } else {
                dict.put("is_new",          friendship.realmGet$is_new_follower());
            }
        } else if (type == 1) {
            dict.put("is_new",              friendship.realmGet$is_new_unfollower());
        } else if (type == 2) {
            dict.put("is_new",              friendship.realmGet$is_new_unfollowed());
        } else if (type == 13) {
            // Only type 13 adds "date_blocker", so receivers of other lists find no such key.
            dict.put("is_new",              friendship.realmGet$is_new_blocker());
            dict.put("date_blocker",        friendship.realmGet$date_blocker());
        } else {
            dict.put("is_new",              false);
        }
        // lost/lost following
        if (type == 111) {
            // Only the lost list (type 111) carries "is_following_previous", so receivers of other
            // types must not expect the key.
            dict.put("is_following_previous", friendship.realmGet$is_following_previous());
        }
        // The keys from here down are added for every type, so every list gets its counts and its
        // following and requested flags, whatever type it passes.
        dict.put("is_verified",             friendship.realmGet$info().realmGet$is_verified());
        dict.put("is_following",            friendship.realmGet$is_following());
        dict.put("is_requested",            friendship.realmGet$is_requested());
        dict.put("likes_count",             friendship.realmGet$likes_count());
        dict.put("comments_count",          friendship.realmGet$comments_count());
        dict.put("count_followers",         friendship.realmGet$count_followers());
        return dict;
    }
    /**
     * Reduced form used only for the activity previews in getActivity. It keeps four fields of the
     * linked info record and leaves out friendship flags, counts and "is_new", which keeps each
     * activity entry small.
     */
    private static Map<String, Object> dictFromFriendshipSmall(Friendship friendship) {
        Map<String, Object> dict = new HashMap<>();
        dict.put("pk",                      friendship.realmGet$info().realmGet$pk());
        dict.put("username",                friendship.realmGet$info().realmGet$username());
        dict.put("profile_pic_url",         friendship.realmGet$info().realmGet$profile_pic_url());
        dict.put("date_created",            friendship.realmGet$info().realmGet$date_created());
        return dict;
    }

    /**
     * Lists the rows flagged lost or lost-following, newest date_created first, and reports them
     * as type 111. The group keeps the "or" between the two flags inside the account filter, so
     * only this account's rows match.
     */
    public static void getLostFollowers(final String account_pk,
                                        final int start,
                                        final RealmClient.ResponseObject callback) {
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Friendship> results = realm.where(Friendship.class)
                                                    .equalTo("_account", account_pk)
                                                    .beginGroup()
                                                        .equalTo("is_lost",              true)
                                                    .or()
                                                        .equalTo("is_lost_following",    true)
                                                    .endGroup()
                                                    .sort("date_created", Sort.DESCENDING)
                                                    .findAllAsync();
        // findAllAsync returns at once with results that are not yet loaded, and the listener runs
        // once the query has finished, on the thread that owns the Realm. Removing all listeners
        // as the first step makes the callback fire once per call. Without it, later writes that
        // touch matching rows would call the same callback again.
        results.addChangeListener(new RealmChangeListener<RealmResults<Friendship>>() {
            @Override
            public void onChange(RealmResults<Friendship> object) {
                results.removeAllChangeListeners();
                Map<String, Object> dict = new HashMap<>();
                // "total" is the full match count, not the page length, so the receiver can tell
                // whether more pages remain.
                dict.put("total",         object.size());
                dict.put("type",          111);
                List<Map<String,Object>> data = new ArrayList<>();
                // A page holds at most 50 rows from index start. With 120 matches and start 100,
                // rows 100 to 119 are returned. With start 120 or more the loop does not run, so
                // "items" is empty while "total" stays 120. start must not be negative, or get
                // receives a negative index.
                for (int i = start; i < Math.min(object.size(), start + 50); i++) {
                    data.add(dictFromFriendship(object.get(i), 111));
                }
                dict.put("items",         data);
                callback.onResponse(dict);
            }
        });
    }
    /**
     * Returns the account's Activity entries newest first as type 11. Each entry becomes a map
     * holding its own fields plus up to three friendship previews.
     */
    public static void getActivity(final String account_pk,
                                   final int start,
                                   final RealmClient.ResponseObject callback) {
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Activity> results = realm.where(Activity.class)
                                                    .equalTo("_account", account_pk)
                                                    .sort("date_created", Sort.DESCENDING)
                                                    .findAllAsync();
        results.addChangeListener(new RealmChangeListener<RealmResults<Activity>>() {
            @Override
            public void onChange(RealmResults<Activity> object) {
                results.removeAllChangeListeners();
                Map<String, Object> dict = new HashMap<>();
                dict.put("total",         object.size());
                dict.put("type",          11);
                List<Map<String,Object>> data = new ArrayList<>();
                // The same 50-row window as the friendship lists, applied to activity entries.
                for (int i = start; i < Math.min(object.size(), start + 50); i++) {
                    Activity activity = object.get(i);
                    Map<String,Object> a = new HashMap<>();
                    List<Map<String,Object>> friendships = new ArrayList<>();
                    // only the first three friendships are previewed
                    for (Friendship friendship : activity.realmGet$friendships()) {
                        friendships.add(dictFromFriendshipSmall(friendship));
                        // The size check runs after each add, so an activity with fewer than three
                        // friendships simply gives a shorter preview list.
                        if (friendships.size() == 3) break;
                    }
                    a.put("friendships",        friendships);
                    // This holds the full friendship count, not the preview length, so the
                    // receiver can show how many friendships were left out of the preview.
                    a.put("friendships_total",  activity.realmGet$friendships().size());
                    a.put("type",               activity.realmGet$type());
                    a.put("is_new",             activity.realmGet$is_new());
                    a.put("date_created",       activity.realmGet$date_created());
                    // This id is the key that clearItemActivity takes to delete this one entry.
                    a.put("id",                 activity.realmGet$id());
                    data.add(a);
                }
                dict.put("items", data);
                callback.onResponse(dict);
            }
        });
    }
    /**
     * Builds the type 0 list from three chained async queries: all of the account's rows, then its
     * pending requests (newest date_pending first), then its followers (newest date_follower
     * first). Pending rows come before any follower, so start and the page of 50 index one
     * combined sequence: every pending row, then every follower.
     */
    public static void getFollowers(final String account_pk,
                                    final int start,
                                    final RealmClient.ResponseObject callback) {
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Friendship> results = realm.where(Friendship.class)
                                                    .equalTo("_account", account_pk)
                                                    .findAllAsync();
        results.addChangeListener(new RealmChangeListener<RealmResults<Friendship>>() {
            @Override
            public void onChange(RealmResults<Friendship> object) {
                results.removeAllChangeListeners();
                // dict, and later data, are filled across three nested callbacks in turn and read
                // in the last one, which makes the single callback to the caller.
                final Map<String, Object> dict = new HashMap<>();
                dict.put("type",          0);
                // The sub-query runs on the first result set, so it already carries the account
                // filter and needs no repeat of it.
                final RealmResults<Friendship> pendingResults = object.where()
                                                    .equalTo("is_pending",   true)
                                                    .sort("date_pending", Sort.DESCENDING)
                                                    .findAllAsync();
                pendingResults.addChangeListener(new RealmChangeListener<RealmResults<Friendship>>() {
                    @Override
                    public void onChange(RealmResults<Friendship> pending) {
                        pendingResults.removeAllChangeListeners();
                        List<Map<String,Object>> data = new ArrayList<>();
                        // "total_pending" is reported apart from "total", which the innermost
                        // callback sets from the follower count alone.
                        dict.put("total_pending", pending.size());
                        // Copies only the pending rows whose place in the combined sequence falls
                        // on this page. Once start is past the pending count, this loop adds
                        // nothing.
                        for (int i = start; i < Math.min(pending.size(), start + 50); i++) {
                            data.add(dictFromFriendship(pending.get(i), 0));
                        }
                        // This query starts only after the pending rows are copied, so the
                        // follower step knows how many of the 50 slots remain.
                        RealmResults<Friendship> followerResults = object.where()
                                .equalTo("is_follower",   true)
                                .sort("date_follower", Sort.DESCENDING)
                                .findAllAsync();
                        followerResults.addChangeListener(new RealmChangeListener<RealmResults<Friendship>>() {
                            @Override
                            public void onChange(RealmResults<Friendship> followers) {
                                followerResults.removeAllChangeListeners();
                                // "total" counts followers only. A receiver that wants the length
                                // of the combined sequence adds "total_pending".
                                dict.put("total", followers.size());
                                // fill the remainder of the page with followers after pending requests
                                if (data.size() < 50) {
                                    // The upper bound leaves room for the rows already taken. For
                                    // example, with start 0 and 20 pending rows, follower indices
                                    // 0 to 29 are added, which makes 50 rows. Followers come after
                                    // all pending rows, so the follower index begins at start less
                                    // the pending count.
                                    int from = Math.max(0, start - pending.size());
                                    // On a later page, for example start 50 with 20 pending rows,
                                    // no pending row is copied, from is 30 and end is 80 (or the
                                    // follower count if smaller), so follower indices 30 to 79
                                    // fill the page. With start 10 and 20 pending rows, pending
                                    // rows 10 to 19 are copied, from is 0 and end is 40, so the
                                    // page ends with 50 rows.
                                    int end = Math.min(followers.size(), 50 - data.size() + from);
                                    for (int i = from; i < end; i++) {
                                        data.add(dictFromFriendship(followers.get(i), 0));
                                    }
                                }
                                dict.put("items", data);
                                callback.onResponse(dict);
                            }
                        });
                    }
                });
            }
        });
    }
    /**
     * Lists rows flagged is_unfollower as type 1. No sort is applied, so the page order is the
     * order Realm returns.
     */
    public static void getUnfollowers(final String account_pk,
                                      final int start,
                                      final RealmClient.ResponseObject callback) {
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Friendship> results = realm.where(Friendship.class)
                                                    .equalTo("_account", account_pk)
                                                    .equalTo("is_unfollower", true)
                                                    .findAllAsync();
        results.addChangeListener(new RealmChangeListener<RealmResults<Friendship>>() {
            @Override
            public void onChange(RealmResults<Friendship> object) {
                results.removeAllChangeListeners();
                Map<String, Object> dict = new HashMap<>();
                // Type 1 makes dictFromFriendship expose is_new_unfollower as "is_new".
                dict.put("type",          1);
                dict.put("total",         object.size());
                List<Map<String,Object>> data = new ArrayList<>();
                for (int i = start; i < Math.min(object.size(), start + 50); i++) {
                    data.add(dictFromFriendship(object.get(i), 1));
                }
                dict.put("items",         data);
                callback.onResponse(dict);
            }
        });
    }
    /**
     * Lists rows flagged is_unfollowed as type 2, unsorted. Their "is_new" comes from
     * is_new_unfollowed.
     */
    public static void getUnfolloweds(final String account_pk,
                                      final int start,
                                      final RealmClient.ResponseObject callback) {
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Friendship> results = realm.where(Friendship.class)
                                                    .equalTo("_account", account_pk)
                                                    .equalTo("is_unfollowed", true)
                                                    .findAllAsync();
        results.addChangeListener(new RealmChangeListener<RealmResults<Friendship>>() {
            @Override
            public void onChange(RealmResults<Friendship> object) {
                results.removeAllChangeListeners();
                Map<String, Object> dict = new HashMap<>();
                dict.put("type",          2);
                dict.put("total",         object.size());
                List<Map<String,Object>> data = new ArrayList<>();
                for (int i = start; i < Math.min(object.size(), start + 50); i++) {
                    data.add(dictFromFriendship(object.get(i), 2));
                }
                dict.put("items",         data);
                callback.onResponse(dict);
            }
        });
    }
    /**
     * Type 3: rows the account follows that do not follow it back, unsorted. dictFromFriendship
     * gives this type "is_new" false on every row.
     */
    public static void getNotFollowingYouBacks(final String account_pk,
                                               final int start,
                                               final RealmClient.ResponseObject callback) {
        // friendship.is_following = yes
        // friendship.is_follower = no
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Friendship> results = realm.where(Friendship.class)
                                                    .equalTo("_account", account_pk)
                                                    .equalTo("is_following",    true)
                                                    .equalTo("is_follower",     false)
                                                    .findAllAsync();
        results.addChangeListener(new RealmChangeListener<RealmResults<Friendship>>() {
            @Override
            public void onChange(RealmResults<Friendship> object) {
                results.removeAllChangeListeners();
                Map<String, Object> dict = new HashMap<>();
                dict.put("type",          3);
                dict.put("total",         object.size());
                List<Map<String,Object>> data = new ArrayList<>();
                for (int i = start; i < Math.min(object.size(), start + 50); i++) {
                    data.add(dictFromFriendship(object.get(i), 3));
                }
                dict.put("items",         data);
                callback.onResponse(dict);
            }
        });
    }
    /**
     * Type 4 is the reverse of type 3: rows that follow the account but that the account does not
     * follow. The rows are unsorted, and "is_new" is always false.
     */
    public static void getYouNotFollowingBacks(final String account_pk,
                                               final int start,
                                               final RealmClient.ResponseObject callback) {
        // friendship.is_follower = yes
        // friendship.is_following = no
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Friendship> results = realm.where(Friendship.class)
                                                    .equalTo("_account", account_pk)
                                                    .equalTo("is_following",    false)
                                                    .equalTo("is_follower",     true)
                                                    .findAllAsync();
        results.addChangeListener(new RealmChangeListener<RealmResults<Friendship>>() {
            @Override
            public void onChange(RealmResults<Friendship> object) {
                results.removeAllChangeListeners();
                Map<String, Object> dict = new HashMap<>();
                dict.put("type",          4);
                dict.put("total",         object.size());
                List<Map<String,Object>> data = new ArrayList<>();
                for (int i = start; i < Math.min(object.size(), start + 50); i++) {
                    data.add(dictFromFriendship(object.get(i), 4));
                }
                dict.put("items",         data);
                callback.onResponse(dict);
            }
        });
    }
    /**
     * Type 5: only rows with a likes_count above zero, highest count first. Rows with no likes
     * never appear in this list or in its total.
     */
    public static void getTopLikers(final String account_pk,
                                    final int start,
                                    final RealmClient.ResponseObject callback) {
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Friendship> results = realm.where(Friendship.class)
                                                    .equalTo("_account", account_pk)
                                                    .greaterThan("likes_count", 0)
                                                    .sort("likes_count", Sort.DESCENDING)
                                                    .findAllAsync();
        results.addChangeListener(new RealmChangeListener<RealmResults<Friendship>>() {
            @Override
            public void onChange(RealmResults<Friendship> object) {
                results.removeAllChangeListeners();
                Map<String, Object> dict = new HashMap<>();
                dict.put("type",          5);
                dict.put("total",         object.size());
                List<Map<String,Object>> data = new ArrayList<>();
                for (int i = start; i < Math.min(object.size(), start + 50); i++) {
                    Friendship friendship = object.get(i);
                    // A null row is skipped without taking its slot from another row, so a page
                    // may hold fewer than 50 items while "total" still counts it.
                    if (friendship == null) continue;
                    data.add(dictFromFriendship(friendship, 5));
                }
                dict.put("items",         data);
                callback.onResponse(dict);
            }
        });
    }
    /**
     * Type 6 follows the same pattern as type 5, keyed on comments_count. Rows with no comments
     * are left out, and the most comments come first.
     */
    public static void getTopCommenters(final String account_pk,
                                        final int start,
                                        final RealmClient.ResponseObject callback) {
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Friendship> results = realm.where(Friendship.class)
                                                    .equalTo("_account", account_pk)
                                                    .greaterThan("comments_count", 0)
                                                    .sort("comments_count", Sort.DESCENDING)
                                                    .findAllAsync();
        results.addChangeListener(new RealmChangeListener<RealmResults<Friendship>>() {
            @Override
            public void onChange(RealmResults<Friendship> object) {
                results.removeAllChangeListeners();
                Map<String, Object> dict = new HashMap<>();
                dict.put("type",          6);
                dict.put("total",         object.size());
                List<Map<String,Object>> data = new ArrayList<>();
                for (int i = start; i < Math.min(object.size(), start + 50); i++) {
                    Friendship friendship = object.get(i);
                    // As in getTopLikers, a skipped null row shortens the page rather than pulling
                    // in a later row.
                    if (friendship == null) continue;
                    data.add(dictFromFriendship(friendship, 6));
                }
                dict.put("items",         data);
                callback.onResponse(dict);
            }
        });
    }
    /**
     * Type 7: followers whose likes_comments_count is exactly zero, most recent date_follower
     * first. "is_new" is always false for this type.
     */
    public static void getGhosts(final String account_pk,
                                 final int start,
                                 final RealmClient.ResponseObject callback) {
        // your followers who haven't liked or commented on any of your pictures
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Friendship> results = realm.where(Friendship.class)
                                                    .equalTo("_account", account_pk)
                                                    .equalTo("is_follower", true)
                                                    .equalTo("likes_comments_count", 0)
                                                    .sort("date_follower", Sort.DESCENDING)
                                                    .findAllAsync();
        results.addChangeListener(new RealmChangeListener<RealmResults<Friendship>>() {
            @Override
            public void onChange(RealmResults<Friendship> object) {
                results.removeAllChangeListeners();
                Map<String, Object> dict = new HashMap<>();
                dict.put("type",          7);
                dict.put("total",         object.size());
                List<Map<String,Object>> data = new ArrayList<>();
                for (int i = start; i < Math.min(object.size(), start + 50); i++) {
                    data.add(dictFromFriendship(object.get(i), 7));
                }
                dict.put("items",         data);
                callback.onResponse(dict);
            }
        });
    }
    /**
     * Type 12: rows that are not followers but have a likes_comments_count above zero, highest
     * first. This is the counterpart of getGhosts on the same count field.
     */
    public static void getSecretAdmirers(final String account_pk,
                                         final int start,
                                         final RealmClient.ResponseObject callback) {
        // people who don't follow you
        // but have liked or commented on your pictures
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Friendship> results = realm.where(Friendship.class)
                                                        .equalTo("_account", account_pk)
                                                        .equalTo("is_follower", false)
                                                        .greaterThan("likes_comments_count", 0)
                                                        .sort("likes_comments_count", Sort.DESCENDING)
                                                        .findAllAsync();
        results.addChangeListener(new RealmChangeListener<RealmResults<Friendship>>() {
            @Override
            public void onChange(RealmResults<Friendship> object) {
                results.removeAllChangeListeners();
                Map<String, Object> dict = new HashMap<>();
                dict.put("type",          12);
                dict.put("total",         object.size());
                List<Map<String,Object>> data = new ArrayList<>();
                for (int i = start; i < Math.min(object.size(), start + 50); i++) {
                    Friendship friendship = object.get(i);
                    if (friendship == null) continue;
                    data.add(dictFromFriendship(friendship, 12));
                }
                dict.put("items",         data);
                callback.onResponse(dict);
            }
        });
    }
    /**
     * Type 13: rows flagged is_blocker, newest date_blocker first. This is the one list whose
     * items also carry "date_blocker" and expose is_new_blocker as "is_new".
     */
    public static void getBlockers(final String account_pk,
                                      final int start,
                                      final RealmClient.ResponseObject callback) {
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Friendship> results = realm.where(Friendship.class)
                                                    .equalTo("_account", account_pk)
                                                    .equalTo("is_blocker", true)
                                                    .sort("date_blocker", Sort.DESCENDING)
                                                    .findAllAsync();
        results.addChangeListener(new RealmChangeListener<RealmResults<Friendship>>() {
            @Override
            public void onChange(RealmResults<Friendship> object) {
                results.removeAllChangeListeners();
                Map<String, Object> dict = new HashMap<>();
                dict.put("type",          13);
                dict.put("total",         object.size());
                List<Map<String,Object>> data = new ArrayList<>();
                for (int i = start; i < Math.min(object.size(), start + 50); i++) {
                    data.add(dictFromFriendship(object.get(i), 13));
                }
                dict.put("items",         data);
                callback.onResponse(dict);
            }
        });
    }

    /**
     * Deletes the single Activity whose id matches. If no entry matches, nothing is deleted and
     * the callback still receives true, because the transaction ends without error.
     */
    public static void clearItemActivity(final String id, final RealmClient.ResponseBool callback) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(
                new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // The transaction runs on a background thread with its own Realm, passed
                        // in as this parameter and hiding the outer instance. Every read and write
                        // inside must use it.
                        Activity activity = realm.where(Activity.class)
                                                    .equalTo("id", id)
                                                    .findFirst();
                        if (activity != null) activity.deleteFromRealm();
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        // OnSuccess runs after the commit on the calling thread, so a caller that
                        // reloads the list from here sees the entry gone.
                        callback.onResponse(true);
                    }
                }, new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        // An error inside the transaction cancels it, so nothing is deleted; the
                        // message is logged and the caller receives false.
                        Log.w("ListClient: ", "clearItemActivity: " + error.getLocalizedMessage());
                        callback.onResponse(false);
                    }
                });
    }
    /**
     * Deletes every Activity entry of the account in one transaction, so either all of them go or,
     * on error, none do.
     */
    public static void clearActivity(final String account_pk, final RealmClient.ResponseBool callback) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(
                new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RealmResults<Activity> result = realm.where(Activity.class)
                                                            .equalTo("_account", account_pk)
                                                            .findAll();
                        result.deleteAllFromRealm();
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        callback.onResponse(true);
                    }
                }, new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        Log.w("ListClient: ", "clearActivity: " + error.getLocalizedMessage());
                        callback.onResponse(false);
                    }
                });
    }
    /**
     * Empties the unfollowers list shown by getUnfollowers. It clears both is_unfollower and
     * is_new_unfollower on each matching row, and keeps the Friendship rows themselves.
     */
    public static void clearUnfollowers(final String account_pk, final RealmClient.ResponseBool callback) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(
                new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RealmResults<Friendship> result = realm.where(Friendship.class)
                                .equalTo("_account", account_pk)
                                .equalTo("is_unfollower", true)
                                .findAll();
                        for (Friendship f : result) {
                            f.realmSet$is_new_unfollower(false);
                            f.realmSet$is_unfollower(false);
                        }
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        callback.onResponse(true);
                    }
                }, new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        Log.w("ListClient: ", "clearActivity: " + error.getLocalizedMessage());
                        callback.onResponse(false);
                    }
                });
    }
    /**
     * Same as clearUnfollowers for the unfolloweds list: it clears is_unfollowed and
     * is_new_unfollowed, and keeps the rows.
     */
    public static void clearUnfolloweds(final String account_pk, final RealmClient.ResponseBool callback) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(
                new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RealmResults<Friendship> result = realm.where(Friendship.class)
                                .equalTo("_account", account_pk)
                                .equalTo("is_unfollowed", true)
                                .findAll();
                        for (Friendship f : result) {
                            f.realmSet$is_new_unfollowed(false);
                            f.realmSet$is_unfollowed(false);
                        }
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        callback.onResponse(true);
                    }
                }, new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        Log.w("ListClient: ", "clearActivity: " + error.getLocalizedMessage());
                        callback.onResponse(false);
                    }
                });
    }
    /**
     * Marks new followers as seen. It clears is_new_follower on the friendship rows and is_new on
     * the account's type 0 activity entries in the same transaction, so the follower list and the
     * activity feed lose their marker together or not at all.
     */
    public static void clearNewFollowers(final String account_pk, final RealmClient.ResponseBool callback) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(
                new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RealmResults<Friendship> result = realm.where(Friendship.class)
                                .equalTo("_account", account_pk)
                                .equalTo("is_new_follower", true)
                                .findAll();
                        for (Friendship f : result) f.realmSet$is_new_follower(false);
                        RealmResults<Activity> activities = realm.where(Activity.class)
                                .equalTo("_account", account_pk)
                                .equalTo("type", 0)
                                .findAll();
                        for (Activity a : activities) a.realmSet$is_new(false);
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        callback.onResponse(true);
                    }
                }, new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        Log.w("ListClient: ", "clearNewFollowers: " + error.getLocalizedMessage());
                        callback.onResponse(false);
                    }
                });
    }
    /**
     * Clears is_new_unfollower on friendship rows and is_new on type 1 activity entries in one
     * transaction. The is_unfollower flag stays set, so the rows remain in getUnfollowers, just no
     * longer marked new.
     */
    public static void clearNewUnfollowers(final String account_pk, final RealmClient.ResponseBool callback) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(
                new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RealmResults<Friendship> result = realm.where(Friendship.class)
                                .equalTo("_account", account_pk)
                                .equalTo("is_new_unfollower", true)
                                .findAll();
                        for (Friendship f : result) f.realmSet$is_new_unfollower(false);
                        RealmResults<Activity> activities = realm.where(Activity.class)
                                .equalTo("_account", account_pk)
                                .equalTo("type", 1)
                                .findAll();
                        for (Activity a : activities) a.realmSet$is_new(false);
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        callback.onResponse(true);
                    }
                }, new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        Log.w("ListClient: ", "clearNewUnfollowers: " + error.getLocalizedMessage());
                        callback.onResponse(false);
                    }
                });
    }
    /**
     * Clears is_new_unfollowed on friendship rows and is_new on activity entries of type 5, in one
     * transaction. The is_unfollowed flag stays set, so the rows stay listed.
     */
    public static void clearNewUnfolloweds(final String account_pk, final RealmClient.ResponseBool callback) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(
                new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RealmResults<Friendship> result = realm.where(Friendship.class)
                                .equalTo("_account", account_pk)
                                .equalTo("is_new_unfollowed", true)
                                .findAll();
                        for (Friendship f : result) f.realmSet$is_new_unfollowed(false);
                        RealmResults<Activity> activities = realm.where(Activity.class)
                                .equalTo("_account", account_pk)
                                .equalTo("type", 5)
                                .findAll();
                        for (Activity a : activities) a.realmSet$is_new(false);
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        callback.onResponse(true);
                    }
                }, new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        Log.w("ListClient: ", "clearNewUnfolloweds: " + error.getLocalizedMessage());
                        callback.onResponse(false);
                    }
                });
    }
    /**
     * Records that the likers list was viewed by setting has_checked_likers on the account record.
     * No friendship row changes, since top likers always report "is_new" false. If no account
     * matches, nothing is written and the callback still receives true.
     */
    public static void clearNewTopLikers(final String account_pk, final RealmClient.ResponseBool callback) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(
                new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Account account = realm.where(Account.class).equalTo("pk", account_pk).findFirst();
                        if (account != null && account.isValid()) {
                            account.realmSet$has_checked_likers(true);
                            realm.copyToRealmOrUpdate(account);
                        }
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        callback.onResponse(true);
                    }
                }, new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        Log.w("ListClient: ", "clearNewTopLikers: " + error.getLocalizedMessage());
                        callback.onResponse(false);
                    }
                });
    }
    /**
     * Same as clearNewTopLikers, but sets has_checked_commenters. A missing account still leads to
     * a true callback.
     */
    public static void clearNewTopCommenters(final String account_pk, final RealmClient.ResponseBool callback) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(
                new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Account account = realm.where(Account.class).equalTo("pk", account_pk).findFirst();
                        if (account != null && account.isValid()) {
                            account.realmSet$has_checked_commenters(true);
                            realm.copyToRealmOrUpdate(account);
                        }
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        callback.onResponse(true);
                    }
                }, new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        Log.w("ListClient: ", "clearNewTopCommenters: " + error.getLocalizedMessage());
                        callback.onResponse(false);
                    }
                });
    }
    /**
     * Sets has_checked_ghosts on the account record only. A missing account writes nothing, and
     * the callback still receives true.
     */
    public static void clearNewGhosts(final String account_pk, final RealmClient.ResponseBool callback) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(
                new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Account account = realm.where(Account.class).equalTo("pk", account_pk).findFirst();
                        if (account != null && account.isValid()) {
                            account.realmSet$has_checked_ghosts(true);
                            realm.copyToRealmOrUpdate(account);
                        }
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        callback.onResponse(true);
                    }
                }, new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        Log.w("ListClient: ", "clearNewGhosts: " + error.getLocalizedMessage());
                        callback.onResponse(false);
                    }
                });
    }
    /**
     * Clears is_new on every activity entry of the account, whatever its type, and leaves all
     * friendship flags as they are.
     */
    public static void clearNewActivity(final String account_pk, final RealmClient.ResponseBool callback) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(
                new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RealmResults<Activity> activities = realm.where(Activity.class)
                                .equalTo("_account", account_pk)
                                .findAll();
                        // The loop writes each entry even when is_new is already false, so the
                        // number of writes matches the account's full activity count.
                        for (Activity a : activities) a.realmSet$is_new(false);
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        callback.onResponse(true);
                    }
                }, new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        Log.w("ListClient: ", "clearNewActivity: " + error.getLocalizedMessage());
                        callback.onResponse(false);
                    }
                });
    }
    /**
     * Sets has_checked_admirers on the account record only. A missing account still gives a true
     * callback.
     */
    public static void clearNewSecretAdmirers(final String account_pk, final RealmClient.ResponseBool callback) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(
                new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Account account = realm.where(Account.class).equalTo("pk", account_pk).findFirst();
                        if (account != null && account.isValid()) {
                            account.realmSet$has_checked_admirers(true);
                            realm.copyToRealmOrUpdate(account);
                        }
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        callback.onResponse(true);
                    }
                }, new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        Log.w("ListClient: ", "clearNewSecretAdmirers: " + error.getLocalizedMessage());
                        callback.onResponse(false);
                    }
                });
    }
    /**
     * Does three things in one transaction: it sets has_checked_blockers on the account, clears
     * is_new_blocker on the friendship rows and clears is_new on type 3 activity entries. An error
     * cancels all three together.
     */
    public static void clearNewBlockers(final String account_pk, final RealmClient.ResponseBool callback) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(
                new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Account account = realm.where(Account.class).equalTo("pk", account_pk).findFirst();
                        if (account != null && account.isValid()) {
                            account.realmSet$has_checked_blockers(true);
                            realm.copyToRealmOrUpdate(account);
                        }
                        // This step runs even when no account record was found, so the friendship
                        // and activity flags are still cleared in that case.
                        RealmResults<Friendship> result = realm.where(Friendship.class)
                                .equalTo("_account", account_pk)
                                .equalTo("is_new_blocker", true)
                                .findAll();
                        for (Friendship f : result) f.realmSet$is_new_blocker(false);
                        RealmResults<Activity> activities = realm.where(Activity.class)
                                .equalTo("_account", account_pk)
                                .equalTo("type", 3)
                                .findAll();
                        for (Activity a : activities) a.realmSet$is_new(false);
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        callback.onResponse(true);
                    }
                }, new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        Log.w("ListClient: ", "clearNewBlockers: " + error.getLocalizedMessage());
                        callback.onResponse(false);
                    }
                });
    }
}
