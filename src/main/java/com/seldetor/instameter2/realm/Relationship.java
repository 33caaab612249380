/*
 * Realm model for one account's relationship with another user. It holds identity strings, six
 * follow and block flags, media and follower counts, an activity score, time stamps and message
 * counters. Each of its 33 fields has exactly one realmGet$ and one realmSet$ accessor that read
 * or write that field directly. A new object starts with null strings, false flags and 0 in every
 * number.
 */
package com.seldetor.instameter2.realm;

import io.realm.RealmObject;
import io.realm.RelationshipRealmProxyInterface;

public class Relationship extends RealmObject implements RelationshipRealmProxyInterface{
    public String id;
    public String accountId;
    public String username;
    public String picture;
    /**
     * The six flags are independent booleans, and no code here keeps them consistent. For example,
     * follower and unfollower can both be true.
     */
    public boolean following;
    public boolean follower;
    public boolean requested;
    public boolean blocker;
    public boolean unfollower;
    public boolean newFollower;
    /**
     * All counts are int and start at 0. The setters store any int, including negatives, without
     * clamping.
     */
    public int countFollows;
    public int countFollowedBy;
    public int countMedia;
    public int countMediaCommented;
    public int countMediaLiked;
    public int countMediaAccountLiked;
    public int countMediaNewLiked;
    public int countMediaNewCommented;
    public int countMediaAccountNewLiked;
    // activity score
    public float activityScore;
    // times
    public long timeCreated;
    /**
     * Together with timeCreated above, the ten time fields are longs that start at 0. Nothing in
     * this class sets them, so 0 is what any time reads until a caller stores a value.
     */
    public long timeUpdated;
    public long timeFollow;
    public long timeUnfollow;
    public long timeAccountFollow;
    public long timeAccountUnfollow;
    public long timeJoined;
    public long timeBlocked;
    public long timeActivityScan;
    public long timeBlockedScan;
    // message stuff
    public int countMessages;
    /**
     * The unread count and the total are stored separately. No code here keeps countMessagesUnread
     * at or below countMessages.
     */
    public int countMessagesUnread;
    public long timeMessagesUpdated;
    
    
   
    /**
     * Each getter returns its field as stored, and each setter assigns its argument directly with
     * no null check or validation. Every pair below follows this same pattern, so a null username
     * or picture passed in is stored as null.
     */
    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public String realmGet$accountId() {
        return accountId;
    }

    @Override
    public void realmSet$accountId(String accountId) {
        this.accountId = accountId;
    }

    @Override
    public String realmGet$username() {
        return username;
    }

    @Override
    public void realmSet$username(String username) {
        this.username = username;
    }

    @Override
    public String realmGet$picture() {
        return picture;
    }

    @Override
    public void realmSet$picture(String picture) {
        this.picture = picture;
    }

    /**
     * The boolean accessors are listed in a different order from the fields (follower before
     * following). Only matching names and types matter to the overridden methods, not their order.
     */
    @Override
    public boolean realmGet$follower() {
        return follower;
    }

    @Override
    public void realmSet$follower(boolean follower) {
        this.follower = follower;
    }

    @Override
    public boolean realmGet$following() {
        return following;
    }

    @Override
    public void realmSet$following(boolean following) {
        this.following = following;
    }

    @Override
    public boolean realmGet$requested() {
        return requested;
    }

    @Override
    public void realmSet$requested(boolean requested) {
        this.requested = requested;
    }

    @Override
    public boolean realmGet$newFollower() {
        return newFollower;
    }

    @Override
    public void realmSet$newFollower(boolean newFollower) {
        this.newFollower = newFollower;
    }

    @Override
    public boolean realmGet$unfollower() {
        return unfollower;
    }

    @Override
    public void realmSet$unfollower(boolean unfollower) {
        this.unfollower = unfollower;
    }

    @Override
    public boolean realmGet$blocker() {
        return blocker;
    }

    @Override
    public void realmSet$blocker(boolean blocker) {
        this.blocker = blocker;
    }

    /**
     * activityScore is the only float. Because the setter assigns without checking, it stores NaN
     * and infinities as readily as finite scores.
     */
    @Override
    public float realmGet$activityScore() {
        return activityScore;
    }

    @Override
    public void realmSet$activityScore(float activityScore) {
        this.activityScore = activityScore;
    }

    /**
     * Count accessors take and return int, matching the fields exactly. Changing either side to
     * long would no longer match the overridden signature.
     */
    @Override
    public int realmGet$countMedia() {
        return countMedia;
    }

    @Override
    public void realmSet$countMedia(int countMedia) {
        this.countMedia = countMedia;
    }

    @Override
    public int realmGet$countFollows() {
        return countFollows;
    }

    @Override
    public void realmSet$countFollows(int countFollows) {
        this.countFollows = countFollows;
    }

    @Override
    public int realmGet$countFollowedBy() {
        return countFollowedBy;
    }

    @Override
    public void realmSet$countFollowedBy(int countFollowedBy) {
        this.countFollowedBy = countFollowedBy;
    }

