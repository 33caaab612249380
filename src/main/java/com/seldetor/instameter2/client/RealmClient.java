/*
 * Static helpers read and write an account's discover entries, notifications, messages, media and
 * relationship rows in Realm. Most readers open the default Realm on the calling thread and return
 * live results or managed objects without closing it. Writers come in two kinds. The per-item Bulk
 * methods take the caller's Realm, which must already be in a transaction. The other writers open
 * and commit their own transaction. A scan runs in order: the BulkStart methods zero staged
 * counters, the per-item Bulk methods upsert rows stamped with one shared timeNow, and then the
 * BulkFinish, removeMediaOld and updateNotifications methods act on rows carrying that exact
 * stamp.
 */
package com.seldetor.instameter2.client;

import android.os.Bundle;

import com.seldetor.instameter2.bus.BusDataAlertAction;
import com.seldetor.instameter2.bus.MainThreadBus;
import com.seldetor.instameter2.realm.Account;
import com.seldetor.instameter2.realm.Discover;
import com.seldetor.instameter2.realm.Media;
import com.seldetor.instameter2.realm.Message;
import com.seldetor.instameter2.realm.Notification;
import com.seldetor.instameter2.realm.Purchase;
import com.seldetor.instameter2.realm.Relationship;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * Holds no state of its own; methods share data only through the Realm of the calling thread.
 */
public class RealmClient {

    /**
     * Returns only entries whose timeExpires is still in the future, compared in whole seconds.
     */
    public static RealmResults<Discover> getDiscover() {
        Realm realm = Realm.getDefaultInstance();
        // Milliseconds are divided by 1000, so timeExpires is compared in seconds; for example,
        // 1700000000123 ms becomes 1700000000.
        long timeNow = System.currentTimeMillis() / 1000;
        // Premium entries come first; within each premium group, the entry that expires latest
        // comes first.
        return realm.where(Discover.class)
                .greaterThan("timeExpires", timeNow)
                .findAll()
                .sort("premium", Sort.DESCENDING, "timeExpires", Sort.DESCENDING);
    }

    /**
     * Looks up by the pk field and returns null when no account has that id.
     */
    public static Account getAccountById(String id) {
        Realm realm = Realm.getDefaultInstance();
        return realm
                .where(Account.class)
                .equalTo("pk", id)
                .findFirst();
    }

    /**
     * Among accounts flagged as logged in, picks the one with the largest date_updated, or null if
     * none is logged in.
     */
    public static Account getAccount() {
        Realm realm = Realm.getDefaultInstance();
        return realm
                .where(Account.class)
                .equalTo("is_logged", true)
                .sort("date_updated", Sort.DESCENDING)
                .findFirst();
    }

    /**
     * Holds the same logged-in set as getAccount, in the same order, so its first element is the
     * account getAccount returns.
     */
    public static RealmResults<Account> getAccounts() {
        Realm realm = Realm.getDefaultInstance();
        return realm
                .where(Account.class)
                .equalTo("is_logged", true)
                .sort("date_updated", Sort.DESCENDING)
                .findAll();
    }

    /**
     * Purchases are linked to an account through the _account field, not through an object link.
     */
    public static RealmResults<Purchase> getPurchases(String accountId) {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(Purchase.class)
                .equalTo("_account", accountId)
                .findAll();
    }

    //ADDS

    public static void addAccountNotificationWithRealm(Realm realm, String accountId, long timeCreated, int type) {
        // Only message-type calls delete anything: this account's message and discover
        // notifications are removed before the new row is added. Every other type is simply
        // appended. Both the deletion and the insert need the caller's Realm to be in a
        // transaction already.
        if (type == Notification.kMessage) {
            RealmResults<Notification> pictureNotifications =
                    realm.where(Notification.class)
                    .equalTo("accountId", accountId)
                    .and()
                    .equalTo("type", Notification.kMessage)
                    .or()
                    .equalTo("accountId", accountId)
                    .and()
                    .equalTo("type", Notification.kDiscover)
                    .findAll();
            if (pictureNotifications.size() > 0) {
                pictureNotifications.deleteAllFromRealm();
            }
        }
        Notification notification = new Notification();
        notification.accountId = accountId;
        notification.type = type;
        notification.timeCreated = timeCreated;
        // Message notifications carry an empty info; the follow and unfollow kinds built in
        // updateNotifications put an id or a count there instead.
        notification.info = "";
        realm.copyToRealm(notification);
    }

