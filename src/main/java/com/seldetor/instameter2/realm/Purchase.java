package com.seldetor.instameter2.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Purchase extends RealmObject {

    @PrimaryKey
    public String payload;

    public String _account;
    public String type;
    public boolean redeemed;
    public String transaction;
    public double date_created;

    /**
     * Realm needs a public no-argument constructor, and these defaults apply to objects built
     * through it.
     */
    public Purchase() {
        type = "";
        redeemed = false;
        date_created = 0;
    }

}
