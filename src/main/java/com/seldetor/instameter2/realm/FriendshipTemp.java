/*
 * A smaller Realm row, keyed by string id, holding only a creation timestamp, a linked Inf0, two
 * relationship flags and an account string; it shares these field names with Friendship but has no
 * link to it, and each accessor reads or writes one field without checks.
 */
package com.seldetor.instameter2.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class FriendshipTemp extends RealmObject {

    @PrimaryKey
    public String id;

    public double date_created;
    public Inf0 info;
    public boolean is_following;
    public boolean is_follower;
    public String _account;

    public String realmGet$id() {
        return id;
    }

    public void realmSet$date_created(double date_created) {
        this.date_created = date_created;
    }

    public Inf0 realmGet$info() {
        return info;
    }

    public void realmSet$info(Inf0 info) {
        this.info = info;
    }

    public void realmSet$is_following(boolean is_following) {
        this.is_following = is_following;
    }

    public void realmSet$is_follower(boolean is_follower) {
        this.is_follower = is_follower;
    }

    public void realmSet$_account(String _account) {
        this._account = _account;
    }
}
