package com.seldetor.instameter2.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One row per id, since Realm keeps primary keys unique. Inserting an existing id fails unless the
 * write uses copyToRealmOrUpdate.
 */
public class Friendship extends RealmObject {

    @PrimaryKey
    public String id;

    public Inf0 info;

    public double date_created;
    public double date_updated;
    public double date_unfollowed;
    public double date_blocker_scan;
    public double date_blocker;
    public double date_follower;
    public double date_unfollower;
    public double date_following;
    public double date_pending;
    /**
     * The is_* flags and date_* fields are stored separately, so code that sets a flag must set
     * its matching date itself.
     */
    public boolean is_following;
    public boolean is_pending;
    public boolean is_unfollowed;
    public boolean is_following_previous;
    public boolean is_lost_following;
    public boolean is_blocker;
    public boolean is_deactivated;
    public String _account;
    /**
     * The stored counters sit beside the lists and are not derived from them.
     */
    public RealmList<Comment> comments;
    public int comments_count;
    public int count_followers;
    public int likes_comments_count;
    public int likes_count;
    public RealmList<Like> likes;
    public boolean is_requested;
    public boolean is_follower;
    public boolean is_unfollower;
    public boolean is_lost;
    public boolean is_new_following;
    public boolean is_new_follower;
    public boolean is_new_unfollower;
    public boolean is_new_unfollowed;
    public boolean is_new_blocker;
    public boolean is_new_pending;


}
