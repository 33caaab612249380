package io.realm;

import com.seldetor.instameter2.realm.Media;

/**
 * Accessor contract for the comment model. Each pair maps one persisted field by exact name and
 * type.
 */
public interface com_seldetor_instameter2_realm_CommentRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    /**
     * media is a link to a Media object.
     */
    public Media realmGet$media();
    public void realmSet$media(Media value);
    public double realmGet$date_created();
    public void realmSet$date_created(double value);
}
