/*
 * Declares the reader and writer pairs for one stored media record, which refers to its account
 * through the accountId string. Realm's proxy implements the pairs so that every access goes
 * through the managed object.
 */
package io.realm;

public interface MediaRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$accountId();
    public void realmSet$accountId(String value);
    public String realmGet$shortcode();
    public void realmSet$shortcode(String value);
    public String realmGet$url();
    public void realmSet$url(String value);
    /**
     * Each like or comment total has a matching "New" int field of its own, so the interface does
     * not derive one from the other.
     */
    public int realmGet$countLikes();
    public void realmSet$countLikes(int value);
    public int realmGet$countComments();
    public void realmSet$countComments(int value);
    public int realmGet$countLikesNew();
    public void realmSet$countLikesNew(int value);
    public int realmGet$countCommentsNew();
    public void realmSet$countCommentsNew(int value);
    public long realmGet$timeCreated();
    public void realmSet$timeCreated(long value);
    public long realmGet$timeUpdated();
    public void realmSet$timeUpdated(long value);
    public long realmGet$timeScannedLikers();
    public void realmSet$timeScannedLikers(long value);
    public long realmGet$timeScannedCommenters();
    public void realmSet$timeScannedCommenters(long value);
}
