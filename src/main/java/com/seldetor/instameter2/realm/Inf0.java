/*
 * Holds one person's profile as a Realm model, with realmGet$ and realmSet$ methods reading and
 * writing the public fields of the same names. pk and profile_pic_url_large have no setter and
 * date_updated has no getter, so those are reached only through the fields themselves.
 */
package com.seldetor.instameter2.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A person's profile, keyed by the user pk alone, so one row is shared by the friendships of every
 * tracked account.
 */
public class Inf0 extends RealmObject {

    /**
     * This is the primary key: Realm allows one object per pk value, so a second profile with an
     * existing pk must be written as an update or the insert fails.
     */
    @PrimaryKey
    public String pk;

    public String username;
    public String full_name;
    public String profile_pic_url;
    public String profile_pic_url_large;
    public double date_created;
    public double date_updated;
    public boolean is_verified;

    public String realmGet$pk() {
        return pk;
    }

    public String realmGet$username() {
        return username;
    }

    public void realmSet$username(String username) {
        this.username = username;
    }

    public String realmGet$full_name() {
        return full_name;
    }

    public void realmSet$full_name(String full_name) {
        this.full_name = full_name;
    }

    public String realmGet$profile_pic_url() {
        return profile_pic_url;
    }

    public void realmSet$profile_pic_url(String profile_pic_url) {
        this.profile_pic_url = profile_pic_url;
    }

    public double realmGet$date_created() {
        return date_created;
    }

    public void realmSet$date_created(double date_created) {
        this.date_created = date_created;
    }

    public void realmSet$date_updated(double date_updated) {
        this.date_updated = date_updated;
    }

    public boolean realmGet$is_verified() {
        return is_verified;
    }

    public void realmSet$is_verified(boolean is_verified) {
        this.is_verified = is_verified;
    }
}
