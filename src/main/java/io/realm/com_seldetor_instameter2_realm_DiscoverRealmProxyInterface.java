/*
 * Declares reader and writer pairs for one stored discover entry. The entry holds an account's id,
 * picture and username, a premium flag, a message, follow counts and four long times. Realm's
 * proxy implements the pairs over the managed object.
 */
package io.realm;

public interface com_seldetor_instameter2_realm_DiscoverRealmProxyInterface {
    public String realmGet$accountId();
    public void realmSet$accountId(String value);
    public String realmGet$accountPicture();
    public void realmSet$accountPicture(String value);
    public String realmGet$accountUsername();
    public void realmSet$accountUsername(String value);
    public boolean realmGet$premium();
    public void realmSet$premium(boolean value);
    public String realmGet$message();
    public void realmSet$message(String value);
    public int realmGet$countFollows();
    public void realmSet$countFollows(int value);
    public int realmGet$countFollowedBy();
    public void realmSet$countFollowedBy(int value);
    public long realmGet$timeCreated();
    public void realmSet$timeCreated(long value);
    public long realmGet$timeUpdated();
    public void realmSet$timeUpdated(long value);
    public long realmGet$timeSelected();
    public void realmSet$timeSelected(long value);
    /**
     * timeExpires is a plain long beside timeSelected, and this interface does not require it to
     * come after timeSelected or timeCreated.
     */
    public long realmGet$timeExpires();
    public void realmSet$timeExpires(long value);
}
