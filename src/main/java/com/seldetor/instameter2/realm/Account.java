/*
 * Realm model for a signed-in user account: profile fields and counts, session strings, a link to
 * its Settings, scan progress flags and activity figures. The constructor fills defaults for new
 * objects, and fields are reached through realmGet$/realmSet$ accessors. For managed objects,
 * Realm's generated proxy overrides those accessors, so clients such as SettingsClient and
 * PurchaseClient read values through them rather than through the public fields.
 */
package com.seldetor.instameter2.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_seldetor_instameter2_realm_AccountRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

@SuppressWarnings("all")
public class Account extends RealmObject implements com_seldetor_instameter2_realm_AccountRealmProxyInterface {
  /**
   * pk is the primary key, so upserting an object with an existing pk updates that row.
   */
  @PrimaryKey
  public String pk;
  public String username;
  public String full_name;
  public int count_following;
  public int count_followers;
  public int count_posts;
  public String profile_pic_url;
  public boolean is_verified;
  public boolean is_logged;
  /**
   * cookie and token start as empty strings. PurchaseClient.getPurchases strips dots from token
   * and hashes it to match purchase payloads.
   */
  public String cookie;
  public String token;
  public double date_created;
  public double date_updated;
  /**
   * Link to the account's Settings row; SettingsClient.get dereferences it for every account.
   */
  public Settings settings;
  public String tokenGIS;
  public String tokenInstagram;
  public String tokenPush;
  public boolean firstScanRequired;
  public boolean firstScanEngagementRequired;
  public long timeNotification;
  public long timeDiscover;
  public float activityScore;
  public float activityPosts;
  public float activityLikes;
  public float activityComments;
  public float activityFollowers;

  // scan logic
  public boolean has_checked_likers;
  public boolean has_checked_commenters;
  public boolean has_checked_ghosts;
  public boolean has_checked_admirers;
  public boolean has_completed_scan;
  public boolean has_checked_blockers;

  /**
   * The proxy context is injected before the defaults because on a managed proxy the realmSet$
   * calls below write through Realm and need that context. On a plain object they just assign the
   * fields.
   */
  public Account() {
    super();
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    // A new account starts logged out and unverified, with empty cookie, token and full name.
    realmSet$is_logged(false);
    realmSet$is_verified(false);
    realmSet$cookie("");
    realmSet$token("");
    realmSet$full_name("");

    // All six scan flags start false for a new account.
    realmSet$has_checked_likers(false);
    realmSet$has_checked_commenters(false);
    realmSet$has_checked_ghosts(false);
    realmSet$has_checked_admirers(false);
    realmSet$has_completed_scan(false);
    realmSet$has_checked_blockers(false);
  }

  /**
   * On a managed object the generated proxy replaces these bodies with database reads and writes;
   * the plain field access applies only to unmanaged objects.
   */
  @Override
  public String realmGet$pk() {
    return pk;
  }

  @Override
  public void realmSet$pk(String pk) {
    this.pk = pk;
  }

  @Override
  public String realmGet$username() {
    return username;
  }

  @Override
  public void realmSet$username(String username) {
    this.username = username;
  }

  @Override
  public String realmGet$cookie() {
    return cookie;
  }

  @Override
  public void realmSet$cookie(String cookie) {
    this.cookie = cookie;
  }

  /**
   * Read by PurchaseClient.getPurchases for every account, so it should hold a string rather than
   * null there.
   */
  @Override
  public String realmGet$token() {
    return token;
  }

  @Override
  public void realmSet$token(String token) {
    this.token = token;
  }

  @Override
  public int realmGet$count_following() {
    return count_following;
  }

  @Override
  public void realmSet$count_following(int count_following) {
    this.count_following = count_following;
  }

  @Override
  public int realmGet$count_followers() {
    return count_followers;
  }

  @Override
  public void realmSet$count_followers(int count_followers) {
    this.count_followers = count_followers;
  }

  @Override
  public int realmGet$count_posts() {
    return count_posts;
  }