    @Override
    public int realmGet$countMediaLiked() {
        return countMediaLiked;
    }

    @Override
    public void realmSet$countMediaLiked(int countMediaLiked) {
        this.countMediaLiked = countMediaLiked;
    }

    @Override
    public int realmGet$countMediaCommented() {
        return countMediaCommented;
    }

    @Override
    public void realmSet$countMediaCommented(int countMediaCommented) {
        this.countMediaCommented = countMediaCommented;
    }

    @Override
    public int realmGet$countMediaAccountLiked() {
        return countMediaAccountLiked;
    }

    @Override
    public void realmSet$countMediaAccountLiked(int countMediaAccountLiked) {
        this.countMediaAccountLiked = countMediaAccountLiked;
    }

    @Override
    public int realmGet$countMediaNewLiked() {
        return countMediaNewLiked;
    }

    @Override
    public void realmSet$countMediaNewLiked(int countMediaNewLiked) {
        this.countMediaNewLiked = countMediaNewLiked;
    }

    @Override
    public int realmGet$countMediaNewCommented() {
        return countMediaNewCommented;
    }

    @Override
    public void realmSet$countMediaNewCommented(int countMediaNewCommented) {
        this.countMediaNewCommented = countMediaNewCommented;
    }

    @Override
    public int realmGet$countMediaAccountNewLiked() {
        return countMediaAccountNewLiked;
    }

    @Override
    public void realmSet$countMediaAccountNewLiked(int countMediaAccountNewLiked) {
        this.countMediaAccountNewLiked = countMediaAccountNewLiked;
    }

    /**
     * The message counters follow the same plain int pattern. Incrementing one means reading it
     * with the getter and writing the new value back with the setter.
     */
    @Override
    public int realmGet$countMessages() {
        return countMessages;
    }

    @Override
    public void realmSet$countMessages(int countMessages) {
        this.countMessages = countMessages;
    }

    @Override
    public int realmGet$countMessagesUnread() {
        return countMessagesUnread;
    }

    @Override
    public void realmSet$countMessagesUnread(int countMessagesUnread) {
        this.countMessagesUnread = countMessagesUnread;
    }

    /**
     * Time accessors use long throughout. An int argument widens automatically, but reading a time
     * into an int needs an explicit cast that can truncate.
     */
    @Override
    public long realmGet$timeCreated() {
        return timeCreated;
    }

    @Override
    public void realmSet$timeCreated(long timeCreated) {
        this.timeCreated = timeCreated;
    }

    @Override
    public long realmGet$timeUpdated() {
        return timeUpdated;
    }

    @Override
    public void realmSet$timeUpdated(long timeUpdated) {
        this.timeUpdated = timeUpdated;
    }

    @Override
    public long realmGet$timeBlocked() {
        return timeBlocked;
    }

    @Override
    public void realmSet$timeBlocked(long timeBlocked) {
        this.timeBlocked = timeBlocked;
    }

    @Override
    public long realmGet$timeJoined() {
        return timeJoined;
    }

    @Override
    public void realmSet$timeJoined(long timeJoined) {
        this.timeJoined = timeJoined;
    }

    @Override
    public long realmGet$timeFollow() {
        return timeFollow;
    }

    @Override
    public void realmSet$timeFollow(long timeFollow) {
        this.timeFollow = timeFollow;
    }

    @Override
    public long realmGet$timeUnfollow() {
        return timeUnfollow;
    }

    @Override
    public void realmSet$timeUnfollow(long timeUnfollow) {
        this.timeUnfollow = timeUnfollow;
    }

    @Override
    public long realmGet$timeAccountFollow() {
        return timeAccountFollow;
    }

    @Override
    public void realmSet$timeAccountFollow(long timeAccountFollow) {
        this.timeAccountFollow = timeAccountFollow;
    }

    @Override
    public long realmGet$timeAccountUnfollow() {
        return timeAccountUnfollow;
    }

    @Override
    public void realmSet$timeAccountUnfollow(long timeAccountUnfollow) {
        this.timeAccountUnfollow = timeAccountUnfollow;
    }

    @Override
    public long realmGet$timeActivityScan() {
        return timeActivityScan;
    }

    @Override
    public void realmSet$timeActivityScan(long timeActivityScan) {
        this.timeActivityScan = timeActivityScan;
    }

    @Override
    public long realmGet$timeBlockedScan() {
        return timeBlockedScan;
    }

    @Override
    public void realmSet$timeBlockedScan(long timeBlockedScan) {
        this.timeBlockedScan = timeBlockedScan;
    }

    /**
     * timeMessagesUpdated is the last of the 33 pairs. A field added to this class needs its own
     * matching pair in the same form.
     */
    @Override
    public long realmGet$timeMessagesUpdated() {
        return timeMessagesUpdated;
    }

    @Override
    public void realmSet$timeMessagesUpdated(long timeMessagesUpdated) {
        this.timeMessagesUpdated = timeMessagesUpdated;
    }
}