    /**
     * Matches messages in either direction for the account, oldest first, so the list reads as a
     * conversation.
     */
    public static RealmResults<Message> getMessages(String accountId) {
        Realm realm = Realm.getDefaultInstance();
        return realm
                .where(Message.class)
                .equalTo("to", accountId)
                .or()
                .equalTo("from", accountId)
                .sort("timeCreated", Sort.ASCENDING)
                .findAll();
    }

    /**
     * Expects a nested "account" bundle that itself holds a "counts" bundle; Bundle.getBundle
     * returns null for a missing key, so either one missing throws a NullPointerException before
     * anything is written.
     */
    public static void addDiscoverBulk(Realm realm, Bundle discover, long timeUpdated) {
        Bundle accountBundle = discover.getBundle("account");

        Discover discoverObject = new Discover();
        discoverObject.accountId = accountBundle.getString("id");
        discoverObject.accountUsername = accountBundle.getString("username");
        discoverObject.accountPicture = accountBundle.getString("picture");

        Bundle accountCountsBundle = accountBundle.getBundle("counts");

        discoverObject.countFollowedBy = accountCountsBundle.getInt("followedBy");
        discoverObject.countFollows = accountCountsBundle.getInt("follows");

        discoverObject.message = discover.getString("message");
        discoverObject.timeCreated = discover.getLong("timeCreated");
        discoverObject.timeExpires = discover.getLong("timeExpires");
        // timeUpdated comes from the caller, so every entry written in one batch shares the same
        // stamp.
        discoverObject.timeUpdated = timeUpdated;
        discoverObject.premium = discover.getBoolean("premium");
        // Writes over the stored row that has the same primary key rather than adding a second
        // copy; the caller's Realm must be in a transaction.
        realm.copyToRealmOrUpdate(discoverObject);
    }

    //CLEARS

    public static void clearUnfollowers(String accountId) {
        // Marks each current unfollower as seen by clearing the flag and stamping timeUpdated,
        // inside a transaction opened here. Calling it while this thread's Realm is already in a
        // transaction makes beginTransaction throw.
        long timeNow = System.currentTimeMillis() / 1000;
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Relationship> unfollowers = getRelationshipUnfollowers(accountId);
        realm.beginTransaction();
        for (Relationship relationship : unfollowers) {
            relationship.unfollower = false;
            relationship.timeUpdated = timeNow;
        }
        realm.commitTransaction();
    }

    /**
     * Same as clearUnfollowers, but for the newFollower flag, which getRelationshipNewFollowers
     * reads.
     */
    public static void clearNewFollowers(String accountId) {
        long timeNow = System.currentTimeMillis() / 1000;
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Relationship> newFollowers = getRelationshipNewFollowers(accountId);
        realm.beginTransaction();
        for (Relationship relationship : newFollowers) {
            relationship.newFollower = false;
            relationship.timeUpdated = timeNow;
        }
        realm.commitTransaction();
    }

