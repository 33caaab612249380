/*
 * Reads search data for one account from Realm and answers with a paged result map. getRecent
 * lists the account's saved searches newest first, and getSearch lists friendships whose username
 * or full name contains the search string. Both run an asynchronous query and detach the listener
 * on first delivery, so the callback fires once. Both turn up to 50 entries from offset into plain
 * maps through dictFromFriendship. Each result carries a type code (21 or 22), the full match
 * count as total and the page as items.
 */
package com.seldetor.instameter2.clients;

import com.seldetor.instameter2.realm.Friendship;
import com.seldetor.instameter2.realm.Search;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchClient {
    /**
     * Flattens a friendship and its linked info record into a map of plain values. info must be
     * non-null or the first put throws.
     */
    private static Map<String, Object> dictFromFriendship(Friendship friendship) {
        final Map<String, Object> friendshipParsed = new HashMap<>();
        friendshipParsed.put("pk", friendship.realmGet$info().realmGet$pk());
        friendshipParsed.put("username", friendship.realmGet$info().realmGet$username());
        friendshipParsed.put("full_name", friendship.realmGet$info().realmGet$full_name());
        friendshipParsed.put("profile_pic_url", friendship.realmGet$info().realmGet$profile_pic_url());
        friendshipParsed.put("date_created", friendship.realmGet$info().realmGet$date_created());
        friendshipParsed.put("is_verified", friendship.realmGet$info().realmGet$is_verified());
        friendshipParsed.put("is_following", friendship.realmGet$is_following());
        friendshipParsed.put("likes_count", friendship.realmGet$likes_count());
        friendshipParsed.put("comments_count", friendship.realmGet$comments_count());
        friendshipParsed.put("count_followers", friendship.realmGet$count_followers());

        return friendshipParsed;
    }

    public static void getRecent(final String accountId, final int offset, final RealmClient.ResponseObject responseObject) {
        // Descending date_created puts the most recent search first, so offset 0 is the newest
        // page.
        RealmResults<Search> results = Realm.getDefaultInstance().where(Search.class).equalTo("_account", accountId).sort("date_created", Sort.DESCENDING).findAllAsync();
        results.addChangeListener(new RealmChangeListener<RealmResults<Search>>() {
            @Override
            public void onChange(RealmResults<Search> searchResults) {
                results.removeAllChangeListeners();
                Map<String, Object> searchList = new HashMap<>();
                searchList.put("type", 21);
                // total counts all matches, not just this page, so callers can tell whether more
                // pages exist.
                searchList.put("total", searchResults.size());
                List<Map<String, Object>> searchParsedList = new ArrayList<>();

                // The page covers indexes from offset up to min(size, offset + 50): with 120
                // results and offset 100 it converts items 100 to 119. An offset at or past the
                // size yields an empty list, and a negative offset throws.
                for(int i = offset; i < (Math.min(searchResults.size(), offset + 50)); i++) {
                    final Search search = searchResults.get(i);
                    searchParsedList.add(SearchClient.dictFromFriendship(search.realmGet$friendship()));
                }

                searchList.put("items", searchParsedList);
                responseObject.onResponse(searchList);
            }
        });
    }

    public static void getSearch(final String accountId, final String search, final int offset, final RealmClient.ResponseObject responseObject) {
        // The group makes either field's match enough while the _account filter still applies to
        // both.
        RealmResults<Friendship> results = Realm.getDefaultInstance().where(Friendship.class).equalTo("_account", accountId).beginGroup().contains("info.username", search).or().contains("info.full_name", search).endGroup().findAllAsync();
        results.addChangeListener(new RealmChangeListener<RealmResults<Friendship>>() {
            @Override
            public void onChange(RealmResults<Friendship> friendships) {
                results.removeAllChangeListeners();
                Map<String, Object> searchList = new HashMap<>();
                searchList.put("type", 22);
                searchList.put("total", friendships.size());
                List<Map<String, Object>> searchParsedList = new ArrayList<>();

                // Same 50-item window as getRecent, taken over the friendships in query order.
                for(int i = offset; i < (Math.min(friendships.size(), offset + 50)); i++) {
                    final Friendship friendship = friendships.get(i);
                    searchParsedList.add(SearchClient.dictFromFriendship(friendship));
                }

                searchList.put("items", searchParsedList);
                responseObject.onResponse(searchList);
            }
        });
    }
}
