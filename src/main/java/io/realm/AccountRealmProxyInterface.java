/*
 * Declares the accessor contract for one stored account record: every persisted field gets a
 * realmGet$ reader and a realmSet$ writer. Realm's proxy classes implement these pairs so that
 * model code reads and writes through the database-backed object instead of plain fields. The
 * fields are identity and credential strings, status flags, follower and media counts, activity
 * scores and time stamps.
 */
package io.realm;

public interface AccountRealmProxyInterface {
    /**
     * The String accessors are the only reference-typed ones here, so they are the only fields
     * whose type admits null.
     */
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$username();
    public void realmSet$username(String value);
    public String realmGet$picture();
    public void realmSet$picture(String value);
    public String realmGet$tokenInstagram();
    public void realmSet$tokenInstagram(String value);
    public String realmGet$tokenGIS();
    public void realmSet$tokenGIS(String value);
    public String realmGet$tokenServer();
    public void realmSet$tokenServer(String value);
    public String realmGet$tokenPush();
    public void realmSet$tokenPush(String value);
    public String realmGet$cookie();
    public void realmSet$cookie(String value);
    /**
     * The flags use primitive boolean, so a getter returns true or false and never null.
     */
    public boolean realmGet$logged();
    public void realmSet$logged(boolean value);
    public boolean realmGet$firstScanRequired();
    public void realmSet$firstScanRequired(boolean value);
    public boolean realmGet$firstScanEngagementRequired();
    public void realmSet$firstScanEngagementRequired(boolean value);
    /**
     * Counts are 32-bit int, so values above 2,147,483,647 do not fit these fields.
     */
    public int realmGet$countFollows();
    public void realmSet$countFollows(int value);
    public int realmGet$countFollowedBy();
    public void realmSet$countFollowedBy(int value);
    public int realmGet$countMedia();
    public void realmSet$countMedia(int value);
    /**
     * Activity values are single-precision float, which holds about seven significant digits.
     */
    public float realmGet$activityScore();
    public void realmSet$activityScore(float value);
    public float realmGet$activityPosts();
    public void realmSet$activityPosts(float value);
    public float realmGet$activityLikes();
    public void realmSet$activityLikes(float value);
    public float realmGet$activityComments();
    public void realmSet$activityComments(float value);
    public float realmGet$activityFollowers();
    public void realmSet$activityFollowers(float value);
    /**
     * Times are 64-bit long, and this interface fixes no unit for them, so writers and readers
     * must agree on one.
     */
    public long realmGet$timeCreated();
    public void realmSet$timeCreated(long value);
    public long realmGet$timeUpdated();
    public void realmSet$timeUpdated(long value);
    public long realmGet$timeDiscover();
    public void realmSet$timeDiscover(long value);
    public long realmGet$timeNotification();
    public void realmSet$timeNotification(long value);
}
