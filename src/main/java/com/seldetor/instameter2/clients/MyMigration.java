/*
 * Upgrades an older on-device Realm database file to the current schema, choosing the steps from
 * the version the file was last written with. Each step runs only when oldVersion is below its
 * threshold, so an old file passes through every later step in order: below 5 it adds a cookie
 * column to Account; below 7 it renames and retypes the Account, Media and Purchase columns,
 * creates new classes, and copies each old Relationship row into a Friendship row plus a shared
 * Inf0 profile row. Fields are renamed before any transform reads them by their new names, and old
 * columns are removed only after the transforms have copied their values out.
 */
package com.seldetor.instameter2.clients;

import android.content.Context;
import android.content.SharedPreferences;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmResults;
import io.realm.RealmSchema;

public class MyMigration implements RealmMigration {

    /**
     * Used only by the version 7 Account transform, which reads each account's push setting from
     * shared preferences.
     */
    private final Context mContext;

    public MyMigration(Context context) {
        mContext = context;
    }

    /**
     * Every MyMigration equals every other MyMigration and all share one hash code, so separate
     * instances compare as the same migration wherever they are checked for equality.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof MyMigration;
    }

    @Override
    public int hashCode() {
        return MyMigration.class.hashCode();
    }

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();

        // The hasField check lets this step run on a file that already has the column without
        // failing on a duplicate add.
        if (oldVersion < 5) {
            if (!schema.get("Account").hasField("cookie"))
                schema.get("Account")
                        .addField("cookie", String.class);
        }

        if (oldVersion < 7) {
            // Settings is created before Account is changed because Account gains a link to it
            // below; each Settings row is keyed by the account's pk in _account.
            RealmObjectSchema settingsSchema = schema.create("Settings")
                    .addField("_account", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("is_push_enabled", Boolean.class, FieldAttribute.REQUIRED);
            RealmObjectSchema accountSchema = schema.get("Account");
            // The renames come first so the transform below can read "pk", while the old
            // timeCreated and timeUpdated columns still exist until removeField runs after it.
            accountSchema.renameField("id", "pk")
                    .renameField("picture", "profile_pic_url")
                    .renameField("logged", "is_logged")
                    .renameField("countMedia", "count_posts")
                    .renameField("countFollowedBy", "count_followers")
                    .renameField("countFollows", "count_following")
                    .renameField("tokenServer", "token")
                    .addField("full_name", String.class)
                    .addField("date_created", Double.class, FieldAttribute.REQUIRED)
                    .addField("date_updated", Double.class, FieldAttribute.REQUIRED)
                    .addField("is_verified", Boolean.class, FieldAttribute.REQUIRED)
                    .addField("has_completed_scan", Boolean.class, FieldAttribute.REQUIRED)
                    .addRealmObjectField("settings", settingsSchema)
                    .transform(object -> {
                        // The preference key is the account pk followed by "s2", and a missing
                        // entry defaults to 1; only a stored 1 enables push, so a stored 0 gives
                        // false.
                        SharedPreferences myPreferences = mContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                        boolean isPushEnabled = myPreferences.getInt(object.getString("pk") + "s2", 1) == 1;
                        // One Settings row is created per Account, using the same pk value as its
                        // primary key, and is then linked back through the new settings field.
                        DynamicRealmObject settings = realm.createObject("Settings", object.get("pk"));
                        settings.set("is_push_enabled", isPushEnabled);
                        object.setObject("settings", settings);
                        // The old integer time is converted to a double through its text form, for
                        // example 1500000000 becomes "1500000000" and then 1.5E9, so the value
                        // itself is unchanged.
                        Double created = Double.parseDouble(String.valueOf(object.getLong("timeCreated")));
                        object.setDouble("date_created", created);
                        Double updated = Double.parseDouble(String.valueOf(object.getLong("timeUpdated")));
                        object.setDouble("date_updated", updated);
                        // Accounts that already existed before the upgrade are marked as having
                        // finished a scan and start out unverified.
                        object.setBoolean("has_completed_scan", true);
                        object.setBoolean("is_verified", false);
                    });
            // These columns are dropped only after the transform above has copied the two time
            // values into date_created and date_updated.
            accountSchema.removeField("timeCreated")
                    .removeField("timeUpdated")
                    .removeField("timeNotification")
                    .removeField("timeDiscover")
                    .removeField("firstScanRequired")
                    .removeField("firstScanEngagementRequired")
                    .removeField("tokenGIS")
                    .removeField("tokenPush")
                    .removeField("tokenInstagram")
                    .removeField("activityScore")
                    .removeField("activityFollowers")
                    .removeField("activityLikes")
                    .removeField("activityComments")
                    .removeField("activityPosts");

            // MediaTemp is a new, separate class; the variable is then reassigned to the renamed
            // Media class, so the Like and Comment links created below point to Media, not
            // MediaTemp.
            RealmObjectSchema mediaSchema = schema.create("MediaTemp")
                    .addField("pk", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("_account", String.class)
                    .addField("url", String.class)
                    .addField("url_small", String.class)
                    .addField("code", String.class)
                    .addField("date_created", Double.class, FieldAttribute.REQUIRED)
                    .addField("count_likes", Integer.class, FieldAttribute.REQUIRED)
                    .addField("count_comments", Integer.class, FieldAttribute.REQUIRED);
            mediaSchema = schema.get("Media");
            mediaSchema.renameField("id", "pk")
                    .renameField("shortcode", "code")
                    .renameField("accountId", "_account")
                    .renameField("countLikes", "count_likes")
                    .renameField("countComments", "count_comments")
                    .addField("url_small", String.class)
                    .addField("date_created", Double.class, FieldAttribute.REQUIRED)
                    .addField("date_updated", Double.class, FieldAttribute.REQUIRED)
                    .addField("is_likes_scanned", Boolean.class, FieldAttribute.REQUIRED)
                    .addField("is_comments_scanned", Boolean.class, FieldAttribute.REQUIRED)
                    .transform(object -> {
                        // For migrated media the small image URL starts out as a copy of the full
                        // URL.
                        object.setString("url_small", object.getString("url"));
                        Double created = Double.parseDouble(String.valueOf(object.getLong("timeCreated")));
                        object.setDouble("date_created", created);
                        Double updated = Double.parseDouble(String.valueOf(object.getLong("timeUpdated")));
                        object.setDouble("date_updated", updated);
                    });
            mediaSchema.removeField("timeCreated")
                    .removeField("timeUpdated")
                    .removeField("timeScannedCommenters")
                    .removeField("timeScannedLikers")
                    .removeField("countLikesNew")
                    .removeField("countCommentsNew");

            // Like and Comment both get a primary key id, a link to a Media row and a required
            // creation date; the later get calls return the same classes that were just created.
            RealmObjectSchema likeSchema = schema.create("Like")
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addRealmObjectField("media", mediaSchema)
                    .addField("date_created", Double.class, FieldAttribute.REQUIRED);
            likeSchema = schema.get("Like");

            RealmObjectSchema commentSchema = schema.create("Comment")
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addRealmObjectField("media", mediaSchema)
                    .addField("date_created", Double.class, FieldAttribute.REQUIRED);
            commentSchema = schema.get("Comment");

            // Inf0 holds one profile row per person, keyed by the person's pk, and Friendship rows
            // link to it through info.
            RealmObjectSchema infoSchema = schema.create("Inf0")
                    .addField("pk", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("username", String.class)
                    .addField("full_name", String.class)
                    .addField("profile_pic_url", String.class)
                    .addField("profile_pic_url_large", String.class)
                    .addField("date_created", Double.class, FieldAttribute.REQUIRED)
                    .addField("date_updated", Double.class, FieldAttribute.REQUIRED)
                    .addField("is_verified", Boolean.class, FieldAttribute.REQUIRED);
            infoSchema = schema.get("Inf0");

            // A Friendship row describes one person's relation to one account, with the id
            // "personId:accountId" as built in the Relationship transform below.
            RealmObjectSchema friendshipSchema = schema.create("Friendship")
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addRealmObjectField("info", infoSchema)
                    .addField("_account", String.class)
                    .addField("is_follower", Boolean.class, FieldAttribute.REQUIRED)
                    .addField("is_new_follower", Boolean.class, FieldAttribute.REQUIRED)
                    .addField("is_unfollower", Boolean.class, FieldAttribute.REQUIRED)
                    .addField("is_new_unfollower", Boolean.class, FieldAttribute.REQUIRED)
                    .addField("is_following", Boolean.class, FieldAttribute.REQUIRED)
                    .addField("is_new_following", Boolean.class, FieldAttribute.REQUIRED)
                    .addField("is_following_previous", Boolean.class, FieldAttribute.REQUIRED)
                    .addField("is_unfollowed", Boolean.class, FieldAttribute.REQUIRED)
                    .addField("is_new_unfollowed", Boolean.class, FieldAttribute.REQUIRED)
                    .addField("is_pending", Boolean.class, FieldAttribute.REQUIRED)
                    .addField("is_new_pending", Boolean.class, FieldAttribute.REQUIRED)
                    .addField("is_blocker", Boolean.class, FieldAttribute.REQUIRED)
                    .addField("is_new_blocker", Boolean.class, FieldAttribute.REQUIRED)
                    .addField("is_deactivated", Boolean.class, FieldAttribute.REQUIRED)
                    .addField("is_lost_following", Boolean.class, FieldAttribute.REQUIRED)
                    .addField("is_lost", Boolean.class, FieldAttribute.REQUIRED)
                    .addField("is_requested", Boolean.class, FieldAttribute.REQUIRED)
                    .addRealmListField("likes", likeSchema)
                    .addRealmListField("comments", commentSchema)
                    .addField("likes_count", Integer.class, FieldAttribute.REQUIRED)
                    .addField("comments_count", Integer.class, FieldAttribute.REQUIRED)
                    .addField("likes_comments_count", Integer.class, FieldAttribute.REQUIRED)
                    .addField("count_followers", Integer.class, FieldAttribute.REQUIRED)
                    .addField("date_blocker_scan", Double.class, FieldAttribute.REQUIRED)
                    .addField("date_updated", Double.class, FieldAttribute.REQUIRED)
                    .addField("date_created", Double.class, FieldAttribute.REQUIRED)
                    .addField("date_follower", Double.class, FieldAttribute.REQUIRED)
                    .addField("date_unfollower", Double.class, FieldAttribute.REQUIRED)
                    .addField("date_following", Double.class, FieldAttribute.REQUIRED)
                    .addField("date_unfollowed", Double.class, FieldAttribute.REQUIRED)
                    .addField("date_pending", Double.class, FieldAttribute.REQUIRED)
                    .addField("date_blocker", Double.class, FieldAttribute.REQUIRED);
            friendshipSchema = schema.get("Friendship");
            // The Relationship transform looks up existing Inf0 and Friendship rows through these
            // results, reusing a matching row and creating one only when none is found.
            RealmResults<DynamicRealmObject> infos = realm.where("Inf0").findAll();
            RealmResults<DynamicRealmObject> friendships = realm.where("Friendship").findAll();
            schema.get("Relationship")
                    .transform(object -> {
                        String id = object.getString("id");
                        String accountId = object.getString("accountId");
                        // The key joins the person id and the account id, for example id "42" and
                        // accountId "7" give "42:7".
                        String friendshipId = id + ":" + accountId;

                        DynamicRealmObject friendship = friendships.where()
                                .equalTo("id", friendshipId)
                                .findFirst();
                        if (friendship == null)
                            friendship = realm.createObject("Friendship", friendshipId);

                        DynamicRealmObject info = infos.where()
                                .equalTo("pk", id)
                                .findFirst();
                        // Inf0 is keyed by the person id alone, so when two accounts share the
                        // same person, the later Relationship row's username and picture overwrite
                        // the earlier ones; full_name starts empty and both picture URLs take the
                        // same old picture value.
                        if (info == null)
                            info = realm.createObject("Inf0", id);
                        info.setString("username", object.getString("username"));
                        info.setString("full_name", "");
                        info.setString("profile_pic_url", object.getString("picture"));
                        info.setString("profile_pic_url_large", object.getString("picture"));
                        Double infoCreated = Double.parseDouble(String.valueOf(object.getInt("timeCreated")));
                        info.setDouble("date_created", infoCreated);
                        Double infoUpdated = Double.parseDouble(String.valueOf(object.getInt("timeUpdated")));
                        info.setDouble("date_updated", infoUpdated);
                        info.setBoolean("is_verified", false);

                        friendship.set("info", info);
                        friendship.setString("_account", accountId);
                        friendship.setBoolean("is_follower", object.getBoolean("follower"));
                        friendship.setBoolean("is_new_follower", false);
                        friendship.setBoolean("is_unfollower", object.getBoolean("unfollower"));
                        friendship.setBoolean("is_new_unfollower", false);
                        friendship.setBoolean("is_following", object.getBoolean("following"));
                        friendship.setBoolean("is_new_following", false);

                        // A non-zero account-unfollow time means the account unfollowed the
                        // person; zero means never. The person's own unfollow time is kept as
                        // date_unfollower.
                        Long unfollowedOld = object.getLong("timeUnfollow");
                        if (object.getLong("timeAccountUnfollow") > 0)
                            friendship.setBoolean("is_unfollowed", true);
                        else friendship.setBoolean("is_unfollowed", false);
                        friendship.setBoolean("is_new_unfollowed", false);

                        friendship.setBoolean("is_pending", false);
                        friendship.setBoolean("is_new_pending", false);

                        // A positive timeBlocked marks the person as a blocker, and the raw time
                        // is kept as date_blocker below.
                        Long blockedOld = object.getLong("timeBlocked");
                        if (blockedOld > 0)
                            friendship.setBoolean("is_blocker", true);
                        else friendship.setBoolean("is_blocker", false);
                        friendship.setBoolean("is_new_blocker", false);

                        // These states have no old column to copy from, so every migrated
                        // friendship starts with them false.
                        friendship.setBoolean("is_deactivated", false);
                        friendship.setBoolean("is_lost", false);
                        friendship.setBoolean("is_lost_following", false);
                        friendship.setBoolean("is_requested", object.getBoolean("requested"));

                        int likes_count = object.getInt("countMediaLiked");
                        int comments_count = object.getInt("countMediaCommented");
                        friendship.setInt("likes_count", likes_count);
                        friendship.setInt("comments_count", comments_count);
                        // The combined count is the plain sum, for example 3 liked and 2 commented
                        // media give 5.
                        friendship.setInt("likes_comments_count", likes_count + comments_count);
                        friendship.setInt("count_followers", 0);

                        // Each old integer time becomes the matching date_* double by the same
                        // text round trip, so a zero time stays 0.0.
                        Double created = Double.parseDouble(String.valueOf(object.getLong("timeCreated")));
                        friendship.setDouble("date_created", created);
                        Double updated = Double.parseDouble(String.valueOf(object.getLong("timeUpdated")));
                        friendship.setDouble("date_updated", updated);
                        Double followed = Double.parseDouble(String.valueOf(object.getLong("timeFollow")));
                        friendship.setDouble("date_follower", followed);
                        Double unfollowed = Double.parseDouble(String.valueOf(unfollowedOld));
                        friendship.setDouble("date_unfollower", unfollowed);
                        Double accountFollowed = Double.parseDouble(String.valueOf(object.getLong("timeAccountFollow")));
                        friendship.setDouble("date_following", accountFollowed);
                        Double accountUnfollowed = Double.parseDouble(String.valueOf(object.getLong("timeAccountUnfollow")));
                        friendship.setDouble("date_unfollowed", accountUnfollowed);
                        friendship.setDouble("date_pending", 0d);
                        Double blocked = Double.parseDouble(String.valueOf(blockedOld));
                        friendship.setDouble("date_blocker", blocked);
                    });
            // Friendship is fetched again so that Search and Activity below link to the class as
            // it stands after the transform.
            friendshipSchema = schema.get("Friendship");

            // Search links one saved entry for an account to a Friendship row.
            RealmObjectSchema searchSchema = schema.create("Search")
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("_account", String.class)
                    .addRealmObjectField("friendship", friendshipSchema)
                    .addField("date_created", Double.class, FieldAttribute.REQUIRED);

            schema.create("FriendshipTemp")
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("_account", String.class)
                    .addField("date_created", Double.class, FieldAttribute.REQUIRED)
                    .addField("is_follower", Boolean.class, FieldAttribute.REQUIRED)
                    .addField("is_following", Boolean.class, FieldAttribute.REQUIRED)
                    .addRealmObjectField("info", infoSchema);

            // The rename comes before the transform, and "time" is removed only after the
            // transform has copied it into date_created.
            RealmObjectSchema purchaseSchema = schema.get("Purchase")
                    .renameField("accountId", "_account")
                    .addField("date_created", Double.class, FieldAttribute.REQUIRED)
                    .transform(object -> {
                        Double created = Double.parseDouble(String.valueOf(object.getLong("time")));
                        object.setDouble("date_created", created);
                    });
            purchaseSchema.removeField("time");

            // Activity groups a list of Friendship rows under an integer type and an is_new flag
            // for one account.
            RealmObjectSchema activitySchema = schema.create("Activity")
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("_account", String.class)
                    .addRealmListField("friendships", friendshipSchema)
                    .addField("type", Integer.class, FieldAttribute.REQUIRED)
                    .addField("is_new", Boolean.class, FieldAttribute.REQUIRED)
                    .addField("date_created", Double.class, FieldAttribute.REQUIRED);

            // Account is fetched again before the five required has_checked_* flags are added, the
            // last change in the version 7 step.
            accountSchema = schema.get("Account");
            accountSchema.addField("has_checked_likers", Boolean.class, FieldAttribute.REQUIRED);
            accountSchema.addField("has_checked_commenters", Boolean.class, FieldAttribute.REQUIRED);
            accountSchema.addField("has_checked_ghosts", Boolean.class, FieldAttribute.REQUIRED);
            accountSchema.addField("has_checked_admirers", Boolean.class, FieldAttribute.REQUIRED);
            accountSchema.addField("has_checked_blockers", Boolean.class, FieldAttribute.REQUIRED);
        }
    }

}
