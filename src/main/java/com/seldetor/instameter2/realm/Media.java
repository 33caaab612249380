package com.seldetor.instameter2.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Keyed by pk rather than id, so lookups and upserts must use pk.
 */
public class Media extends RealmObject {

    @PrimaryKey
    public String pk;

    public String code;
    public int count_comments;
    public int count_likes;
    public double date_created;
    public double date_updated;
    public String url;
    public String url_small;
    /**
     * Scan flags are kept per row and stay false until something sets them.
     */
    public boolean is_comments_scanned;
    public boolean is_likes_scanned;
    public String _account;


}
