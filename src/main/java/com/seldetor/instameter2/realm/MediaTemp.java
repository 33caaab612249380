/*
 * Holds, as a Realm row keyed by the string pk, the same-named subset of Media's fields: code,
 * comment and like totals, creation time, two URLs and an account string, with no scan state.
 * Every field except pk has both a reader and a writer, and each accessor moves one value without
 * checks.
 */
package com.seldetor.instameter2.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class MediaTemp extends RealmObject {

    /**
     * pk has no setter, and Realm does not allow changing the primary key of a managed row, so it
     * must be set before the row is created.
     */
    @PrimaryKey
    public String pk;

    public String code;
    public int count_comments;
    public int count_likes;
    public double date_created;
    public String url;
    public String url_small;
    public String _account;

    public String realmGet$_account() {
        return _account;
    }

    public void realmSet$_account(String _account) {
        this._account = _account;
    }

    public String realmGet$code() {
        return code;
    }

    public void realmSet$code(String code) {
        this.code = code;
    }

    public int realmGet$count_comments() {
        return count_comments;
    }

    public void realmSet$count_comments(int count_comments) {
        this.count_comments = count_comments;
    }

    public int realmGet$count_likes() {
        return count_likes;
    }

    public void realmSet$count_likes(int count_likes) {
        this.count_likes = count_likes;
    }

    public double realmGet$date_created() {
        return date_created;
    }

    public void realmSet$date_created(double date_created) {
        this.date_created = date_created;
    }

    public String realmGet$pk() {
        return pk;
    }

    public String realmGet$url() {
        return url;
    }

    public void realmSet$url(String url) {
        this.url = url;
    }

    public String realmGet$url_small() {
        return url_small;
    }

    public void realmSet$url_small(String url_small) {
        this.url_small = url_small;
    }
}
