/*
 * Declares reader and writer pairs for one stored purchase record tied to an account by accountId,
 * with a long time and a primitive redeemed flag that is true or false.
 */
package io.realm;

public interface PurchaseRealmProxyInterface {
    public String realmGet$accountId();
    public void realmSet$accountId(String value);
    public String realmGet$type();
    public void realmSet$type(String value);
    public String realmGet$transaction();
    public void realmSet$transaction(String value);
    public String realmGet$payload();
    public void realmSet$payload(String value);
    public long realmGet$time();
    public void realmSet$time(long value);
    public boolean realmGet$redeemed();
    public void realmSet$redeemed(boolean value);
}
