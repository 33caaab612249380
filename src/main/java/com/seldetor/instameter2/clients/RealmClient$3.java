package com.seldetor.instameter2.clients;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmObjectSchema;
import io.realm.RealmResults;

/**
 * Converts an old user row into a Friendship plus an Inf0 record. An existing row is reused when
 * its key is already present, so a repeated id just overwrites the same objects.
 */
final class RealmClient$3 implements RealmObjectSchema.Function {
    final RealmResults friendships;
    final DynamicRealm realm;
    final RealmResults infos;

    RealmClient$3(RealmResults friendships, DynamicRealm realm, RealmResults infos) {
        this.friendships = friendships;
        this.realm = realm;
        this.infos = infos;
    }

    @Override
    public void apply(DynamicRealmObject obj) {
        final String actualId = obj.getString("id");
        final String accountId = obj.getString("accountId");
        // The Friendship key is "userId:accountId". For example, "42" and "7" give "42:7". The
        // same user under two accounts gets separate Friendship rows but shares one Inf0 row.
        final String userId = actualId + ":" + accountId;

        DynamicRealmObject friendshipObject = (DynamicRealmObject) friendships.where().equalTo("id", userId).findFirst();
        if (friendshipObject == null) {
            friendshipObject = realm.createObject("Friendship", userId);
        }

        DynamicRealmObject infoObject = (DynamicRealmObject) infos.where().equalTo("pk", actualId).findFirst();
        if (infoObject == null) {
            infoObject = realm.createObject("Inf0", actualId);
        }

        infoObject.setString("username", obj.getString("username"));
        // The old rows had no full name or large picture, so the name is left empty and the small
        // picture is reused for the large one.
        infoObject.setString("full_name", "");
        infoObject.setString("profile_pic_url", obj.getString("picture"));
        infoObject.setString("profile_pic_url_large", obj.getString("picture"));
        // Unlike the other date fields, these are read with getInt. This only works if the
        // underlying fields hold values that fit in an int.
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

        // A non-zero unfollow time marks the row as unfollowed. Zero, or a negative value, means
        // it was never unfollowed.
        final long timeUnfollow = obj.getLong("timeUnfollow");
        if (timeUnfollow > 0) {
            friendshipObject.setBoolean("is_unfollowed", true);
        } else {
            friendshipObject.setBoolean("is_unfollowed", false);
        }
        friendshipObject.setBoolean("is_new_unfollowed", false);

        friendshipObject.setBoolean("is_pending", false);
        friendshipObject.setBoolean("is_new_pending", false);

        // In the same way, any positive block time marks the user as a blocker.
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
        // This stored sum feeds the ghost query (sum == 0) and the admirer query (sum > 0). For
        // example, 3 likes and 2 comments give 5.
        friendshipObject.setInt("likes_comments_count", likesCount + commentsCount);
        friendshipObject.setInt("count_followers",  0);

        friendshipObject.setDouble("date_created", Double.parseDouble(String.valueOf(obj.getLong("timeCreated"))));
        friendshipObject.setDouble("date_updated", Double.parseDouble(String.valueOf(obj.getLong("timeUpdated"))));
        friendshipObject.setDouble("date_follower", Double.parseDouble(String.valueOf(obj.getLong("timeFollow"))));
        friendshipObject.setDouble("date_unfollower", Double.parseDouble(String.valueOf(timeUnfollow)));
        friendshipObject.setDouble("date_following", Double.parseDouble(String.valueOf(obj.getLong("timeAccountFollow"))));
        friendshipObject.setDouble("date_unfollowed", Double.parseDouble(String.valueOf(obj.getLong("timeAccountUnfollow"))));
        friendshipObject.setDouble("date_pending", (double) 0);
        friendshipObject.setDouble("date_blocker", Double.parseDouble(String.valueOf(timeBlocked)));
    }
}
