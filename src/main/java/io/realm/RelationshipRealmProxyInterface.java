/*
 * Declares reader and writer pairs for one stored relationship record, which links a user
 * identified by id to an account referenced by accountId. Realm's proxy classes implement the
 * pairs so that each read or write goes through the database-backed object. The fields are profile
 * strings, relationship flags, a float score, int counters and long time stamps.
 */
package io.realm;

public interface RelationshipRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$accountId();
    public void realmSet$accountId(String value);
    public String realmGet$username();
    public void realmSet$username(String value);
    public String realmGet$picture();
    public void realmSet$picture(String value);
    /**
     * The six flags are independent primitive booleans, so a combination such as follower and
     * unfollower both true can be stored, and this interface keeps no rule between them.
     */
    public boolean realmGet$follower();
    public void realmSet$follower(boolean value);
    public boolean realmGet$following();
    public void realmSet$following(boolean value);
    public boolean realmGet$requested();
    public void realmSet$requested(boolean value);
    public boolean realmGet$newFollower();
    public void realmSet$newFollower(boolean value);
    public boolean realmGet$unfollower();
    public void realmSet$unfollower(boolean value);
    public boolean realmGet$blocker();
    public void realmSet$blocker(boolean value);
    public float realmGet$activityScore();
    public void realmSet$activityScore(float value);
    public int realmGet$countMedia();
    public void realmSet$countMedia(int value);
    public int realmGet$countFollows();
    public void realmSet$countFollows(int value);
    public int realmGet$countFollowedBy();
    public void realmSet$countFollowedBy(int value);
    /**
     * The liked and commented counters come in total and "New" forms, and each is its own int
     * field, so the interface does not tie a counter to its partner.
     */
    public int realmGet$countMediaLiked();
    public void realmSet$countMediaLiked(int value);
    public int realmGet$countMediaCommented();
    public void realmSet$countMediaCommented(int value);
    public int realmGet$countMediaAccountLiked();
    public void realmSet$countMediaAccountLiked(int value);
    public int realmGet$countMediaNewLiked();
    public void realmSet$countMediaNewLiked(int value);
    public int realmGet$countMediaNewCommented();
    public void realmSet$countMediaNewCommented(int value);
    public int realmGet$countMediaAccountNewLiked();
    public void realmSet$countMediaAccountNewLiked(int value);
    /**
     * countMessagesUnread is a separate int from countMessages, so the interface does not keep it
     * at or below the total.
     */
    public int realmGet$countMessages();
    public void realmSet$countMessages(int value);
    public int realmGet$countMessagesUnread();
    public void realmSet$countMessagesUnread(int value);
    /**
     * The eleven long time fields below each stand alone, and the interface sets neither their
     * unit nor any order between them.
     */
    public long realmGet$timeCreated();
    public void realmSet$timeCreated(long value);
    public long realmGet$timeUpdated();
    public void realmSet$timeUpdated(long value);
    public long realmGet$timeBlocked();
    public void realmSet$timeBlocked(long value);
    public long realmGet$timeJoined();
    public void realmSet$timeJoined(long value);
    public long realmGet$timeFollow();
    public void realmSet$timeFollow(long value);
    public long realmGet$timeUnfollow();
    public void realmSet$timeUnfollow(long value);
    public long realmGet$timeAccountFollow();
    public void realmSet$timeAccountFollow(long value);
    public long realmGet$timeAccountUnfollow();
    public void realmSet$timeAccountUnfollow(long value);
    public long realmGet$timeActivityScan();
    public void realmSet$timeActivityScan(long value);
    public long realmGet$timeBlockedScan();
    public void realmSet$timeBlockedScan(long value);
    public long realmGet$timeMessagesUpdated();
    public void realmSet$timeMessagesUpdated(long value);
}
