package com.seldetor.instameter2.realm;

import io.realm.RealmObject;

public class Relationship extends RealmObject{
    public String id;
    public String accountId;
    public String username;
    public String picture;
    public boolean following;
    public boolean follower;
    public boolean requested;
    public boolean blocker;
    public boolean unfollower;
    public boolean newFollower;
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
     * Every time field is 0 until it is assigned, so an unset time cannot be told apart from a
     * stored zero.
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
     * Starts at 0 and is independent of countMessages, so nothing here keeps it at or below that
     * count.
     */
    public int countMessagesUnread;
    public long timeMessagesUpdated;
    
    
   
}
