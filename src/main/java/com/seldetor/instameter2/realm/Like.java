/*
 * A Realm row keyed by string id that records a double creation time and links to one Media row,
 * which stays null until realmSet$media assigns it.
 */
package com.seldetor.instameter2.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Like extends RealmObject {

    @PrimaryKey
    public String id;

    public double date_created;
    public Media media;

    public void realmSet$date_created(double date_created) {
        this.date_created = date_created;
    }

    public void realmSet$media(Media media) {
        this.media = media;
    }

    public Media realmGet$media() {
        return media;
    }
}
