/*
 * A Realm row keyed by string id that links to one Friendship, with a creation time and an account
 * string; only the link has an accessor.
 */
package com.seldetor.instameter2.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Search extends RealmObject {

    @PrimaryKey
    public String id;
    public Friendship friendship;
    public double date_created;
    public String _account;

    public Friendship realmGet$friendship() {
        return friendship;
    }
}
