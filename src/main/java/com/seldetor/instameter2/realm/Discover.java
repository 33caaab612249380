/*
 * Realm model for a discover entry keyed by the account id it describes. It holds timestamps,
 * display fields, follower counts, a message and a premium flag. The constructor sets every field
 * except the key to zero, an empty string or false, so an unmanaged instance carries no null
 * strings before it is filled.
 */
package com.seldetor.instameter2.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_seldetor_instameter2_realm_DiscoverRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

@SuppressWarnings("all")
public class Discover extends RealmObject implements com_seldetor_instameter2_realm_DiscoverRealmProxyInterface {
  /**
   * Being the primary key, accountId allows at most one Discover row per account id.
   */
  @PrimaryKey
  public String accountId;
  /**
   * The four time fields are longs that default to 0L until set.
   */
  public long timeCreated;
  public long timeUpdated;
  public long timeExpires;
  public long timeSelected;
  public String accountUsername;
  public String accountPicture;
  public String message;
  public int countFollowedBy;
  public int countFollows;
  public boolean premium;

  public Discover() {
    super();
    // Context is injected before the defaults because on a managed proxy the setters below write
    // through Realm.
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    realmSet$timeCreated(0L);
    realmSet$timeUpdated(0L);
    realmSet$timeExpires(0L);
    realmSet$timeSelected(0L);
    realmSet$accountUsername("");
    realmSet$accountPicture("");
    realmSet$message("");
    realmSet$countFollowedBy(0);
    realmSet$countFollows(0);
    realmSet$premium(false);
  }

  @Override
  public String realmGet$accountId() {
    return accountId;
  }

  @Override
  public void realmSet$accountId(String accountId) {
    this.accountId = accountId;
  }

  @Override
  public long realmGet$timeCreated() {
    return timeCreated;
  }

  @Override
  public void realmSet$timeCreated(long timeCreated) {
    this.timeCreated = timeCreated;
  }

  @Override
  public long realmGet$timeUpdated() {
    return timeUpdated;
  }

  @Override
  public void realmSet$timeUpdated(long timeUpdated) {
    this.timeUpdated = timeUpdated;
  }

  @Override
  public long realmGet$timeExpires() {
    return timeExpires;
  }

  @Override
  public void realmSet$timeExpires(long timeExpires) {
    this.timeExpires = timeExpires;
  }

  @Override
  public long realmGet$timeSelected() {
    return timeSelected;
  }

  @Override
  public void realmSet$timeSelected(long timeSelected) {
    this.timeSelected = timeSelected;
  }

  @Override
  public String realmGet$accountUsername() {
    return accountUsername;
  }

  @Override
  public void realmSet$accountUsername(String accountUsername) {
    this.accountUsername = accountUsername;
  }

  @Override
  public String realmGet$accountPicture() {
    return accountPicture;
  }

  @Override
  public void realmSet$accountPicture(String accountPicture) {
    this.accountPicture = accountPicture;
  }

  @Override
  public String realmGet$message() {
    return message;
  }

  @Override
  public void realmSet$message(String message) {
    this.message = message;
  }

  @Override
  public int realmGet$countFollowedBy() {
    return countFollowedBy;
  }

  @Override
  public void realmSet$countFollowedBy(int countFollowedBy) {
    this.countFollowedBy = countFollowedBy;
  }

  @Override
  public int realmGet$countFollows() {
    return countFollows;
  }

  @Override
  public void realmSet$countFollows(int countFollows) {
    this.countFollows = countFollows;
  }

  @Override
  public boolean realmGet$premium() {
    return premium;
  }

  @Override
  public void realmSet$premium(boolean premium) {
    this.premium = premium;
  }
}
