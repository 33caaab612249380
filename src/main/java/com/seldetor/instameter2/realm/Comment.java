/*
 * Realm model for a comment, keyed by id, that links to the Media it belongs to and records its
 * creation time as a double.
 */
package com.seldetor.instameter2.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_seldetor_instameter2_realm_CommentRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Comment extends RealmObject implements com_seldetor_instameter2_realm_CommentRealmProxyInterface {
  @PrimaryKey
  public String id;
  /**
   * A link rather than an embedded copy; on a managed object, reading it follows to the Media row.
   */
  public Media media;
  public double date_created;

  public Comment() {
    super();
    // Only the proxy context is set up here; no field defaults are assigned.
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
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
  public Media realmGet$media() {
    return media;
  }

  @Override
  public void realmSet$media(Media media) {
    this.media = media;
  }

  @Override
  public double realmGet$date_created() {
    return date_created;
  }

  @Override
  public void realmSet$date_created(double date_created) {
    this.date_created = date_created;
  }
}
