/*
 * Persists, through Realm, one relationship record keyed by a string id: a linked Inf0 row, a set
 * of double timestamps, state flags, a parallel set of is_new_ flags, counters, and lists of
 * Comment and Like rows. The class only stores fields; each realmGet$ or realmSet$ accessor reads
 * or writes one field and never validates or derives anything. Because it extends RealmObject,
 * Realm's generated proxy can override these accessors so that a managed instance reads and writes
 * the database, while an unmanaged instance only touches its own field. Search links to this type
 * through its friendship field.
 */
package com.seldetor.instameter2.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Friendship extends RealmObject {

    /**
     * Realm keeps one row per id value, so saving a second Friendship with an existing id either
     * fails or replaces the stored row, depending on which Realm insert call is used.
     */
    @PrimaryKey
    public String id;

    /**
     * Link to an Inf0 row; it stays null until realmSet$info assigns it.
     */
    public Inf0 info;

    /**
     * Every timestamp is a double defaulting to 0.0, so a zero cannot be told apart from a value
     * never set, and no setter here updates a date when the matching flag changes.
     */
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
     * State flags default to false and are written independently, so setting one never clears
     * another.
     */
    public boolean is_following;
    public boolean is_pending;
    public boolean is_unfollowed;
    /**
     * Changes only through its own setter; nothing here copies is_following into it.
     */
    public boolean is_following_previous;
    public boolean is_lost_following;
    public boolean is_blocker;
    public boolean is_deactivated;
    /**
     * A plain string set only through realmSet$_account; the other models here carry a field of
     * the same name.
     */
    public String _account;
    /**
     * The comments and likes lists start null on a fresh instance, and the counters beside them
     * are separate ints that no method here derives from the list sizes, so the two can differ.
     */
    public RealmList<Comment> comments;
    public int comments_count;
    /**
     * Has a reader but no writer among these accessors, so it changes only by direct field access
     * or by loading a managed row.
     */
    public int count_followers;
    public int likes_comments_count;
    public int likes_count;
    public RealmList<Like> likes;
    public boolean is_requested;
    public boolean is_follower;
    public boolean is_unfollower;
    public boolean is_lost;
    /**
     * The is_new_ flags default to false and no method here clears them, so whoever sets one must
     * also reset it.
     */
    public boolean is_new_following;
    public boolean is_new_follower;
    public boolean is_new_unfollower;
    public boolean is_new_unfollowed;
    public boolean is_new_blocker;
    public boolean is_new_pending;

    public Inf0 realmGet$info() {
        return info;
    }

    public void realmSet$info(Inf0 info) {
        this.info = info;
    }

    public void realmSet$date_created(double date_created) {
        this.date_created = date_created;
    }

    public void realmSet$date_updated(double date_updated) {
        this.date_updated = date_updated;
    }

    public void realmSet$date_unfollowed(double date_unfollowed) {
        this.date_unfollowed = date_unfollowed;
    }

    public void realmSet$date_blocker_scan(double date_blocker_scan) {
        this.date_blocker_scan = date_blocker_scan;
    }

    /**
     * date_blocker is the only timestamp with a reader here; the others can only be written
     * through these accessors.
     */
    public double realmGet$date_blocker() {
        return date_blocker;
    }

    public void realmSet$date_blocker(double date_blocker) {
        this.date_blocker = date_blocker;
    }

    public void realmSet$date_follower(double date_follower) {
        this.date_follower = date_follower;
    }

    public void realmSet$date_unfollower(double date_unfollower) {
        this.date_unfollower = date_unfollower;
    }

    public void realmSet$date_following(double date_following) {
        this.date_following = date_following;
    }

    public void realmSet$date_pending(double date_pending) {
        this.date_pending = date_pending;
    }

    public boolean realmGet$is_following() {
        return is_following;
    }

    public void realmSet$is_following(boolean is_following) {
        this.is_following = is_following;
    }

    public boolean realmGet$is_pending() {
        return is_pending;
    }

    public void realmSet$is_pending(boolean is_pending) {
        this.is_pending = is_pending;
    }

    public boolean realmGet$is_unfollowed() {
        return is_unfollowed;
    }

    public void realmSet$is_unfollowed(boolean is_unfollowed) {
        this.is_unfollowed = is_unfollowed;
    }

    public boolean realmGet$is_following_previous() {
        return is_following_previous;
    }

    public void realmSet$is_following_previous(boolean is_following_previous) {
        this.is_following_previous = is_following_previous;
    }

    public void realmSet$is_lost_following(boolean is_lost_following) {
        this.is_lost_following = is_lost_following;
    }

    public boolean realmGet$is_blocker() {
        return is_blocker;
    }

    public void realmSet$is_blocker(boolean is_blocker) {
        this.is_blocker = is_blocker;
    }

    public boolean realmGet$is_deactivated() {
        return is_deactivated;
    }

    public void realmSet$is_deactivated(boolean is_deactivated) {
        this.is_deactivated = is_deactivated;
    }

    public void realmSet$_account(String _account) {
        this._account = _account;
    }

    /**
     * Returns the list object itself, so adding to it on a managed instance must happen inside a
     * Realm write transaction.
     */
    public RealmList<Comment> realmGet$comments() {
        return comments;
    }

    public int realmGet$comments_count() {
        return comments_count;
    }

    public void realmSet$comments_count(int comments_count) {
        this.comments_count = comments_count;
    }

    public int realmGet$count_followers() {
        return count_followers;
    }

    public void realmSet$likes_comments_count(int likes_comments_count) {
        this.likes_comments_count = likes_comments_count;
    }

    public int realmGet$likes_count() {
        return likes_count;
    }

    public void realmSet$likes_count(int likes_count) {
        this.likes_count = likes_count;
    }

    public RealmList<Like> realmGet$likes() {
        return likes;
    }

    public boolean realmGet$is_requested() {
        return is_requested;
    }

    public void realmSet$is_requested(boolean is_requested) {
        this.is_requested = is_requested;
    }

    public boolean realmGet$is_follower() {
        return is_follower;
    }

    public void realmSet$is_follower(boolean is_follower) {
        this.is_follower = is_follower;
    }

    public boolean realmGet$is_unfollower() {
        return is_unfollower;
    }

    public void realmSet$is_unfollower(boolean is_unfollower) {
        this.is_unfollower = is_unfollower;
    }

    /**
     * is_lost, is_lost_following and is_new_following have setters but no getters among these
     * accessors.
     */
    public void realmSet$is_lost(boolean is_lost) {
        this.is_lost = is_lost;
    }

    public void realmSet$is_new_following(boolean is_new_following) {
        this.is_new_following = is_new_following;
    }

    public boolean realmGet$is_new_follower() {
        return is_new_follower;
    }

    public void realmSet$is_new_follower(boolean is_new_follower) {
        this.is_new_follower = is_new_follower;
    }

    public boolean realmGet$is_new_unfollower() {
        return is_new_unfollower;
    }

    public void realmSet$is_new_unfollower(boolean is_new_unfollower) {
        this.is_new_unfollower = is_new_unfollower;
    }

    public boolean realmGet$is_new_unfollowed() {
        return is_new_unfollowed;
    }

    public void realmSet$is_new_unfollowed(boolean is_new_unfollowed) {
        this.is_new_unfollowed = is_new_unfollowed;
    }

    public boolean realmGet$is_new_blocker() {
        return is_new_blocker;
    }

    public void realmSet$is_new_blocker(boolean is_new_blocker) {
        this.is_new_blocker = is_new_blocker;
    }

    public boolean realmGet$is_new_pending() {
        return is_new_pending;
    }

    public void realmSet$is_new_pending(boolean is_new_pending) {
        this.is_new_pending = is_new_pending;
    }
}
