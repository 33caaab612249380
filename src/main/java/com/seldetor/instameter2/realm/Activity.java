/*
 * Realm model for one activity entry of an account: a typed, timestamped record holding a list of
 * Friendship links, keyed by id. Its is_new flag starts false in the constructor. Its accessors
 * follow the same realmGet$/realmSet$ pattern as the other models.
 */
package com.seldetor.instameter2.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_seldetor_instameter2_realm_ActivityRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Activity extends RealmObject implements com_seldetor_instameter2_realm_ActivityRealmProxyInterface {
  @PrimaryKey
  public String id;
  /**
   * The owning account id is kept as a plain string, matched with equalTo like the _account fields
   * queried in the client classes.
   */
  public String _account;
  public int type;
  public double date_created;
  /**
   * A list of links rather than copies, so one Friendship row can appear in several activities.
   */
  public RealmList<Friendship> friendships;
  public boolean is_new;

  public Activity() {
    super();
    // Context is injected before the default is set because a managed proxy's setter writes
    // through Realm.
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    realmSet$is_new(false);
  }

  @Override
  public String realmGet$id() {
    return id;
  }

  @Override
  public void realmSet$id(String id) {
    this.id = id;
  }

  @Override
  public String realmGet$_account() {
    return _account;
  }

  @Override
  public void realmSet$_account(String _account) {
    this._account = _account;
  }

  @Override
  public int realmGet$type() {
    return type;
  }

  @Override
  public void realmSet$type(int type) {
    this.type = type;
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
  public RealmList<Friendship> realmGet$friendships() {
    return friendships;
  }

  @Override
  public void realmSet$friendships(RealmList<Friendship> friendships) {
    this.friendships = friendships;
  }

  @Override
  public boolean realmGet$is_new() {
    return is_new;
  }

  @Override
  public void realmSet$is_new(boolean is_new) {
    this.is_new = is_new;
  }
}
