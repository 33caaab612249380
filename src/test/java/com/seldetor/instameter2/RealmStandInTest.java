package com.seldetor.instameter2;

import android.os.Looper;

import com.seldetor.instameter2.clients.AccountClient;
import com.seldetor.instameter2.clients.FriendshipClient;
import com.seldetor.instameter2.clients.ListClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The Realm stand-in as the clients use it: async transactions, queries, sorts and listeners. */
@RunWith(RobolectricTestRunner.class)
public class RealmStandInTest {

    static JSONObject user(String pk, String name) throws Exception {
        return new JSONObject().put("pk", pk).put("username", name).put("full_name", name + " full")
                .put("profile_pic_url", "https://pic.example/" + pk).put("is_verified", false)
                .put("media_count", 3).put("follower_count", 2).put("following_count", 1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void clientsQuerySortAndTransactThroughTheStandIn() throws Exception {
        Realm.init(RuntimeEnvironment.getApplication());
        AtomicReference<Boolean> added = new AtomicReference<>();
        AccountClient.addAccount(user("7", "bob"), added::set);
        assertNull("the transaction answers later, on the caller's Looper", added.get());
        idle();
        assertEquals(true, added.get());

        AtomicReference<Map<String, Object>> logged = new AtomicReference<>();
        AccountClient.getAccountLogged(logged::set);
        idle();
        assertEquals("7", logged.get().get("pk"));
        assertEquals("bob", logged.get().get("username"));

        JSONArray followers = new JSONArray().put(user("1", "ann")).put(user("2", "cid"));
        FriendshipClient.addBulkFriendships("7", followers, 0, ok -> { });
        idle();
        FriendshipClient.syncFriendshipsLost("7", ok -> { });
        idle();
        AtomicReference<Map<String, Object>> page = new AtomicReference<>();
        ListClient.getFollowers("7", 0, page::set);
        idle();
        List<Map<String, Object>> items = (List<Map<String, Object>>) page.get().get("items");
        assertEquals(2, page.get().get("total"));
        assertEquals("followers sort by follow date, newest first: ann was staged first",
                "ann", items.get(0).get("username"));
        assertEquals("cid", items.get(1).get("username"));
    }
}