    /**
     * Deletes every notification of the account, whatever its type, in a transaction opened here.
     */
    public static void clearNotifications(String accountId) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Notification> notifications = realm
                .where(Notification.class)
                .equalTo("accountId", accountId)
                .findAll();
        realm.beginTransaction();
        notifications.deleteAllFromRealm();
        realm.commitTransaction();
    }

    /**
     * Returns 1 when following, 2 when only requested, and 0 when neither flag is set or no row
     * exists. Following wins when both flags are true.
     */
    public static int getAccountIsFollowing(String accountId, String otherId) {
        Realm realm = Realm.getDefaultInstance();
        Relationship relationship = realm.where(Relationship.class)
                .equalTo("id", otherId)
                .equalTo("accountId", accountId)
                .findFirst();
        if (relationship != null) {
            if (relationship.following)
                return 1;
            else if (relationship.requested)
                return 2;
        }
        return 0;
    }

    /**
     * Opens its own transaction and adds at most one follow notification and one unfollow
     * notification for this scan, then posts an event if it added either.
     */
    public static void updateNotifications(String accountId, RealmResults<Relationship> relationships, long timeNow) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        //bulk follows
        int followCount = 0;

        // Counts rows whose timeFollow equals timeNow exactly. updateRelationshipFollowedByBulk
        // writes its own timeNow minus one into timeFollow, so only rows carrying the value passed
        // here are counted.
        RealmResults<Relationship> follows = relationships.where()
                .equalTo("timeFollow", timeNow)
                .findAll();

        followCount = follows.size();
        // every relationship matched, so no follow notification is created
        if (followCount == relationships.size())
            followCount = 0;
        // Example: with 40 relationship rows, 3 matching gives a bulk notification with info "3",
        // 1 matching gives a single follow notification holding that row's id, and 40 matching
        // gives none.
        if (followCount > 0) {

            Notification notification = new Notification();
            notification.accountId = accountId;
            // Set one second before the unfollow notification's timeCreated, so getNotifications,
            // which lists newest first, shows this scan's unfollows above its follows.
            notification.timeCreated = timeNow - 1;
            if (followCount == 1) {
                Relationship relationship = follows.first();
                notification.type = Notification.kFollow;
                notification.info = relationship.id;
            } else {
                notification.type = Notification.kFollowBulk;
                notification.info = String.valueOf(followCount);
            }
            realm.copyToRealm(notification);
        }

        //bulk unfollows
        int unfollowCount = 0;

        // Unlike follows, unfollows are not suppressed when every row matches, so a scan where all
        // rows unfollowed still produces a notification.
        RealmResults<Relationship> unfollows = relationships.where()
                .equalTo("timeUnfollow", timeNow)
                .findAll();

        unfollowCount = unfollows.size();
        if (unfollowCount > 0) {

            Notification notification = new Notification();
            notification.accountId = accountId;
            notification.timeCreated = timeNow;
            if (unfollowCount == 1) {
                Relationship relationship = unfollows.first();
                notification.type = Notification.kUnfollow;
                notification.info = relationship.id;
            } else {
                notification.type = Notification.kUnfollowBulk;
                notification.info = String.valueOf(unfollowCount);
            }
            realm.copyToRealm(notification);
        }
        // Committing before posting means the notification rows are already stored when the event
        // goes out.
        realm.commitTransaction();

        // An event is posted only when at least one notification row was added in this call.
        if (followCount > 0 || unfollowCount > 0) {
            BusDataAlertAction busAction = new BusDataAlertAction();
            busAction.type = BusDataAlertAction.typeMainNewNotification;
            new MainThreadBus().post(busAction);
        }
    }

    /**
     * Upserts one followee row from a fetched account; writes go through the caller's open
     * transaction.
     */
    public static void updateRelationshipFollowsBulk(Realm realm, Bundle account, RealmResults<Relationship> relationships, long timeNow) {
        String id = account.getString("id");
        // The lookup searches only the supplied results, so a row with the same id outside that
        // set is not found and a new row is inserted.
        Relationship relationship = relationships.where().equalTo("id", id).findFirst();
        if (relationship == null) {
            relationship = new Relationship();
            relationship.id = id;
            relationship.accountId = account.getString("accountId");
            relationship.username = account.getString("username");
            relationship.picture = account.getString("picture");
            relationship.timeCreated = timeNow;
            relationship.timeUpdated = timeNow;
            relationship.following = true;
            relationship.requested = false;
            relationship.timeAccountFollow = timeNow;
            realm.copyToRealm(relationship);
        } else {
            relationship.username = account.getString("username");
            relationship.picture = account.getString("picture");
            relationship.timeUpdated = timeNow;
            // A confirmed follow clears any pending request flag.
            relationship.requested = false;

            // timeAccountFollow is set only when the row changes from not following to following,
            // so repeated scans keep the first follow time.
            if (!relationship.following) {
                relationship.following = true;
                relationship.timeAccountFollow = timeNow;
            }
        }

    }

    /**
     * Upserts one follower row from a fetched account; writes go through the caller's open
     * transaction.
     */
    public static void updateRelationshipFollowedByBulk(Realm realm, Bundle account, RealmResults<Relationship> relationships, boolean firstUpdate, long timeNow) {
        // Every stamp written below is one second earlier than the given time; for example,
        // timeNow 1000 stores 999 in timeCreated, timeUpdated and timeFollow.
        timeNow--;
        String id = account.getString("id");
        Relationship relationship = relationships.where().equalTo("id", id).findFirst();
        if (relationship == null) {
            relationship = new Relationship();
            relationship.id = id;
            relationship.accountId = account.getString("accountId");
            relationship.username = account.getString("username");
            relationship.picture = account.getString("picture");
            relationship.timeCreated = timeNow;
            relationship.timeUpdated = timeNow;
            relationship.follower = true;
            // On the first scan, rows are created without the new-follower mark, so an account's
            // existing followers are not all reported as new.
            if (firstUpdate)
                relationship.newFollower = false;
            else
                relationship.newFollower = true;
            relationship.timeFollow = timeNow;
            realm.copyToRealm(relationship);
        } else {
            relationship.username = account.getString("username");
            relationship.picture = account.getString("picture");
            // Seeing the account in the followers list clears any earlier unfollower mark.
            relationship.unfollower = false;

            // A positive timeUnfollow means an unfollow was recorded earlier, so this return
            // counts as a new follow even on the first scan, and timeUnfollow is reset to 0.
            if (relationship.timeUnfollow > 0) {
                relationship.newFollower = true;
                relationship.timeFollow = timeNow;
                relationship.timeUnfollow = 0;
            }

            // A row that existed only as a followee, or as a liker or commenter, starts its follow
            // time now and, after the first scan, counts as a new follower. An existing follower
            // keeps its original timeFollow.
            if (!relationship.follower) {
                relationship.timeFollow = timeNow;
                if (!firstUpdate)
                    relationship.newFollower = true;
            }

            // newFollower, once set, stays true here until clearNewFollowers resets it.
            relationship.follower = true;
            relationship.timeUpdated = timeNow;
        }
    }

    //Media

    public static void updateMediaBulk(Realm realm, Bundle media, RealmResults<Media> mediaExisting, long timeNow) {
        // Writes the fetched counts into the staged countLikesNew and countCommentsNew fields,
        // leaving count_likes and count_comments alone until updateMediaBulkFinish. Setting
        // date_updated to timeNow marks the item as seen, which removeMediaOld relies on. _account
        // is written only when a row is created.
        String id = media.getString("id");
        // Looks the item up by pk within the supplied results only.
        Media object = mediaExisting.where().equalTo("pk", id).findFirst();
        if (object == null) {
            object = new Media();
            object.pk = id;
            object._account = media.getString("accountId");
            object.date_created = media.getLong("timeCreated");
            object.date_updated = timeNow;
            object.url = media.getString("url");
            object.countLikesNew = media.getInt("countLikes");
            object.countCommentsNew = media.getInt("countComments");
            object.code = media.getString("shortcode");
            realm.copyToRealm(object);
        } else {
            object.date_created = media.getLong("timeCreated");
            object.date_updated = timeNow;
            object.url = media.getString("url");
            object.countLikesNew = media.getInt("countLikes");
            object.countCommentsNew = media.getInt("countComments");
            object.code = media.getString("shortcode");
        }
    }

    /**
     * Promotes staged counts and zeroes the staging fields. Only media with a positive staged
     * likes or comments value are touched. Example: countLikesNew 12 and countCommentsNew 0 give
     * count_likes 12 and count_comments 0. If both staged values are 0, the old counts stay as they
     * were.
     */
    public static void updateMediaBulkFinish(Realm realm, RealmResults<Media> media) {
        RealmResults<Media> updatedMedia =
                media.where()
                        .greaterThan("countLikesNew", 0)
                        .or()
                        .greaterThan("countCommentsNew", 0)
                        .findAll();
        // Unlike the per-item Bulk methods, this opens its own transaction on the passed Realm, so
        // the per-item writes must already be committed.
        realm.beginTransaction();
        for (Media object : updatedMedia) {
            object.count_likes = object.countLikesNew;
            object.count_comments = object.countCommentsNew;
            object.countLikesNew = 0;
            object.countCommentsNew = 0;
        }
        realm.commitTransaction();
    }

    /**
     * Rows whose countMediaLiked is positive but whose timeUpdated differs from timeNow were not
     * seen as likers in this scan, so their count drops to 0. Rows stamped with timeNow that have
     * staged likes get those likes promoted. Example with timeNow 1000: a row with countMediaLiked
     * 5 and timeUpdated 900 becomes 0, and a row with countMediaNewLiked 3 and timeUpdated 1000
     * gets countMediaLiked 3 and staged 0.
     */
    public static void updateRelationshipMediaLikedBulkFinish(Realm realm, RealmResults<Relationship> relationships, long timeNow) {

        RealmResults<Relationship> oldRelationships = relationships
                .where()
                .greaterThan("countMediaLiked", 0)
                .notEqualTo("timeUpdated", timeNow)
                .findAll();

        // A row stamped with timeNow by another pass but with no staged likes matches neither
        // query and keeps its previous countMediaLiked.
        RealmResults<Relationship> updatedRelationships = relationships
                .where()
                .greaterThan("countMediaNewLiked", 0)
                .equalTo("timeUpdated", timeNow)
                .findAll();

        // Opens its own transaction, so the caller's per-item writes must already be committed.
        realm.beginTransaction();

        for (Relationship relationship : oldRelationships) {
            relationship.countMediaLiked = 0;
        }

        for (Relationship relationship : updatedRelationships) {
            relationship.countMediaLiked = relationship.countMediaNewLiked;
            relationship.countMediaNewLiked = 0;

        }

        realm.commitTransaction();

    }

    /**
     * Zeroes any leftover staged likes for the account in a transaction opened here, so the
     * increments in updateRelationshipMediaLikedBulk count from 0 during the new scan.
     */
    public static void updateRelationshipMediaLikedBulkStart(String accountId) {
        Realm realm = Realm.getDefaultInstance();

        RealmResults<Relationship> oldRelationships = realm
                .where(Relationship.class)
                .equalTo("accountId", accountId)
                .findAll()
                .where()
                .greaterThan("countMediaNewLiked", 0)
                .findAll();

        realm.beginTransaction();
        for (Relationship relationship : oldRelationships) {
            relationship.countMediaNewLiked = 0;
        }
        realm.commitTransaction();

    }

    /**
     * Same as the liked version, for countMediaNewCommented, which
     * updateRelationshipMediaCommentedBulk increments.
     */
    public static void updateRelationshipMediaCommentedBulkStart(String accountId) {
        Realm realm = Realm.getDefaultInstance();

        RealmResults<Relationship> oldRelationships = realm
                .where(Relationship.class)
                .equalTo("accountId", accountId)
                .findAll()
                .where()
                .greaterThan("countMediaNewCommented", 0)
                .findAll();

        realm.beginTransaction();
        for (Relationship relationship : oldRelationships) {
            relationship.countMediaNewCommented = 0;
        }
        realm.commitTransaction();

    }

    /**
     * Same two-step rule as updateRelationshipMediaLikedBulkFinish, applied to countMediaCommented
     * and countMediaNewCommented.
     */
    public static void updateRelationshipMediaCommentedBulkFinish(Realm realm, RealmResults<Relationship> relationships, long timeNow) {

        RealmResults<Relationship> oldRelationships = relationships
                .where()
                .greaterThan("countMediaCommented", 0)
                .notEqualTo("timeUpdated", timeNow)
                .findAll();

        RealmResults<Relationship> updatedRelationships = relationships
                .where()
                .greaterThan("countMediaNewCommented", 0)
                .equalTo("timeUpdated", timeNow)
                .findAll();

        realm.beginTransaction();

        for (Relationship relationship : oldRelationships) {
            relationship.countMediaCommented = 0;
        }

        for (Relationship relationship : updatedRelationships) {
            relationship.countMediaCommented = relationship.countMediaNewCommented;
            relationship.countMediaNewCommented = 0;

        }

        realm.commitTransaction();

    }

    /**
     * Called once for each comment author found on a media item, inside the caller's transaction.
     * Example: after the start method zeroes the field, an account that commented on 3 scanned
     * items reaches countMediaNewCommented 3. A row created here sets no follower or following
     * flag.
     */
    public static void updateRelationshipMediaCommentedBulk(Realm realm, Bundle account, RealmResults<Relationship> relationships, long timeNow) {
        String id = account.getString("id");
        Relationship object = relationships.where().equalTo("id", id).findFirst();
        if (object == null) {
            object = new Relationship();
            object.id = id;
            object.accountId = account.getString("accountId");
            object.username = account.getString("username");
            object.picture = account.getString("picture");
            object.timeCreated = timeNow;
            object.timeUpdated = timeNow;
            object.countMediaNewCommented = 1;
            realm.copyToRealm(object);
        } else {
            object.username = account.getString("username");
            object.picture = account.getString("picture");
            object.timeUpdated = timeNow;
            // timeUpdated is stamped with timeNow above, which is what lets the finish method
            // promote this staged value.
            object.countMediaNewCommented = object.countMediaNewCommented + 1;
        }
    }

    /**
     * Like updateRelationshipMediaCommentedBulk, but increments the staged like count; for
     * example, an account that liked 2 scanned items ends the scan with countMediaNewLiked 2.
     */
    public static void updateRelationshipMediaLikedBulk(Realm realm, Bundle account, RealmResults<Relationship> relationships, long timeNow) {
        String id = account.getString("id");
        Relationship object = relationships.where().equalTo("id", id).findFirst();
        if (object == null) {
            object = new Relationship();
            object.id = id;
            object.accountId = account.getString("accountId");
            object.username = account.getString("username");
            object.picture = account.getString("picture");
            object.timeCreated = timeNow;
            object.timeUpdated = timeNow;
            object.countMediaNewLiked = 1;
            realm.copyToRealm(object);
        } else {
            object.username = account.getString("username");
            object.picture = account.getString("picture");
            object.timeUpdated = timeNow;
            object.countMediaNewLiked = object.countMediaNewLiked + 1;
        }
    }

    /** Cancels the write that a failed reply left open on this thread's Realm. */
    public static void cancelTransaction() {
        // getDefaultInstance adds a reference to this thread's Realm, and the close at the end
        // releases only that reference.
        Realm realm = Realm.getDefaultInstance();
        // Cancelling only when a write is open avoids the IllegalStateException that Realm throws
        // for cancelTransaction outside a transaction.
        if (realm.isInTransaction())
            realm.cancelTransaction();
        realm.close();
    }

    /**
     * Counts the account's media whose timeScannedCommenters equals timeScanned exactly. The Realm
     * is closed after size is read, since only the number leaves the method.
     */
    public static long getMediaScannedCommenters(String accountId, long timeScanned) {
        Realm realm = Realm.getDefaultInstance();
        long count = realm
                .where(Media.class)
                .equalTo("_account", accountId)
                .equalTo("timeScannedCommenters", timeScanned)
                .findAll()
                .size();
        realm.close();
        return count;
    }

    /**
     * Same as getMediaScannedCommenters, but matches on timeScannedLikers.
     */
    public static long getMediaScannedLikers(String accountId, long timeScanned) {
        Realm realm = Realm.getDefaultInstance();
        long count = realm
                .where(Media.class)
                .equalTo("_account", accountId)
                .equalTo("timeScannedLikers", timeScanned)
                .findAll()
                .size();
        realm.close();
        return count;
    }

    /**
     * Sums the promoted count_comments, not the staged value, so during a scan it reflects the
     * previous completed scan.
     */
    public static long getMediaCommentsCount(String accountId) {
        return getMedia(accountId)
                .sum("count_comments").longValue();
    }

    /**
     * Sums the promoted count_likes over every stored media of the account.
     */
    public static long getMediaLikesCount(String accountId) {
        return getMedia(accountId)
                .sum("count_likes").longValue();
    }

    /**
     * Deletes every supplied media whose date_updated is not this scan's timeNow, meaning it was
     * not returned by the latest fetch. It opens its own transaction.
     */
    public static void removeMediaOld(Realm realm, RealmResults<Media> existingMedia, long timeNow) {
        RealmResults<Media> mediasOld =
                existingMedia
                        .where()
                        .notEqualTo("date_updated", timeNow)
                        .findAll();
        // If the latest fetch stamped nothing with timeNow, every supplied media item matches and
        // is deleted.
        realm.beginTransaction();
        mediasOld.deleteAllFromRealm();
        realm.commitTransaction();
    }

    //GETS MEDIA
    public static int getMediaCount(String accountId) {
        // Counts every stored media item of the account, whatever its date_updated.
        return getMedia(accountId).size();
    }

    /**
     * Counts only the media whose date_updated equals timeScanned, that is, the items
     * updateMediaBulk saw in that fetch.
     */
    public static int getMediaCount(String accountId, long timeScanned) {
        return getMedia(accountId, timeScanned)
                .size();
    }

    /**
     * Counts media whose date_created is at or after from; the bound is inclusive.
     */
    public static int getMediasRecentCount(String accountId, long from) {
        return getMediaRecent(accountId, from)
                .size();
    }

    /**
     * Sums the promoted comment counts over the media returned by getMediaRecent for the same
     * bound.
     */
    public static long getMediaCommentsRecentCount(String accountId, long from) {
        return getMediaRecent(accountId, from)
                .sum("count_comments").longValue();
    }

    public static long getMediaLikesRecentCount(String accountId, long from) {
        return getMediaRecent(accountId, from)
                .sum("count_likes").longValue();
    }

    /**
     * The default Realm is left open because the returned live results need it.
     */
    private static RealmResults<Media> getMediaRecent(String accountId, long from) {
        Realm realm = Realm.getDefaultInstance();
        return realm
                .where(Media.class)
                .equalTo("_account", accountId)
                .greaterThanOrEqualTo("date_created", from)
                .findAll();
    }

    /**
     * Uses the caller's Realm rather than the default one and returns null when no media has that
     * pk.
     */
    public static Media getMediaById(String mediaId, Realm realm) {
        return realm
                .where(Media.class)
                .equalTo("pk", mediaId)
                .findFirst();
    }

    /**
     * Returns live results for the account; the default instance is not closed here.
     */
    public static RealmResults<Media> getMedia(String accountId) {
        Realm realm = Realm.getDefaultInstance();
        return realm
                .where(Media.class)
                .equalTo("_account", accountId)
                .findAll();
    }

    /**
     * Newest media first by date_created.
     */
    public static RealmResults<Media> getMediaRecent(String accountId) {
        return getMedia(accountId)
                .sort("date_created", Sort.DESCENDING);
    }

    /**
     * Sorted by the promoted count_likes, so staged counts from a scan still in progress do not
     * affect the order.
     */
    public static RealmResults<Media> getMediaTop(String accountId) {
        return getMedia(accountId)
                .sort("count_likes", Sort.DESCENDING);
    }

    /**
     * The timeUpdated parameter is matched against the date_updated field of each media item.
     */
    private static RealmResults<Media> getMedia(String accountId, long timeUpdated) {
        Realm realm = Realm.getDefaultInstance();
        return realm
                .where(Media.class)
                .equalTo("_account", accountId)
                .equalTo("date_updated", timeUpdated)
                .findAll();
    }

    /**
     * Newest first; notifications with the same timeCreated are ordered by type ascending.
     */
    public static RealmResults<Notification> getNotifications(String accountId) {
        Realm realm = Realm.getDefaultInstance();
        return realm
                .where(Notification.class)
                .equalTo("accountId", accountId)
                .sort("timeCreated", Sort.DESCENDING, "type", Sort.ASCENDING)
                .findAll();
    }

    /**
     * Rows are scoped per tracked account, so both id and accountId are needed to pick out one
     * row.
     */
    public static Relationship getRelationshipById(String id, String accountId) {
        Realm realm = Realm.getDefaultInstance();
        return realm
                .where(Relationship.class)
                .equalTo("id", id)
                .equalTo("accountId", accountId)
                .findFirst();
    }

    /**
     * Counts every row of the account flagged as following, with no time filter.
     */
    public static int getRelationshipFollowsCount(String accountId) {
        Realm realm = Realm.getDefaultInstance();
        return realm
                .where(Relationship.class)
                .equalTo("accountId", accountId)
                .equalTo("following", true)
                .findAll()
                .size();
    }

    /**
     * Counts every row of the account flagged as follower, with no time filter.
     */
    public static int getRelationshipFollowedByCount(String accountId) {
        Realm realm = Realm.getDefaultInstance();
        return realm
                .where(Relationship.class)
                .equalTo("accountId", accountId)
                .equalTo("follower", true)
                .findAll()
                .size();
    }

    /**
     * Counts following rows whose timeUpdated equals timeScanned exactly. Any later pass that
     * stamps the same row with another value moves it out of this count.
     */
    public static int getRelationshipFollowsCount(String accountId, long timeScanned) {
        return getRelationshipFollows(accountId, timeScanned)
                .size();
    }

    private static RealmResults<Relationship> getRelationshipFollows(String accountId, long timeScanned) {
        Realm realm = Realm.getDefaultInstance();
        return realm
                .where(Relationship.class)
                .equalTo("accountId", accountId)
                .equalTo("following", true)
                .equalTo("timeUpdated", timeScanned)
                .findAll();
    }

    public static int getRelationshipFollowedByCount(String accountId, long timeScanned) {
        return getRelationshipFollowedBy(accountId, timeScanned)
                .size(
                );
    }

    /**
     * The followed-by pass stamps timeNow minus one, so timeScanned must be that value to count
     * rows it touched.
     */
    private static RealmResults<Relationship> getRelationshipFollowedBy(String accountId, long timeScanned) {
        Realm realm = Realm.getDefaultInstance();
        return realm
                .where(Relationship.class)
                .equalTo("accountId", accountId)
                .equalTo("follower", true)
                .equalTo("timeUpdated", timeScanned)
                .findAll();
    }

    public static int getRelationshipUnfollowersCount(String accountId) {
        return getRelationshipUnfollowers(accountId)
                .size(
                );
    }

    /**
     * Most recent unfollow first; clearUnfollowers empties this list.
     */
    public static RealmResults<Relationship> getRelationshipUnfollowers(String accountId) {
        Realm realm = Realm.getDefaultInstance();
        return realm
                .where(Relationship.class)
                .equalTo("accountId", accountId)
                .equalTo("unfollower", true)
                .sort("timeUnfollow", Sort.DESCENDING)
                .findAll();
    }

    public static int getRelationshipNewFollowersCount(String accountId) {
        return getRelationshipNewFollowers(accountId)
                .size(
                );
    }

    /**
     * Most recent follow first; clearNewFollowers empties this list.
     */
    public static RealmResults<Relationship> getRelationshipNewFollowers(String accountId) {
        Realm realm = Realm.getDefaultInstance();
        return realm
                .where(Relationship.class)
                .equalTo("accountId", accountId)
                .equalTo("newFollower", true)
                .sort("timeFollow", Sort.DESCENDING)
                .findAll();
    }

    public static int getRelationshipNotFollowingMeBackCount(String accountId) {
        return getRelationshipNotFollowingMeBack(accountId)
                .size(
                );
    }

    /**
     * Accounts followed by this account that do not follow it back, most recently followed first.
     */
    public static RealmResults<Relationship> getRelationshipNotFollowingMeBack(String accountId) {
        Realm realm = Realm.getDefaultInstance();
        return realm
                .where(Relationship.class)
                .equalTo("accountId", accountId)
                .equalTo("following", true)
                .equalTo("follower", false)
                .sort("timeAccountFollow", Sort.DESCENDING)
                .findAll();
    }

    public static int getRelationshipNotFollowingBackCount(String accountId) {
        return getRelationshipNotFollowingBack(accountId)
                .size(
                );
    }

    /**
     * Followers this account does not follow back, sorted by timeAccountUnfollow with the newest
     * first.
     */
    public static RealmResults<Relationship> getRelationshipNotFollowingBack(String accountId) {
        Realm realm = Realm.getDefaultInstance();
        return realm
                .where(Relationship.class)
                .equalTo("accountId", accountId)
                .equalTo("following", false)
                .equalTo("follower", true)
                .sort("timeAccountUnfollow", Sort.DESCENDING)
                .findAll();
    }

    public static int getRelationshipGhostFollowersCount(String accountId) {
        return getRelationshipGhostFollowers(accountId)
                .size(
                );
    }

    /**
     * Followers whose promoted like and comment counts are both 0 or less, longest-standing first.
     * Until a finish method has run, a follower who is active in the current scan still appears
     * here.
     */
    public static RealmResults<Relationship> getRelationshipGhostFollowers(String accountId) {
        Realm realm = Realm.getDefaultInstance();
        return realm
                .where(Relationship.class)
                .equalTo("accountId", accountId)
                .equalTo("follower", true)
                .lessThanOrEqualTo("countMediaLiked", 0)
                .lessThanOrEqualTo("countMediaCommented", 0)
                .sort("timeFollow", Sort.ASCENDING)
                .findAll();
    }


    public static int getRelationshipSecretAdmirersCount(String accountId) {
        return getRelationshipSecretAdmirers(accountId)
                .size(
                );
    }

    /**
     * Rows not flagged as follower that have positive promoted likes or comments; the group keeps
     * the or from applying to the accountId condition. Ranked by likes, then comments, so 4 likes
     * and 0 comments rank above 2 likes and 9 comments.
     */
    public static RealmResults<Relationship> getRelationshipSecretAdmirers(String accountId) {
        Realm realm = Realm.getDefaultInstance();
        return realm
                .where(Relationship.class)
                .equalTo("accountId", accountId)
                .notEqualTo("follower", true)
                .beginGroup()
                .greaterThan("countMediaLiked", 0)
                .or()
                .greaterThan("countMediaCommented", 0)
                .endGroup()
                .sort(
                        new String[]{"countMediaLiked", "countMediaCommented"},
                        new Sort[]{Sort.DESCENDING, Sort.DESCENDING}
                )
                .findAll();
    }

    public static int getRelationshipTopLikersCount(String accountId) {
        return getRelationshipTopLikers(accountId)
                .size(
                );
    }

    /**
     * Only rows with at least one promoted like, most likes first.
     */
    public static RealmResults<Relationship> getRelationshipTopLikers(String accountId) {
        Realm realm = Realm.getDefaultInstance();
        return realm
                .where(Relationship.class)
                .equalTo("accountId", accountId)
                .greaterThan("countMediaLiked", 0)
                .sort("countMediaLiked", Sort.DESCENDING)
                .findAll();
    }

    public static int getRelationshipTopCommentersCount(String accountId) {
        return getRelationshipTopCommenters(accountId)
                .size(
                );
    }

    /**
     * Only rows with at least one promoted comment, most comments first.
     */
    public static RealmResults<Relationship> getRelationshipTopCommenters(String accountId) {
        Realm realm = Realm.getDefaultInstance();
        return realm
                .where(Relationship.class)
                .equalTo("accountId", accountId)
                .greaterThan("countMediaCommented", 0)
                .sort("countMediaCommented", Sort.DESCENDING)
                .findAll();
    }
}
