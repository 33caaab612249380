package com.seldetor.instameter2.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Has no date_updated or scan flags, so copying into Media cannot supply those fields.
 */
public class MediaTemp extends RealmObject {

    @PrimaryKey
    public String pk;

    public String code;
    public int count_comments;
    public int count_likes;
    public double date_created;
    public String url;
    public String url_small;
    public String _account;


}
