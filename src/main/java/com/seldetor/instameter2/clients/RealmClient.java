/*
 * Gathers the data for the app's main screen from the local Realm database and from other clients,
 * and sets up Realm with its schema migration. getInitData calls the account, purchase, dashboard,
 * insights, promotion and settings sources strictly one after another, and each callback adds one
 * key to a shared map before the next call starts. getDashboardData starts many asynchronous Realm
 * queries whose listeners each write one entry into a shared list map, and isListDone holds back
 * the reply until all eleven entries exist. initRealm must run before any Realm instance is
 * opened, and the nested Function classes copy older field values into the current schema's fields
 * during migration.
 */
package com.seldetor.instameter2.clients;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.seldetor.instameter2.realm.Account;
import com.seldetor.instameter2.realm.Activity;
import com.seldetor.instameter2.realm.Discover;
import com.seldetor.instameter2.realm.Friendship;
import com.seldetor.instameter2.realm.Media;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmConfiguration;
import io.realm.RealmObjectSchema;
import io.realm.RealmResults;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealmClient {
    /**
     * Callback for results shaped as a single string-keyed map; every public loader in this class
     * replies through it.
     */
    public interface ResponseObject {
        void onResponse(final Map<String, Object> response);
    }

    /**
     * Callback for results shaped as a list of maps.
     */
    public interface ResponseArray {
        void onResponse(final List<Map<String, Object>> response);
    }

    /**
     * Callback that hands back one Media object.
     */
    public interface ResponseMedia {
        void onResponse(final Media media);
    }

    /**
     * Callback that hands back one boolean.
     */
    public interface ResponseBool {
        void onResponse(final boolean response);
    }

    /**
     * Builds the start-up payload by nesting each request inside the previous one's callback, so
     * every step runs only after the one before it has replied, and responseObject is called once
     * at the end of that chain.
     */
    public static void getInitData(final ResponseObject responseObject) {
        AccountClient.getAccountLogged(accountData -> {
            final Map<String, Object> data = new HashMap<>();
            data.put("account", accountData);
            Log.w("TAG", "getAccountLogged: " + accountData.size());
            // An empty account map means nobody is logged in, so the reply then holds only the
            // "account" key and no other source is queried.
            if (accountData.size() > 0) {
                final String accountId = (String) accountData.get("pk");
                PurchaseClient.getPurchases(purchasesData -> {
                    Log.w("TAG", "getPurchases");
                    data.put("purchases", purchasesData);

                    // The flag is true only when the key exists and its value equals Boolean true;
                    // a missing key, false, or a value of another type such as the string "true"
                    // all give false. It decides whether the paid dashboard counts are filled in.
                    final boolean isUpgraded = (purchasesData.containsKey("is_upgraded")) ? purchasesData.get("is_upgraded").equals(true) : false;

                    // The dashboard, insights, promotions and settings replies are stored under
                    // their own keys in the same map, which is then handed to the caller with six
                    // keys: account, purchases, dashboard, insights, promotions and settings.
                    getDashboardData(accountId, isUpgraded, dashboardData -> {
                        Log.w("TAG", "getDashboardData");
                        data.put("dashboard", dashboardData);
                        getInsightsData(accountId, insightsData -> {
                            Log.w("TAG", "getInsightsData");
                            data.put("insights", insightsData);
                            getPromotionData(accountId, promotionData -> {
                                Log.w("TAG", "getPromotionData result");
                                data.put("promotions", promotionData);
                                SettingsClient.get(settings -> {
                                    Log.w("TAG", "SettingsClient");
                                    data.put("settings", settings);
                                    responseObject.onResponse(data);
                                });
                            });
                        });
                    });
                });
            } else {
                responseObject.onResponse(data);
            }
        });
    }

    /**
     * Replies with a map holding an optional "media" entry for the account's first media item and
     * a "list" entry of eleven count maps, each with "total" and "new". All counts come from
     * asynchronous queries, so the reply arrives on a later callback rather than before this
     * method returns.
     */
    public static void getDashboardData(final String accountId, final boolean isUpgraded, final ResponseObject responseObject) {
        Log.w("TAG", "getDashboardData start");
        final Map<String, Object> data = new HashMap<>();
        MediaClient.getMediaFirst(accountId, media -> {
            Log.w("TAG", "getDashboardData media: " + media);
            // The "media" key is added only for a valid media object, so callers must handle a
            // dashboard map without it.
            if (media.isValid()) {
                final Map<String, Object> mediaData = new HashMap<>();
                mediaData.put("pk", media.pk);
                mediaData.put("url", media.url);
                mediaData.put("url_small", media.url_small);
                mediaData.put("code", media.code);
                mediaData.put("count_likes", media.count_likes);
                mediaData.put("count_comments", media.count_comments);
                mediaData.put("date_updated", media.date_updated);
                data.put("media", mediaData);
            }



            // Uses the default configuration, so initRealm must already have run on this process.
            final Realm realm = Realm.getDefaultInstance();
            // Shared by every query listener below; each listener adds exactly one category key,
            // and the reply is sent from whichever listener adds the eleventh.
            final Map<String, Object> listData = new HashMap<>();


            // ACTIVITIES
            final RealmResults<Activity> realmActivities = realm.where(Activity.class)
                    .equalTo("_account", accountId).findAllAsync();
            // Each listener removes itself first, so a later change to the same results does not
            // run the block again and write its category a second time.
            realmActivities.addChangeListener(activityResults -> {
                realmActivities.removeAllChangeListeners();
                Log.w("TAG", "getDashboardData activities: " + activityResults);
                final Map<String, Object> activityData = new HashMap<>();
                // Invalid results count as zero for both "total" and "new", which still adds the
                // key so the dashboard can complete.
                if (activityResults.isValid()) {
                    activityData.put("total", activityResults.size());

                    // NEW ACTIVITIES
                    final RealmResults<Activity> findNewActivities = activityResults.where().equalTo("is_new", true).findAllAsync();
                    findNewActivities.addChangeListener(newActivityResults -> {
                        findNewActivities.removeAllChangeListeners();
                        Log.w("TAG", "getDashboardData activities2: " + newActivityResults);
                        activityData.put("new", newActivityResults.size());
                        listData.put("activity", activityData);
                        // Every listener ends with this same check, because the order in which the
                        // async queries finish is not fixed.
                        if (isListDone(listData)) {
                            data.put("list", listData);
                            responseObject.onResponse(data);
                        }
                    });
                } else {
                    activityData.put("total", 0);
                    activityData.put("new", 0);
                    listData.put("activity", activityData);
                    if (isListDone(listData)) {
                        data.put("list", listData);
                        responseObject.onResponse(data);
                    }
                }
            });



            // FRIENDSHIPS -- FOLLOWERS
            final RealmResults<Friendship> realmFriendships = realm.where(Friendship.class)
                    .equalTo("_account", accountId).findAllAsync();
            // Ten of the eleven categories are derived from this account's friendship rows, so all
            // of them start only after this outer query has returned.
            realmFriendships.addChangeListener(friendshipResults -> {
                realmFriendships.removeAllChangeListeners();
                Log.w("TAG", "getDashboardData friendships: " + friendshipResults.size());
                // Followers are rows with is_follower true; their "new" count is the subset with
                // is_new_follower true. For example, 120 followers of which 4 are flagged new give
                // total 120 and new 4.
                final RealmResults<Friendship> findFollowers = friendshipResults.where().equalTo("is_follower", true).findAllAsync();
                findFollowers.addChangeListener(followerResults -> {
                    findFollowers.removeAllChangeListeners();
                    Log.w("TAG", "getDashboardData followers: " + followerResults.size());
                    final Map<String, Object> followerData = new HashMap<>();
                    if (followerResults.isValid()) {
                        followerData.put("total", followerResults.size());

                        // NEW FOLLOWERS
                        final RealmResults<Friendship> findNewFollowers = followerResults.where().equalTo("is_new_follower", true).findAllAsync();
                        findNewFollowers.addChangeListener(newFollowerResults -> {
                            findNewFollowers.removeAllChangeListeners();
                            Log.w("TAG", "getDashboardData followers: new: " + newFollowerResults.size());
                            followerData.put("new", newFollowerResults.size());
                            listData.put("followers", followerData);
                            if (isListDone(listData)) {
                                data.put("list", listData);
                                responseObject.onResponse(data);
                            }
                        });
                    } else {
                        followerData.put("total", 0);
                        followerData.put("new", 0);
                        listData.put("followers", followerData);
                        if (isListDone(listData)) {
                            data.put("list", listData);
                            responseObject.onResponse(data);
                        }
                    }
                });



                // FRIENDSHIPS -- UNFOLLOWERS
                final RealmResults<Friendship> findUnfollowers = friendshipResults.where().equalTo("is_unfollower", true).findAllAsync();
                // Unfollowers are rows with is_unfollower true, with "new" taken from
                // is_new_unfollower in a nested query.
                findUnfollowers.addChangeListener(unfollowerResults -> {
                    findUnfollowers.removeAllChangeListeners();
                    Log.w("TAG", "getDashboardData unfollowers: " + unfollowerResults.size());
                    final Map<String, Object> unfollowerData = new HashMap<>();
                    if (unfollowerResults.isValid()) {
                        unfollowerData.put("total", unfollowerResults.size());

                        // NEW UNFOLLOWERS
                        final RealmResults<Friendship> findNewUnfollowers = unfollowerResults.where().equalTo("is_new_unfollower", true).findAllAsync();
                        findNewUnfollowers.addChangeListener(newUnfollowerResults -> {
                            findNewUnfollowers.removeAllChangeListeners();
                            Log.w("TAG", "getDashboardData unfollowers2: " + newUnfollowerResults.size());
                            unfollowerData.put("new", newUnfollowerResults.size());
                            listData.put("unfollowers", unfollowerData);
                            if (isListDone(listData)) {
                                data.put("list", listData);
                                responseObject.onResponse(data);
                            }
                        });
                    } else {
                        unfollowerData.put("total", 0);
                        unfollowerData.put("new", 0);
                        listData.put("unfollowers", unfollowerData);
                        if (isListDone(listData)) {
                            data.put("list", listData);
                            responseObject.onResponse(data);
                        }
                    }
                });

                // FRIENDSHIPS -- UNFOLLOWED
                final RealmResults<Friendship> findUnfolloweds = friendshipResults.where().equalTo("is_unfollowed", true).findAllAsync();
                // Rows flagged is_unfollowed, with "new" taken from is_new_unfollowed.
                findUnfolloweds.addChangeListener(unfollowedResults -> {
                    findUnfolloweds.removeAllChangeListeners();
                    Log.w("TAG", "getDashboardData unfolloweds: " + unfollowedResults.size());

                    final Map<String, Object> unfollowedData = new HashMap<>();
                    if (unfollowedResults.isValid()) {
                        unfollowedData.put("total", unfollowedResults.size());

                        final RealmResults<Friendship> newUnfollowed = unfollowedResults.where().equalTo("is_new_unfollowed", true).findAllAsync();
                        newUnfollowed.addChangeListener(newUnfollowedResults -> {
                            newUnfollowed.removeAllChangeListeners();
                            Log.w("TAG", "getDashboardData unfolloweds2: " + newUnfollowedResults.size());
                            unfollowedData.put("new", newUnfollowedResults.size());
                            listData.put("unfolloweds", unfollowedData);
                            if (isListDone(listData)) {
                                data.put("list", listData);
                                responseObject.onResponse(data);
                            }
                        });
                    } else {
                        unfollowedData.put("total", 0);
                        unfollowedData.put("new", 0);
                        listData.put("unfolloweds", unfollowedData);
                        if (isListDone(listData)) {
                            data.put("list", listData);
                            responseObject.onResponse(data);
                        }
                    }
                });



                // FRIENDSHIPS -- NFYB
                final RealmResults<Friendship> findFriendshipsNfyb = friendshipResults.where().equalTo("is_following", true).equalTo("is_follower", false).findAllAsync();
                // Rows the account follows that do not follow back; "new" is always 0 here because
                // no new flag is queried.
                findFriendshipsNfyb.addChangeListener(realmResultsNfyb -> {
                    findFriendshipsNfyb.removeAllChangeListeners();
                    Log.w("TAG", "getDashboardData nfybs: " + realmResultsNfyb.size());

                    final Map<String, Object> nfybData = new HashMap<>();
                    if (realmResultsNfyb.isValid()) {
                        nfybData.put("total", realmResultsNfyb.size());
                        nfybData.put("new", 0);
                    } else {
                        nfybData.put("total", 0);
                        nfybData.put("new", 0);
                    }
                    listData.put("not_following_you_backs", nfybData);
                    if (isListDone(listData)) {
                        data.put("list", listData);
                        responseObject.onResponse(data);
                    }
                });



                // FRIENDSHIPS -- YNFB
                final RealmResults<Friendship> findFriendshipsYnfb = friendshipResults.where().equalTo("is_following", false).equalTo("is_follower", true).findAllAsync();
                // The mirror case: followers the account does not follow; "new" is likewise fixed
                // at 0.
                findFriendshipsYnfb.addChangeListener(realmResultsYnfb -> {
                    findFriendshipsYnfb.removeAllChangeListeners();
                    Log.w("TAG", "getDashboardData ynfbs: " + realmResultsYnfb.size());

                    final Map<String, Object> ynfbData = new HashMap<>();
                    if (realmResultsYnfb.isValid()) {
                        ynfbData.put("total", realmResultsYnfb.size());
                        ynfbData.put("new", 0);
                    } else {
                        ynfbData.put("total", 0);
                        ynfbData.put("new", 0);
                    }
                    listData.put("you_not_following_backs", ynfbData);
                    if (isListDone(listData)) {
                        data.put("list", listData);
                        responseObject.onResponse(data);
                    }
                });


                // CHECK ACCOUNT
                final Account accountFirst = realm.where(Account.class).equalTo("pk", accountId).findFirstAsync();
                // The cast chooses Realm's RealmChangeListener overload, as a bare lambda would be
                // ambiguous between it and the object-change listener. The account row supplies
                // the has_checked flags that the five gated categories below read.
                accountFirst.addChangeListener((RealmChangeListener<Account>) account -> {
                    accountFirst.removeAllChangeListeners();
                    Log.w("TAG", "getDashboardData account: " + account);
                    // Read once here and captured by the blockers listener further down.
                    final boolean hasCheckedBlockers = account.has_checked_blockers;

                    // Two unscanned-media lookups, for 0 and then 1, are nested so both flags are
                    // known before the likers, commenters, ghosts, admirers and blockers queries
                    // start.
                    MediaClient.getMediaUnscanned(accountId, 0, unscannedMedias0 -> {
                        Log.w("TAG", "getDashboardData getMediaUnscanned: 0: " + unscannedMedias0);
                        // True when the reply map is empty or has no "media" entry.
                        final boolean hasUnscannedMedias0 = unscannedMedias0.isEmpty() || !unscannedMedias0.containsKey("media");

                        MediaClient.getMediaUnscanned(accountId, 1, unscannedMedias1 -> {
                            Log.w("TAG", "getDashboardData getMediaUnscanned: 1: " + unscannedMedias1);
                            final boolean hasUnscannedMedias1 = unscannedMedias1.isEmpty() || !unscannedMedias1.containsKey("media");


                            // FRIENDSHIPS -- LIKERS
                            final RealmResults<Friendship> findLikers = friendshipResults.where().greaterThan("likes_count", 0).findAllAsync();
                            findLikers.addChangeListener(findLikersResults -> {
                                findLikers.removeAllChangeListeners();
                                Log.w("TAG", "getDashboardData likers: " + findLikersResults.size());
                                final Map<String, Object> likersData = new HashMap<>();
                                // Likers need an upgraded account and the first media flag;
                                // otherwise the entry is total 0 and new "?", so "new" can hold
                                // either an Integer or a String. Example: upgraded, flag true, 15
                                // likers and has_checked_likers false give total 15 and new 15;
                                // once has_checked_likers is true, new becomes 0.
                                if (isUpgraded && hasUnscannedMedias0) {
                                    if (findLikersResults.isValid()) {
                                        likersData.put("total", findLikersResults.size());
                                        // "new" here is all-or-nothing: either every liker counts
                                        // as new or none does, depending on the account flag.
                                        if (account.has_checked_likers) {
                                            likersData.put("new", 0);
                                        } else {
                                            likersData.put("new", findLikersResults.size());
                                        }
                                    } else {
                                        likersData.put("total", 0);
                                        likersData.put("new", 0);
                                    }
                                } else {
                                    likersData.put("total", 0);
                                    likersData.put("new", "?");
                                }
                                listData.put("likers", likersData);
                                if (isListDone(listData)) {
                                    data.put("list", listData);
                                    responseObject.onResponse(data);
                                }

                            });



                            // FRIENDSHIPS -- COMMENTERS
                            final RealmResults<Friendship> findCommenters = friendshipResults.where().greaterThan("comments_count", 0).findAllAsync();
                            // Commenters are rows with comments_count above 0, gated by the
                            // upgrade and the second media flag rather than the first.
                            findCommenters.addChangeListener(findCommentersResults -> {
                                findCommenters.removeAllChangeListeners();
                                Log.w("TAG", "getDashboardData commenters: " + findCommentersResults.size());
                                final Map<String, Object> commentersData = new HashMap<>();
                                if (isUpgraded && hasUnscannedMedias1) {
                                    if (findCommentersResults.isValid()) {
                                        commentersData.put("total", findCommentersResults.size());
                                        if (account.has_checked_commenters) {
                                            commentersData.put("new", 0);
                                        } else {
                                            commentersData.put("new", findCommentersResults.size());
                                        }
                                    } else {
                                        commentersData.put("total", 0);
                                        commentersData.put("new", 0);
                                    }
                                } else {
                                    commentersData.put("total", 0);
                                    commentersData.put("new", "?");
                                }
                                listData.put("commenters", commentersData);
                                if (isListDone(listData)) {
                                    data.put("list", listData);
                                    responseObject.onResponse(data);
                                }
                            });


                            // FRIENDSHIPS -- GHOSTS
                            final RealmResults<Friendship> findGhosts = friendshipResults.where().equalTo("is_follower", true).equalTo("likes_comments_count", 0).findAllAsync();
                            // Ghosts are followers whose likes_comments_count is exactly 0, and
                            // the count is only shown when both media flags and the upgrade hold.
                            findGhosts.addChangeListener(findGhostsResults -> {
                                findGhosts.removeAllChangeListeners();
                                Log.w("TAG", "getDashboardData ghosts: " + findGhostsResults.size());

                                final Map<String, Object> ghostsData = new HashMap<>();
                                // Both flags are required because the ghost count depends on likes
                                // and comments together.
                                if (isUpgraded && hasUnscannedMedias0 && hasUnscannedMedias1) {
                                    if (findGhostsResults.isValid()) {
                                        ghostsData.put("total", findGhostsResults.size());
                                        if (account.has_checked_ghosts) {
                                            ghostsData.put("new", 0);
                                        } else {
                                            ghostsData.put("new", findGhostsResults.size());
                                        }
                                    } else {
                                        ghostsData.put("total", 0);
                                        ghostsData.put("new", 0);
                                    }
                                } else {
                                    ghostsData.put("total", 0);
                                    ghostsData.put("new", "?");
                                }
                                listData.put("ghosts", ghostsData);
                                if (isListDone(listData)) {
                                    data.put("list", listData);
                                    responseObject.onResponse(data);
                                }
                            });



                            // FRIENDSHIPS -- ADMIRERS
                            final RealmResults<Friendship> findAdmirers = friendshipResults
                                    .where()
                                    .equalTo("is_follower", false)
                                    .greaterThan("likes_comments_count", 0)
                                    .findAllAsync();
                            // Non-followers with at least one like or comment, stored under the
                            // "admirers" key; gated the same way as ghosts.
                            findAdmirers.addChangeListener(findAdmirersResults -> {
                                findAdmirers.removeAllChangeListeners();
                                Log.w("TAG", "getDashboardData admirers: " + findAdmirersResults.size());

                                final Map<String, Object> likingData = new HashMap<>();
                                if (isUpgraded && hasUnscannedMedias0 && hasUnscannedMedias1) {
                                    if (findAdmirersResults.isValid()) {
                                        likingData.put("total", findAdmirersResults.size());
                                        if (account.has_checked_admirers) {
                                            likingData.put("new", 0);
                                        } else {
                                            likingData.put("new", findAdmirersResults.size());
                                        }
                                    } else {
                                        likingData.put("total", 0);
                                        likingData.put("new", 0);
                                    }
                                } else {
                                    likingData.put("total", 0);
                                    likingData.put("new", "?");
                                }
                                listData.put("admirers", likingData);
                                if (isListDone(listData)) {
                                    data.put("list", listData);
                                    responseObject.onResponse(data);
                                }
                            });


                            // FRIENDSHIPS -- BLOCKERS
                            final RealmResults<Friendship> realmBlockers = friendshipResults.where().equalTo("is_blocker", true).findAllAsync();
                            // Blockers are gated on the account's has_checked_blockers flag
                            // instead of the media flags; when shown, "new" comes from a nested
                            // query on is_new_blocker.
                            realmBlockers.addChangeListener(blockerResults -> {
                                realmBlockers.removeAllChangeListeners();
                                Log.w("TAG", "getDashboardData blockers: " + blockerResults.size());

                                final Map<String, Object> blockedData = new HashMap<>();
                                if (isUpgraded && hasCheckedBlockers) {
                                    if (blockerResults.isValid()) {
                                        blockedData.put("total", blockerResults.size());

                                        final RealmResults<Friendship> newBlockers = blockerResults.where().equalTo("is_new_blocker", true).findAllAsync();
                                        newBlockers.addChangeListener(results -> {
                                            newBlockers.removeAllChangeListeners();
                                            Log.w("TAG", "getDashboardData blockers2: " + results.size());
                                            blockedData.put("new", results.size());

                                            listData.put("blockers", blockedData);
                                            if (isListDone(listData)) {
                                                data.put("list", listData);
                                                responseObject.onResponse(data);
                                            }
                                        });
                                    } else {
                                        blockedData.put("total", 0);
                                        blockedData.put("new", 0);

                                        listData.put("blockers", blockedData);
                                        if (isListDone(listData)) {
                                            data.put("list", listData);
                                            responseObject.onResponse(data);
                                        }
                                    }
                                } else {
                                    blockedData.put("total", 0);
                                    blockedData.put("new", "?");

                                    listData.put("blockers", blockedData);
                                    if (isListDone(listData)) {
                                        data.put("list", listData);
                                        responseObject.onResponse(data);
                                    }
                                }
                            });
                        });
                    });
                });
            });
        });
    }

    /**
     * Passes the media lookup result straight through as the insights map, with no changes.
     */
    public static void getInsightsData(final String accountId, final ResponseObject responseObject) {
        MediaClient.getMedias(accountId, 0, 0, responseObject::onResponse);
    }

    /**
     * The reply map is filled with defaults first (empty item list, total 0, empty account map) so
     * the error path below can still answer with a complete structure.
     */
    public static void getPromotionData(final String accountId, final ResponseObject responseObject) {
        Log.w("TAG", "getPromotionData");
        final Map<String, Object> promotionData = new HashMap<>();
        promotionData.put("items", new ArrayList<Map<String, Object>>());

        final Map<String, Object> countData = new HashMap<>();
        countData.put("total", 0);
        promotionData.put("counts", countData);

        promotionData.put("account", new HashMap<>());

        // The delete runs in an asynchronous transaction; the success callback then fetches
        // promotions, and the error callback replies with the defaults.
        Realm.getDefaultInstance().executeTransactionAsync(realm -> {
            // Current time in whole seconds, so timeExpires is compared as seconds; rows with
            // timeExpires earlier than now are removed.
            final long time = System.currentTimeMillis() / 1000;
            realm.where(Discover.class).lessThan("timeExpires", time).findAll().deleteAllFromRealm();
            Log.w("TAG", "getPromotionData delete");
        }, () -> {
            Log.w("TAG", "getPromotionData success");
            PromotionClient.getPromotions(accountId, 0, items -> {
                Log.w("TAG", "getPromotionData getPromotions");
                // Counts every Discover row left after the expiry delete, with no filter on the
                // account.
                final RealmResults<Discover> discover = Realm.getDefaultInstance()
                        .where(Discover.class).findAllAsync();
                discover.addChangeListener(discovers -> {
                    discover.removeAllChangeListeners();
                    Log.w("TAG", "getPromotionData getPromotions: items");
                    promotionData.put("items", items);

                    // With invalid results the total keeps its default of 0.
                    if (discovers.isValid()) {
                        countData.put("total", discovers.size());
                    }
                    promotionData.put("counts", countData);

                    // The promotion account lookup is the last step, and its map replaces the
                    // empty default before the reply.
                    PromotionClient.getPromotion(accountId, accountData -> {
                        Log.w("TAG", "getPromotionData getPromotions: PromotionClient");
                        promotionData.put("account", accountData);
                        responseObject.onResponse(promotionData);
                    });
                });
            });
        }, error -> {
            // On failure the caller still receives the default map, so promotions look empty
            // rather than missing.
            Log.w("getPromotionData: ", error.getLocalizedMessage());
            responseObject.onResponse(promotionData);
        });
    }

    /**
     * Checks only that each of the eleven category keys is present, not what they hold; adding a
     * new dashboard category requires adding its key here or the dashboard reply is never sent.
     */
    private static boolean isListDone(final Map<String, Object> data) {
        return data.containsKey("activity") && data.containsKey("admirers") && data.containsKey("blockers") &&
                data.containsKey("followers") && data.containsKey("unfollowers") && data.containsKey("unfolloweds") &&
                data.containsKey("not_following_you_backs") && data.containsKey("you_not_following_backs") &&
                data.containsKey("likers") && data.containsKey("commenters") && data.containsKey("ghosts");
    }

    /**
     * Must run before any Realm.getDefaultInstance call. The schema version and migration are set
     * here, and migrating up front makes the upgrade happen at this point rather than on first
     * open.
     */
    public static void initRealm(final Context context) {
        Realm.init(context);
        final RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(7)
                .migration(new MyMigration(context))
                .build();

        try {
            // Realm throws FileNotFoundException when no database file exists yet, so a first
            // launch only logs and carries on; an IllegalStateException is logged the same way.
            Realm.migrateRealm(config);
        } catch (FileNotFoundException e) {
            Log.w("MAINACTIVITY", e.getLocalizedMessage());
        } catch (IllegalStateException e) {
            Log.w("MAINACTIVITY", e.getLocalizedMessage());
        }

        // Registering the configuration makes later default instances use the same schema version
        // and migration.
        Realm.setDefaultConfiguration(config);
    }

    /**
     * Per-object migration step for account rows: adds a Settings child and moves the old time
     * fields into the double date fields.
     */
    static final class AccountMigration implements RealmObjectSchema.Function {
        final Context context;
        final DynamicRealm realm;

        AccountMigration(Context context, DynamicRealm realm) {
            this.context = context;
            this.realm = realm;
        }

        @Override
        public void apply(DynamicRealmObject obj) {
            SharedPreferences prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            // Reads an int stored under the account's pk followed by "s2", defaulting to 1; push
            // is enabled only when the value is 1. Example: a stored 0 gives false, and a missing
            // entry gives true.
            boolean is_push_enabled = prefs.getInt(obj.getString("pk") + "s2", 1) == 1;

            // Creates Settings with the account pk as its primary key, so this step expects no
            // Settings row with that pk to exist yet.
            final DynamicRealmObject settingObject = realm.createObject("Settings", obj.get("pk"));
            settingObject.set("is_push_enabled", is_push_enabled);
            obj.setObject("settings", settingObject);

            // The long is turned into a string and parsed back as a double, which gives the same
            // number: a timeCreated of 1500 becomes 1500.0.
            obj.setDouble("date_created", Double.parseDouble(String.valueOf(obj.getLong("timeCreated"))));
            obj.setDouble("date_updated", Double.parseDouble(String.valueOf(obj.getLong("timeUpdated"))));
            obj.setBoolean("is_verified", false);
        }
    }

    /**
     * Per-object step for media rows: url_small starts as a copy of url, and the time fields move
     * into the double date fields.
     */
    static final class MediaMigration implements RealmObjectSchema.Function {
        MediaMigration() {}

        @Override
        public void apply(DynamicRealmObject obj) {
            obj.setString("url_small", obj.getString("url"));
            obj.setDouble("date_created", Double.parseDouble(String.valueOf(obj.getLong("timeCreated"))));
            obj.setDouble("date_updated", Double.parseDouble(String.valueOf(obj.getLong("timeUpdated"))));
        }
    }

    /**
     * Turns each older relationship row into a Friendship row plus an Inf0 row. The two result
     * sets are searched for existing rows so they can be reused instead of created again.
     */
    static final class RelationshipMigration implements RealmObjectSchema.Function {
        final RealmResults friendships;
        final DynamicRealm realm;
        final RealmResults infos;

        RelationshipMigration(RealmResults friendships, DynamicRealm realm, RealmResults infos) {
            this.friendships = friendships;
            this.realm = realm;
            this.infos = infos;
        }

        @Override
        public void apply(DynamicRealmObject obj) {
            final String actualId = obj.getString("id");
            final String accountId = obj.getString("accountId");
            // The Friendship key joins the user id and the account id with a colon, for example
            // user "42" under account "7" gives "42:7", so one user tracked by two accounts gets
            // two Friendship rows.
            final String userId = actualId + ":" + accountId;

            // An existing row is reused so that repeated source rows for the same key update one
            // Friendship instead of creating a second one.
            DynamicRealmObject friendshipObject = (DynamicRealmObject) friendships.where().equalTo("id", userId).findFirst();
            if (friendshipObject == null) {
                friendshipObject = realm.createObject("Friendship", userId);
            }

            // Inf0 rows are keyed by the user id alone, so the same user under several accounts
            // shares one info row, and the last migrated row's values overwrite earlier ones.
            DynamicRealmObject infoObject = (DynamicRealmObject) infos.where().equalTo("pk", actualId).findFirst();
            if (infoObject == null) {
                infoObject = realm.createObject("Inf0", actualId);
            }

            infoObject.setString("username", obj.getString("username"));
            infoObject.setString("full_name", "");
            infoObject.setString("profile_pic_url", obj.getString("picture"));
            infoObject.setString("profile_pic_url_large", obj.getString("picture"));
            // These two time fields are read as int here, while the other migrations read their
            // time fields as long.
            infoObject.setDouble("date_created", Double.parseDouble(String.valueOf(obj.getInt("timeCreated"))));
            infoObject.setDouble("date_updated", Double.parseDouble(String.valueOf(obj.getInt("timeUpdated"))));
            infoObject.setBoolean("is_verified", false);

            friendshipObject.set("info", infoObject);
            friendshipObject.setString("_account", accountId);

            friendshipObject.setBoolean("is_follower", obj.getBoolean("follower"));
            friendshipObject.setBoolean("is_new_follower", false);

            friendshipObject.setBoolean("is_unfollower", obj.getBoolean("unfollower"));
            friendshipObject.setBoolean("is_new_unfollower", false);

            friendshipObject.setBoolean("is_following", obj.getBoolean("following"));
            friendshipObject.setBoolean("is_new_following", false);

            // A positive unfollow time marks the row is_unfollowed; 0 or below leaves it false.
            final long timeUnfollow = obj.getLong("timeUnfollow");
            if (timeUnfollow > 0) {
                friendshipObject.setBoolean("is_unfollowed", true);
            } else {
                friendshipObject.setBoolean("is_unfollowed", false);
            }
            friendshipObject.setBoolean("is_new_unfollowed", false);

            friendshipObject.setBoolean("is_pending", false);
            friendshipObject.setBoolean("is_new_pending", false);

            // A positive block time marks the row is_blocker; the new-blocker flag below is reset
            // to false either way.
            final long timeBlocked = obj.getLong("timeBlocked");
            if (timeBlocked > 0) {
                friendshipObject.setBoolean("is_blocker", true);
            } else {
                friendshipObject.setBoolean("is_blocker", false);
            }
            friendshipObject.setBoolean("is_new_blocker", false);

            friendshipObject.setBoolean("is_deactivated", false);
            friendshipObject.setBoolean("is_lost", false);

            friendshipObject.setBoolean("is_requested", obj.getBoolean("requested"));

            final int likesCount = obj.getInt("countMediaLiked");
            final int commentsCount = obj.getInt("countMediaCommented");

            friendshipObject.setInt("likes_count", likesCount);
            friendshipObject.setInt("comments_count", commentsCount);
            // Stores the sum of both counts, such as 3 likes and 2 comments giving 5;
            // getDashboardData's ghost query matches a sum of 0 and its admirer query a sum above
            // 0.
            friendshipObject.setInt("likes_comments_count", likesCount + commentsCount);
            friendshipObject.setInt("count_followers",  0);

            friendshipObject.setDouble("date_created", Double.parseDouble(String.valueOf(obj.getLong("timeCreated"))));
            friendshipObject.setDouble("date_updated", Double.parseDouble(String.valueOf(obj.getLong("timeUpdated"))));
            friendshipObject.setDouble("date_follower", Double.parseDouble(String.valueOf(obj.getLong("timeFollow"))));
            // Reuses the value read above, so date_unfollower and is_unfollowed both come from the
            // same source field.
            friendshipObject.setDouble("date_unfollower", Double.parseDouble(String.valueOf(timeUnfollow)));
            friendshipObject.setDouble("date_following", Double.parseDouble(String.valueOf(obj.getLong("timeAccountFollow"))));
            friendshipObject.setDouble("date_unfollowed", Double.parseDouble(String.valueOf(obj.getLong("timeAccountUnfollow"))));
            friendshipObject.setDouble("date_pending", (double) 0);
            friendshipObject.setDouble("date_blocker", Double.parseDouble(String.valueOf(timeBlocked)));
        }
    }

    /**
     * Per-object step that copies an old "time" field into date_created as a double.
     */
    static final class TimeMigration implements RealmObjectSchema.Function {
        TimeMigration() {}

        @Override
        public void apply(DynamicRealmObject obj) {
            obj.setDouble("date_created", Double.parseDouble(String.valueOf(obj.getLong("time"))));
        }
    }
}
