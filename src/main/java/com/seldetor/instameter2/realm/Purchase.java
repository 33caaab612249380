/*
 * Records one purchase as a Realm row keyed by its payload string, with a type, a redeemed flag, a
 * transaction string, a creation time and an account string; each accessor moves one value without
 * checks.
 */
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
     * Realm needs a public no-argument constructor; false and 0 match Java's field defaults, so
     * only the type assignment changes anything, making type empty rather than null.
     */
    public Purchase() {
        type = "";
        redeemed = false;
        date_created = 0;
    }

    public String realmGet$payload() {
        return payload;
    }

    public void realmSet$_account(String _account) {
        this._account = _account;
    }

    public String realmGet$type() {
        return type;
    }

    public void realmSet$type(String type) {
        this.type = type;
    }

    public boolean realmGet$redeemed() {
        return redeemed;
    }

    public void realmSet$redeemed(boolean redeemed) {
        this.redeemed = redeemed;
    }

    public void realmSet$transaction(String transaction) {
        this.transaction = transaction;
    }

    public void realmSet$date_created(double date_created) {
        this.date_created = date_created;
    }
}
