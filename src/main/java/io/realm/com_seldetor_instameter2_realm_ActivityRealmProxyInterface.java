package io.realm;

import com.seldetor.instameter2.realm.Friendship;

/**
 * Accessor contract for the activity model. Each pair maps one persisted field by exact name and
 * type.
 */
public interface com_seldetor_instameter2_realm_ActivityRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    /**
     * _account is a plain string id, not a link to an account object.
     */
    public String realmGet$_account();
    public void realmSet$_account(String value);
    public int realmGet$type();
    public void realmSet$type(int value);
    public double realmGet$date_created();
    public void realmSet$date_created(double value);
    /**
     * friendships is a to-many link of Friendship objects.
     */
    public RealmList<Friendship> realmGet$friendships();
    public void realmSet$friendships(RealmList<Friendship> value);
    public boolean realmGet$is_new();
    public void realmSet$is_new(boolean value);
}
