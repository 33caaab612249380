/*
 * A model class implementing this interface must supply every method below. Adding, removing or
 * retyping a stored account field therefore means editing both the model and this list together.
 */
package io.realm;

import com.seldetor.instameter2.realm.Settings;

/**
 * Accessor contract for the account model. Each pair maps one persisted field by exact name and
 * type.
 */
public interface com_seldetor_instameter2_realm_AccountRealmProxyInterface {
    /**
     * The key is a String, so ids compare as text: "1001" and "01001" name different accounts.
     */
    public String realmGet$pk();
    public void realmSet$pk(String value);
    public String realmGet$username();
    public void realmSet$username(String value);
    public String realmGet$cookie();
    public void realmSet$cookie(String value);
    public String realmGet$token();
    public void realmSet$token(String value);
    /**
     * The counts are int, so each tops out at 2147483647.
     */
    public int realmGet$count_following();
    public void realmSet$count_following(int value);
    public int realmGet$count_followers();
    public void realmSet$count_followers(int value);
    public int realmGet$count_posts();
    public void realmSet$count_posts(int value);
    public boolean realmGet$is_verified();
    public void realmSet$is_verified(boolean value);
    public boolean realmGet$is_logged();
    public void realmSet$is_logged(boolean value);
    public String realmGet$full_name();
    public void realmSet$full_name(String value);
    public String realmGet$profile_pic_url();
    public void realmSet$profile_pic_url(String value);
    public boolean realmGet$has_checked_likers();
    public void realmSet$has_checked_likers(boolean value);
    public boolean realmGet$has_checked_commenters();
    public void realmSet$has_checked_commenters(boolean value);
    public boolean realmGet$has_checked_ghosts();
    public void realmSet$has_checked_ghosts(boolean value);
    public boolean realmGet$has_checked_admirers();
    public void realmSet$has_checked_admirers(boolean value);
    public boolean realmGet$has_completed_scan();
    public void realmSet$has_completed_scan(boolean value);
    public double realmGet$date_created();
    public void realmSet$date_created(double value);
    public boolean realmGet$has_checked_blockers();
    public void realmSet$has_checked_blockers(boolean value);
    /**
     * This is the one accessor pair that holds a link to another model, Settings, instead of a
     * plain value.
     */
    public Settings realmGet$settings();
    public void realmSet$settings(Settings value);
    public double realmGet$date_updated();
    public void realmSet$date_updated(double value);
    public String realmGet$tokenGIS();
    public void realmSet$tokenGIS(String value);
    /**
     * tokenInstagram and firstScanRequired have only getters here, so code typed against this
     * interface can read them but never write them.
     */
    public String realmGet$tokenInstagram();
    public boolean realmGet$firstScanRequired();
    public boolean realmGet$firstScanEngagementRequired();
    public void realmSet$firstScanEngagementRequired(boolean value);
    /**
     * activityScore is the one float field; the dates use double.
     */
    public float realmGet$activityScore();
    public void realmSet$activityScore(float value);
}
