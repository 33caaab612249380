/*
 * Keeps the local Discover rows, one per promoted account, in step with a JSON list from a server
 * and reads them back as plain maps for callers. addBulkPromotions writes everything in one
 * background transaction, and removePromotion deletes one row the same way; both report success
 * through a boolean callback. getPromotion and getPromotions run asynchronous queries and answer
 * from a change listener that they remove as soon as it fires. Rows are keyed by the promoted
 * account's id, and the follow state in getPromotions is joined in from the Friendship row whose
 * id is "promotedId:myAccountId".
 */
package com.seldetor.instameter2.clients;

import android.util.Base64;
import android.util.Log;

import com.seldetor.instameter2.realm.Discover;
import com.seldetor.instameter2.realm.Friendship;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionClient {

    /**
     * The callback gets true after the transaction commits and false when anything inside it
     * throws.
     */
    public static void addBulkPromotions(JSONArray promotions, final RealmClient.ResponseBool responseBool) {
        Realm.getDefaultInstance().executeTransactionAsync(realm -> {
            // A list with exactly one entry is merged into the existing rows; a list of any other
            // length, including an empty one, first deletes every Discover row, so an empty list
            // clears the table.
            if (promotions.length() != 1) {
                RealmResults<Discover> allDiscover = realm.where(Discover.class).findAll();
                allDiscover.deleteAllFromRealm();
            }

            try {
                for (int i = 0; i < promotions.length(); i++) {
                    JSONObject promotion = promotions.getJSONObject(i);
                    // An entry that lacks any of these five keys is skipped without error and
                    // leaves any existing row for that account unchanged.
                    if (!promotion.has("premium")) continue;
                    if (!promotion.has("time_expires")) continue;
                    if (!promotion.has("time_created")) continue;
                    if (!promotion.has("message")) continue;
                    if (!promotion.has("account")) continue;

                    // The update time is stored in whole seconds, the same unit getPromotion
                    // compares timeExpires against.
                    final long now = System.currentTimeMillis() / 1000L;

                    JSONObject account = promotion.getJSONObject("account");
                    // The row is looked up by account id and created only when missing, so a
                    // repeated account updates its one row.
                    Discover discover = realm.where(Discover.class).equalTo("accountId", account.getString("id")).findFirst();
                    if (discover == null)
                        discover = realm.createObject(Discover.class, account.getString("id"));
                    // Going through toString lets the times arrive as either JSON numbers or
                    // numeric strings; non-numeric text throws NumberFormatException, which
                    // escapes the catch below and still makes the transaction fail.
                    discover.realmSet$timeCreated(Long.valueOf(promotion.get("time_created").toString()));
                    discover.realmSet$timeExpires(Long.valueOf(promotion.get("time_expires").toString()));
                    discover.realmSet$timeUpdated(now);
                    String message = "";
                    if (promotion.has("message")) {
                        // The message is Base64 text decoded with NO_WRAP; an empty string is not
                        // decoded and is stored as "".
                        String encoded = (String) promotion.get("message");
                        if (encoded.length() > 0)
                            message = new String(Base64.decode(encoded.getBytes(), Base64.NO_WRAP));
                    }

                    discover.realmSet$message(message);
                    // Boolean.valueOf is true only for the text "true" in any letter case, so any
                    // other value stores false.
                    discover.realmSet$premium(Boolean.valueOf(promotion.get("premium").toString()));
                    discover.realmSet$accountUsername((String) account.get("username"));
                    discover.realmSet$accountPicture((String) account.get("picture"));
                    if (account.has("counts")) {
                        JSONObject counts = account.getJSONObject("counts");
                        // Both counts must be present to be written; otherwise an existing row
                        // keeps its earlier counts.
                        if (counts.has("follows") && counts.has("followed_by")) {
                            discover.realmSet$countFollows(Integer.parseInt(counts.get("follows").toString()));
                            discover.realmSet$countFollowedBy(Integer.parseInt(counts.get("followed_by").toString()));
                        }
                    }

                    realm.copyToRealmOrUpdate(discover);
                }
            } catch (JSONException e) {
                Log.w("PromotionClient: ", e.getLocalizedMessage());
                // The checked exception is rethrown unchecked so the transaction is cancelled and
                // the error callback below answers false.
                throw new RuntimeException(e);
            }
        }, () -> responseBool.onResponse(true), error -> {
            Log.w("PromotionClient: ", error.getLocalizedMessage());
            responseBool.onResponse(false);
        });
    }

    /**
     * Answers one map for the given promoted account, or an empty map when there is no row or it
     * has expired.
     */
    public static void getPromotion(String myAccountId, final RealmClient.ResponseObject responseObject) {
        Discover discover = Realm.getDefaultInstance()
                .where(Discover.class)
                .equalTo("accountId", myAccountId)
                .findFirstAsync();
        // The listener fires once the asynchronous query has loaded and is removed at once, so the
        // callback runs a single time.
        discover.addChangeListener((Discover changedDiscover) -> {
            discover.removeAllChangeListeners();

            Map<String, Object> promotionMap = new HashMap<>();

            // A missing row shows up as an invalid object; a row counts as live only while
            // timeExpires, in seconds, is later than now.
            if (changedDiscover.isValid()  && changedDiscover.realmGet$timeExpires() > (System.currentTimeMillis() / 1000L)) {
                promotionMap.put("timeCreated", changedDiscover.realmGet$timeCreated());
                promotionMap.put("timeUpdated", changedDiscover.realmGet$timeUpdated());
                promotionMap.put("timeExpires", changedDiscover.realmGet$timeExpires());
                promotionMap.put("timeSelected", changedDiscover.realmGet$timeSelected());
                promotionMap.put("premium", changedDiscover.realmGet$premium());
                promotionMap.put("message", changedDiscover.realmGet$message());

                Map<String, Object> accountMap = new HashMap<>();
                accountMap.put("id", changedDiscover.realmGet$accountId());
                accountMap.put("username", changedDiscover.realmGet$accountUsername());
                accountMap.put("picture", changedDiscover.realmGet$accountPicture());
                Map<String, Object> countMap = new HashMap<>();
                countMap.put("followed_by", changedDiscover.realmGet$countFollowedBy());
                countMap.put("follows", changedDiscover.realmGet$countFollows());
                accountMap.put("counts", countMap);

                promotionMap.put("account", accountMap);
            }
            responseObject.onResponse(promotionMap);
        });
    }

    /**
     * Answers one page of up to 12 promotions, premium ones first and then by the latest expiry,
     * each with the follow state of the matching friendship.
     */
    public static void getPromotions(String myAccountId, final int offset, final RealmClient.ResponseArray responseList) {
        final List<Map<String, Object>> promotionList = new ArrayList<>();

        final Realm realm = Realm.getDefaultInstance();

        final RealmResults<Discover> discovers = realm.where(Discover.class)
                .sort("premium", Sort.DESCENDING, "timeExpires", Sort.DESCENDING)
                .findAllAsync();
        discovers.addChangeListener(discoversView -> {
            discovers.removeAllChangeListeners();

            // For example, with 30 rows and offset 24, offsetMax is 30 and expectedSize is 6; with
            // offset 0 it is 12.
            final int offsetMax = Math.min(discoversView.size(), offset + 12);
            final int expectedSize = offsetMax - offset;

            // An offset at or past the end answers an empty page, as an empty list does.
            if (discoversView.size() == 0 || offset >= discoversView.size())
                responseList.onResponse(promotionList);
            else for (int i = offset; i < offsetMax; i++) {
                Discover discover = discoversView.get(i);
                // The friendship key is the promoted account id followed by ":" and the caller's
                // account id, matching the id format the Friendship rows use.
                final Friendship friendship = realm.where(Friendship.class)
                        .equalTo("id", discover.realmGet$accountId() + ":" + myAccountId)
                        .findFirstAsync();
                friendship.addChangeListener((Friendship changedFriendship) -> {
                    friendship.removeAllChangeListeners();

                    Map<String, Object> promotionMap = new HashMap<>();
                    promotionMap.put("timeCreated", discover.realmGet$timeCreated());
                    promotionMap.put("timeUpdated", discover.realmGet$timeUpdated());
                    promotionMap.put("timeExpires", discover.realmGet$timeExpires());
                    promotionMap.put("timeSelected", discover.realmGet$timeSelected());
                    promotionMap.put("premium", discover.realmGet$premium());
                    promotionMap.put("message", discover.realmGet$message());
                    // When no friendship row exists, the entry reports not following and not
                    // requested.
                    if (!changedFriendship.isValid()) {
                        promotionMap.put("is_following", false);
                        promotionMap.put("is_requested", false);
                    } else {
                        promotionMap.put("is_following", changedFriendship.realmGet$is_following());
                        promotionMap.put("is_requested", changedFriendship.realmGet$is_requested());
                    }

                    Map<String, Object> accountMap = new HashMap<>();
                    accountMap.put("id", discover.realmGet$accountId());
                    accountMap.put("username", discover.realmGet$accountUsername());
                    accountMap.put("picture", discover.realmGet$accountPicture());
                    Map<String, Object> countMap = new HashMap<>();
                    countMap.put("followed_by", discover.realmGet$countFollowedBy());
                    countMap.put("follows", discover.realmGet$countFollows());
                    accountMap.put("counts", countMap);

                    promotionMap.put("account", accountMap);

                    // Entries are appended as each friendship lookup completes, so the list order
                    // is the order in which these listeners fire.
                    promotionList.add(promotionMap);

                    // The caller is answered only once every lookup on the page has added its
                    // entry.
                    if (promotionList.size() == expectedSize)
                        responseList.onResponse(promotionList);
                });
            }
        });
    }

    /**
     * Deletes the Discover row for the given account id; when there is no such row, findFirst
     * returns null, the delete throws inside the transaction, and the callback gets false.
     */
    public static void removePromotion(String promotedAccountId, final RealmClient.ResponseBool responseBool) {
        Realm.getDefaultInstance().executeTransactionAsync(realm -> realm.where(Discover.class)
                .equalTo("accountId", promotedAccountId)
                .findFirst()
                .deleteFromRealm(), () -> responseBool.onResponse(true), error -> {
            Log.w("PromotionClient: ", error.getLocalizedMessage());
            responseBool.onResponse(false);
        });
    }

}