  @Override
  public void realmSet$count_posts(int count_posts) {
    this.count_posts = count_posts;
  }

  @Override
  public boolean realmGet$is_verified() {
    return is_verified;
  }

  @Override
  public void realmSet$is_verified(boolean is_verified) {
    this.is_verified = is_verified;
  }

  @Override
  public boolean realmGet$is_logged() {
    return is_logged;
  }

  @Override
  public void realmSet$is_logged(boolean is_logged) {
    this.is_logged = is_logged;
  }

  @Override
  public String realmGet$full_name() {
    return full_name;
  }

  @Override
  public void realmSet$full_name(String full_name) {
    this.full_name = full_name;
  }

  @Override
  public String realmGet$profile_pic_url() {
    return profile_pic_url;
  }

  @Override
  public void realmSet$profile_pic_url(String profile_pic_url) {
    this.profile_pic_url = profile_pic_url;
  }

  @Override
  public boolean realmGet$has_checked_likers() {
    return has_checked_likers;
  }

  @Override
  public void realmSet$has_checked_likers(boolean has_checked_likers) {
    this.has_checked_likers = has_checked_likers;
  }

  @Override
  public boolean realmGet$has_checked_commenters() {
    return has_checked_commenters;
  }

  @Override
  public void realmSet$has_checked_commenters(boolean has_checked_commenters) {
    this.has_checked_commenters = has_checked_commenters;
  }

  @Override
  public boolean realmGet$has_checked_ghosts() {
    return has_checked_ghosts;
  }

  @Override
  public void realmSet$has_checked_ghosts(boolean has_checked_ghosts) {
    this.has_checked_ghosts = has_checked_ghosts;
  }

  @Override
  public boolean realmGet$has_checked_admirers() {
    return has_checked_admirers;
  }

  @Override
  public void realmSet$has_checked_admirers(boolean has_checked_admirers) {
    this.has_checked_admirers = has_checked_admirers;
  }

  @Override
  public boolean realmGet$has_completed_scan() {
    return has_completed_scan;
  }

  @Override
  public void realmSet$has_completed_scan(boolean has_completed_scan) {
    this.has_completed_scan = has_completed_scan;
  }

  @Override
  public double realmGet$date_created() {
    return date_created;
  }

  @Override
  public void realmSet$date_created(double date_created) {
    this.date_created = date_created;
  }

  @Override
  public boolean realmGet$has_checked_blockers() {
    return has_checked_blockers;
  }

  /**
   * SettingsClient reads is_push_enabled from the object returned here.
   */
  @Override
  public Settings realmGet$settings() {
    return settings;
  }

  @Override
  public void realmSet$settings(Settings settings) {
    this.settings = settings;
  }

  @Override
  public double realmGet$date_updated() {
    return date_updated;
  }

  @Override
  public void realmSet$date_updated(double date_updated) {
    this.date_updated = date_updated;
  }

  @Override
  public void realmSet$has_checked_blockers(boolean has_checked_blockers) {
    this.has_checked_blockers = has_checked_blockers;
  }

  @Override
  public String realmGet$tokenGIS() {
    return tokenGIS;
  }

  @Override
  public void realmSet$tokenGIS(String tokenGIS) {
    this.tokenGIS = tokenGIS;
  }

  @Override
  public String realmGet$tokenInstagram() {
    return tokenInstagram;
  }

  @Override
  public boolean realmGet$firstScanRequired() {
    return firstScanRequired;
  }

  @Override
  public boolean realmGet$firstScanEngagementRequired() {
    return firstScanEngagementRequired;
  }

  @Override
  public void realmSet$firstScanEngagementRequired(boolean firstScanEngagementRequired) {
    this.firstScanEngagementRequired = firstScanEngagementRequired;
  }

  @Override
  public float realmGet$activityScore() {
    return activityScore;
  }

  @Override
  public void realmSet$activityScore(float activityScore) {
    this.activityScore = activityScore;
  }
}
