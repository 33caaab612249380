/*
 * Stores purchase records in the local Realm database and derives entitlement flags from them.
 * addBulkPurchases checks a JSON array on the calling thread, then upserts each entry, keyed by
 * payload, in an asynchronous transaction. removePurchase deletes records the same way, and both
 * report the outcome through a boolean callback. getPurchases chains two asynchronous queries: it
 * first collects account tokens, then scans every stored purchase against them and answers with a
 * map of flags. md5 supplies the hex digests that the scan compares with stored payloads, and
 * every answer arrives on a callback after the method has returned.
 */
package com.seldetor.instameter2.clients;

import android.util.Log;

import com.seldetor.instameter2.realm.Account;
import com.seldetor.instameter2.realm.Purchase;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseClient {
    /**
     * Returns the lowercase hex MD5 of the input, 32 characters when hashing succeeds. It returns
     * null for null input or when the MD5 algorithm is unavailable, and it takes its bytes from
     * the platform default charset.
     */
    public static String md5(String string) {
        if(string == null) return null;

        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(string.getBytes(), 0, string.length());

            // Signum 1 makes the digest a positive number, so toString(16) drops leading zero
            // nibbles: a digest starting with byte 0x0a gives 31 hex digits, and the loop below
            // adds one "0".
            hash = new BigInteger(1, digest.digest()).toString(16);
            // left-pad the hex digest to 32 characters
            if (hash.length() < 32) {
                int delta = (32 - hash.length());
                for (int i = 0; i < delta; i++) {
                    hash = "0" + hash;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * Upserts purchases for one account and calls responseBool once: true after the transaction
     * commits, false on a JSON error or a failed transaction. Entries lacking any of payload,
     * time_created, transaction or type are skipped silently, so an array of only incomplete
     * entries still reports true with no writes.
     */
    public static void addBulkPurchases(final String accountId, final JSONArray purchases, final RealmClient.ResponseBool responseBool) {
        try {
            // Parsing happens here on the caller's thread because the transaction body runs later
            // on a background thread. A non-object element raises JSONException before any write
            // starts.
            final List<Map<String, Object>> purchasesParsed = new ArrayList<>();

            for (int i = 0; i < purchases.length(); i++) {
                final JSONObject purchase = purchases.getJSONObject(i);
                if (!purchase.has("payload") || !purchase.has("time_created") || !purchase.has("transaction") || !purchase.has("type")) {
                    continue;
                }

                Map<String, Object> purchaseParsed = new HashMap<>();
                purchaseParsed.put("payload", purchase.get("payload"));
                purchaseParsed.put("time_created", purchase.get("time_created"));
                purchaseParsed.put("transaction", purchase.get("transaction"));
                purchaseParsed.put("type", purchase.get("type"));
                purchasesParsed.add(purchaseParsed);
            }

            Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (int i = 0; i < purchasesParsed.size(); i++) {
                        Map<String, Object> purchaseParsed = purchasesParsed.get(i);

                        // Payload is the key passed to createObject below, so an existing record
                        // with the same payload is updated instead of duplicated. Duplicate
                        // payloads within one array overwrite each other in array order.
                        Purchase purchase = realm.where(Purchase.class).equalTo("payload", (String)purchaseParsed.get("payload")).findFirst();
                        if(purchase == null) {
                            purchase = realm.createObject(Purchase.class, purchaseParsed.get("payload"));
                        }
                        // Account, transaction and type are overwritten on every upsert, so a
                        // payload seen again under another account id moves to that account.
                        purchase.realmSet$_account(accountId);
                        purchase.realmSet$transaction((String)purchaseParsed.get("transaction"));
                        purchase.realmSet$type((String)purchaseParsed.get("type"));

                        // time_created is stored only when JSON delivered it as a String or an
                        // Integer. A String such as "42" becomes 42, a non-numeric String throws
                        // and fails the whole batch, and any other type, such as Long or Double,
                        // leaves date_created unchanged.
                        if (purchaseParsed.get("time_created").getClass() == String.class)
                            purchase.realmSet$date_created(Integer.parseInt((String)purchaseParsed.get("time_created")));
                        else if (purchaseParsed.get("time_created").getClass() == Integer.class)
                            purchase.realmSet$date_created((int)purchaseParsed.get("time_created"));

                        if(purchaseParsed.containsKey("redeemed"))
                            purchase.realmSet$redeemed((boolean)purchaseParsed.get("redeemed"));

                        realm.copyToRealmOrUpdate(purchase);
                    }
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    // Called after the commit, on the thread that started the transaction.
                    responseBool.onResponse(true);
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    Log.w("PurchaseClient: ", error.getLocalizedMessage());
                    // Realm rolls back the whole transaction on error, so no entry from this batch
                    // is kept.
                    responseBool.onResponse(false);
                }
            });
        } catch (JSONException error) {
            Log.w("PurchaseClient: ", error.getLocalizedMessage());
            responseBool.onResponse(false);
        }
    }

    /**
     * The answer map may hold "is_discover_pending" (a nested map with "plus" false) when any
     * discover purchase is unredeemed. It holds "is_upgraded" true when an engagement-type payload
     * matches the hash built from any stored account's token, and it is empty when nothing
     * matches. Purchases are not filtered by account, and the method must run on a thread where
     * Realm allows async queries, one with a Looper.
     */
    public static void getPurchases(final RealmClient.ResponseObject responseObject) {
        RealmResults<Account> accountResults = Realm.getDefaultInstance().where(Account.class).findAllAsync();
        accountResults.addChangeListener(new RealmChangeListener<RealmResults<Account>>() {
            @Override
            public void onChange(RealmResults<Account> accounts) {
                // Removing the listener first makes the callback fire once, for the initial
                // result, and not again when accounts change later.
                accountResults.removeAllChangeListeners();
                String[] tokens = new String[accounts.size()];
                for (int a = 0; a < accounts.size(); a++) {
                    Account account = accounts.get(a);
                    // Dots are stripped before hashing, so a token "ab.cd" is hashed as "abcd".
                    String token = account.realmGet$token().replace(".", "");
                    tokens[a] = token;
                }

                // The purchase query starts only once the tokens are known, because the scan below
                // needs them.
                RealmResults<Purchase> purchaseResults = Realm.getDefaultInstance().where(Purchase.class).findAllAsync();
                purchaseResults.addChangeListener(new RealmChangeListener<RealmResults<Purchase>>() {
                    @Override
                    public void onChange(RealmResults<Purchase> purchases) {
                        // Same one-shot removal: without it, a later purchase write would rerun
                        // the scan and call responseObject again.
                        purchaseResults.removeAllChangeListeners();
                        Map<String, Object> purchasesParsed = new HashMap<>();

                        for (int p = 0; p < purchases.size(); p++) {
                            Purchase purchase = purchases.get(p);

                            // Discover purchases are checked before the is_upgraded shortcut, so
                            // an unredeemed discover record is still reported after an upgrade has
                            // been found.
                            if (purchase.realmGet$type().equals("discover")) {
                                if(purchase.realmGet$redeemed() == false) {
                                    Map<String, Object> isDiscoverPending = new HashMap<>();
                                    isDiscoverPending.put("plus", false);
                                    purchasesParsed.put("is_discover_pending", isDiscoverPending);
                                }
                            } else if (purchasesParsed.containsKey("is_upgraded") && Boolean.parseBoolean(purchasesParsed.get("is_upgraded").toString())) {
                                continue;
                            } else if (purchase.realmGet$type().equals("engagement")) {
                                Log.w("TAG", "engagement");
                                for (int t = 0; t < tokens.length; t++) {
                                    // Each engagement type has its own trailing digit. For type
                                    // "engagement" and token "abcd" the payload must equal
                                    // md5("1abcd4"), and the branches below use 5 to 8 the same
                                    // way.
                                    String hash = PurchaseClient.md5("1" + tokens[t] + "4");
                                    if (purchase.realmGet$payload().equals(hash)) {
                                        purchasesParsed.put("is_upgraded", true);
                                        break;
                                    }
                                }
                            } else if (purchase.realmGet$type().equals("engagementBlock")) {
                                for (int t = 0; t < tokens.length; t++) {
                                    String hash = PurchaseClient.md5("1" + tokens[t] + "5");
                                    if (purchase.realmGet$payload().equals(hash)) {
                                        purchasesParsed.put("is_upgraded", true);
                                        break;
                                    }
                                }
                            } else if (purchase.realmGet$type().equals("engagementGhost")) {
                                for (int t = 0; t < tokens.length; t++) {
                                    String hash = PurchaseClient.md5("1" + tokens[t] + "6");
                                    if (purchase.realmGet$payload().equals(hash)) {
                                        purchasesParsed.put("is_upgraded", true);
                                    }
                                }
                            } else if (purchase.realmGet$type().equals("engagementAdmire")) {
                                for (int t = 0; t < tokens.length; t++) {
                                    String hash = PurchaseClient.md5("1" + tokens[t] + "7");
                                    if (purchase.realmGet$payload().equals(hash)) {
                                        purchasesParsed.put("is_upgraded", true);
                                    }
                                }
                            } else if (purchase.realmGet$type().equals("engagementLiker")) {
                                for (int t = 0; t < tokens.length; t++) {
                                    String hash = PurchaseClient.md5("1" + tokens[t] + "8");
                                    if (purchase.realmGet$payload().equals(hash)) {
                                        purchasesParsed.put("is_upgraded", true);
                                    }
                                }
                            }
                        }

                        responseObject.onResponse(purchasesParsed);
                    }
                });
            }
        });
    }

    /**
     * Deletes the account's purchase whose transaction field equals transaction. When transaction
     * is "discover", it first deletes every discover-type purchase of that account. It reports
     * true even when nothing matched and false only when the transaction throws.
     */
    public static void removePurchase(final String accountId, final String transaction, final RealmClient.ResponseBool responseBool) {
        Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if (transaction.equals("discover")) {
                    realm.where(Purchase.class).equalTo("_account", accountId).equalTo("type", "discover").findAll().deleteAllFromRealm();
                }

                Purchase purchase = realm.where(Purchase.class).equalTo("_account", accountId).equalTo("transaction", transaction).findFirst();
                // findFirst returns null when no record matches, and then nothing more is deleted.
                if (purchase != null && purchase.isValid()) {
                    purchase.deleteFromRealm();
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                responseBool.onResponse(true);
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                Log.w("PurchaseClient: ", error.getLocalizedMessage());
                responseBool.onResponse(false);
            }
        });
    }
}
