package com.seldetor.instameter2.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Has the same id key as Friendship, but is a separate table, so rows here never update Friendship
 * by themselves.
 */
public class FriendshipTemp extends RealmObject {

    @PrimaryKey
    public String id;

    public double date_created;
    public Inf0 info;
    public boolean is_following;
    public boolean is_follower;
    public String _account;

}
