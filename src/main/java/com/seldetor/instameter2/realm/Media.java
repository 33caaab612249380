/*
 * Stores, as a Realm row keyed by the string pk, one media item: a code, two URLs, comment and
 * like totals, timestamps, scan flags and scan bookkeeping. Each accessor moves one value in or
 * out with no checks or derived values. Like links here through its media field, and MediaTemp
 * holds a subset of the same fields.
 */
package com.seldetor.instameter2.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Media extends RealmObject {

    @PrimaryKey
    public String pk;

    public String code;
    /**
     * Totals are stored as given; countLikesNew and countCommentsNew below are separate ints with
     * no accessor here, so nothing in this class relates them to these totals.
     */
    public int count_comments;
    public int count_likes;
    public double date_created;
    public double date_updated;
    public String url;
    public String url_small;
    /**
     * Both flags default to false and change only through their setters, independently of the scan
     * times below.
     */
    public boolean is_comments_scanned;
    public boolean is_likes_scanned;
    public String _account;
    /**
     * These scan times are longs while the other timestamps are doubles, so assigning a double
     * timestamp here needs an explicit cast that drops any fraction; both default to 0 and have
     * setters only.
     */
    public long timeScannedLikers;
    public long timeScannedCommenters;
    public int countLikesNew;
    public int countCommentsNew;

    public String realmGet$pk() {
        return pk;
    }

    public boolean realmGet$is_comments_scanned() {
        return is_comments_scanned;
    }

    public void realmSet$is_comments_scanned(boolean is_comments_scanned) {
        this.is_comments_scanned = is_comments_scanned;
    }

    public boolean realmGet$is_likes_scanned() {
        return is_likes_scanned;
    }

    public void realmSet$is_likes_scanned(boolean is_likes_scanned) {
        this.is_likes_scanned = is_likes_scanned;
    }

    public String realmGet$code() {
        return code;
    }

    public int realmGet$count_comments() {
        return count_comments;
    }

    public int realmGet$count_likes() {
        return count_likes;
    }

    public double realmGet$date_created() {
        return date_created;
    }

    public void realmSet$date_updated(double date_updated) {
        this.date_updated = date_updated;
    }

    public String realmGet$url() {
        return url;
    }

    public String realmGet$url_small() {
        return url_small;
    }

    public void realmSet$_account(String _account) {
        this._account = _account;
    }

    public void realmSet$code(String code) {
        this.code = code;
    }

    public void realmSet$count_comments(int count_comments) {
        this.count_comments = count_comments;
    }

    public void realmSet$count_likes(int count_likes) {
        this.count_likes = count_likes;
    }

    public void realmSet$date_created(double date_created) {
        this.date_created = date_created;
    }

    public void realmSet$url(String url) {
        this.url = url;
    }

    public void realmSet$url_small(String url_small) {
        this.url_small = url_small;
    }

    public void realmSet$timeScannedLikers(long timeScannedLikers) {
        this.timeScannedLikers = timeScannedLikers;
    }

    public void realmSet$timeScannedCommenters(long timeScannedCommenters) {
        this.timeScannedCommenters = timeScannedCommenters;
    }
}
