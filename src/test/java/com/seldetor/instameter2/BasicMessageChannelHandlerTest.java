/*
 * Drives the message-channel handler the way the Flutter engine does: each test builds a JSON
 * request with a method, a fresh requestID and optional data, hands it to ChannelHost.request, and
 * checks the answers posted back on the channel. The helpers build on each other: send returns
 * every answer, ask insists on exactly one that echoes the method and requestID, and ok, fails,
 * data and none narrow that to the success flag, the data object, or silence. The account, user,
 * friends and media builders write JSON with single quotes and unquoted keys, which org.json
 * accepts. The counter ids is shared by every test, so requestIDs keep rising across the whole
 * run.
 */
package com.seldetor.instameter2;

import android.os.Looper;
import android.webkit.CookieManager;

import com.seldetor.instameter2.classes.BasicMessageChannelHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import io.flutter.plugin.common.JSONMessageCodec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The message-channel handler as the Flutter engine drives it (through ChannelHost): a request in,
 * the answers it sends back on the channel read out. Each test uses its own account pks, since the
 * Realm stand-in's store lives as long as the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicMessageChannelHandlerTest {
    /**
     * The main channel; realmInitAndClose shows a second channel with a -background suffix that
     * answers the same method.
     */
    static final String CHANNEL = "flutter-followmeter";
    /**
     * Counts requests across the whole class; send pre-increments it, so the first requestID is r1
     * and ask can rebuild the latest one as "r" + ids.
     */
    static int ids;

    /** Sends a request (its data as JSON text, none when null) and returns the answers on the channel. */
    static List<Object> send(String channel, String method, String data) throws Exception {
        // The counter is bumped before use, so after the third send the request carries r3 and ids
        // holds 3, which ask then compares against.
        JSONObject request = new JSONObject().put("method", method).put("requestID", "r" + ++ids);
        // With null data no data key is sent at all, which is how the none checks such as
        // realm-init with null exercise a missing payload; otherwise the text is parsed here, so
        // malformed JSON throws before reaching the handler.
        if (data != null) request.put("data", new JSONObject(data));
        // An empty list means the handler sent nothing back for this request.
        return ChannelHost.request(channel, request);
    }

    /** The one answer to a request, checked to echo its method and requestID. */
    static JSONObject ask(String method, String data) throws Exception {
        List<Object> answers = send(CHANNEL, method, data);
        // The assertion message carries the method and data so a failure shows which request
        // misfired.
        assertEquals(method + " " + data, 1, answers.size());
        JSONObject answer = (JSONObject) answers.get(0);
        assertEquals(method, answer.get("method"));
        // Relies on ids being unchanged since send, so no other request may be sent between the
        // two.
        assertEquals("r" + ids, answer.get("requestID"));
        return answer;
    }

    /**
     * Throws a JSONException if data is missing or not an object; settings-get answers with an
     * array and so is read through ask instead.
     */
    static JSONObject data(String method, String data) throws Exception {
        return ask(method, data).getJSONObject("data");
    }

    static JSONObject ok(String method, String data) throws Exception {
        JSONObject answer = ask(method, data);
        // success is compared with the string "true"; a Boolean true would not equal it.
        assertEquals(method + " " + data, "true", answer.get("success"));
        return answer;
    }

    static void fails(String method, String data) throws Exception {
        // A failure is an answered request whose success is the string "false", unlike none, where
        // nothing is answered.
        assertEquals(method + " " + data, "false", ask(method, data).get("success"));
    }

    static void none(String method, String data) throws Exception {
        // The tests use this for requests lacking a required field, such as list-get without
        // offset.
        assertEquals(method + " " + data, 0, send(CHANNEL, method, data).size());
    }

    static JSONObject list(String account, int type) throws Exception {
        // Always the first page, offset 0; the type picks which list is read.
        return data("list-get", "{account:'" + account + "',type:" + type + ",offset:0}");
    }

    static JSONObject item(JSONObject list, int i) throws Exception {
        return list.getJSONArray("items").getJSONObject(i);
    }

    /** The items' values of a key (their pks by default), joined by commas. */
    static String pks(JSONObject list, String... key) throws Exception {
        StringBuilder pks = new StringBuilder();
        JSONArray items = list.getJSONArray("items");
        // With no key argument the pk field is read; with "type" the activity types are joined
        // instead, so two rows of types 5 and 10 give "5,10". get returns the raw value, so
        // numbers and strings both append through their text form.
        for (int i = 0; i < items.length(); i++) pks.append(i > 0 ? "," : "").append(items.getJSONObject(i).get(key.length > 0 ? key[0] : "pk"));
        return pks.toString();
    }

    static String account(String pk) {
        // The token is "t" plus the pk; purchase-get later passes exactly that, e.g. tu8 for
        // account u8.
        return "{pk:'" + pk + "',username:'n" + pk + "',full_name:'F " + pk + "',profile_pic_url:'p',is_verified:false,"
                + "media_count:1,follower_count:2,following_count:3,token:'t" + pk + "'}";
    }

    static String user(String pk, String flags) {
        // flags is spliced in verbatim after is_verified, so it must start with a comma, e.g.
        // ",is_follower:true"; an empty string gives a plain user.
        return "{pk:'" + pk + "',username:'u" + pk + "',full_name:'User " + pk + "',profile_pic_url:'p" + pk + "',is_verified:false" + flags + "}";
    }

    static String friends(String account, int type, String... pks) {
        StringBuilder items = new StringBuilder();
        // Each user is built with no flags; with no pks the items array is empty.
        for (String pk : pks) items.append(items.length() > 0 ? "," : "").append(user(pk, ""));
        return "{account:'" + account + "',type:" + type + ",items:[" + items + "]}";
    }

    static String media(String pk, int likes, int comments) {
        // Two candidates, the 1080-high one named big and the 320-high one small; the media test
        // checks that url takes the big one and url_small the small one.
        return "{pk:'" + pk + "',code:'c" + pk + "',taken_at:1600000000,like_count:" + likes + ",comment_count:" + comments
                + ",image_versions2:{candidates:[{height:1080,url:'big" + pk + "'},{height:320,url:'small" + pk + "'}]}}";
    }

    @Test
    public void realmInitAndClose() throws Exception {
        ok("realm-init", "{}");
        // The same request on the background channel must be answered once there, and after
        // realm-close a second init still succeeds.
        List<Object> back = send("flutter-followmeter-background", "realm-init", "{}");
        assertEquals("one answer, on the background channel", 1, back.size());
        assertEquals("true", ((JSONObject) back.get(0)).get("success"));
        ok("realm-close", "{}");
        ok("realm-init", "{}");
        // Without a data object realm-init is not answered.
        none("realm-init", null);
    }

    @Test
    public void accountsAndSettings() throws Exception {
        // The most recently added account is the current one until account-logged picks another,
        // as the two account-get checks show.
        ok("account-add", account("a2x"));
        ok("account-add", account("a2y"));
        assertEquals("a2y", data("account-get", "{}").get("pk"));
        ok("account-logged", "{account:'a2x'}");
        JSONObject logged = data("account-get", "{}");
        assertEquals("a2x", logged.get("pk"));
        assertEquals(true, logged.getJSONObject("settings").get("push"));
        // An account lacking the counts and token is answered with failure, not silence, while
        // account-logged with no account draws no answer.
        fails("account-add", "{pk:'a2z',username:'z'}");
        none("account-logged", "{}");

        ok("settings-update", "{account:'a2x',push:false}");
        // settings-update without push is not answered.
        none("settings-update", "{account:'a2x'}");
        // settings-get answers with an array under data, so data() cannot read it; the push flag
        // set above reads back as is_push_enabled.
        JSONObject first = ask("settings-get", "{}").getJSONArray("data").getJSONObject(0);
        assertEquals("the logged-in account comes first", "a2x", first.get("pk"));
        assertEquals(false, first.getJSONObject("settings").get("is_push_enabled"));

        ok("account-remove", "{account:'a2x'}");
        ok("account-remove", "{account:'a2y'}");
        // Once both accounts are removed, neither pk appears anywhere in the settings text.
        String settings = ask("settings-get", "{}").get("data").toString();
        assertFalse(settings, settings.contains("a2x") || settings.contains("a2y"));
    }

    @Test
    public void friendshipsAndTheirActivity() throws Exception {
        ok("account-add", account("f3"));
        // friendship-add echoes its type; the rows only show in lists after a friendship-sync,
        // which the later comment calls staged.
        assertEquals(0, ok("friendship-add", friends("f3", 0, "f3a", "f3b")).get("type"));
        ok("friendship-add", friends("f3", 1, "f3b", "f3c"));
        ok("friendship-add", friends("f3", 3, "f3d"));
        assertEquals(0, ok("friendship-sync", "{account:'f3',type:0,date:0}").get("type"));
        // After the sync, list 0 holds the type-3 user ahead of the two type-0 users, with total 2
        // and total_pending 1, while list 3 holds only f3c, the user added under type 1 alone.
        JSONObject followers = list("f3", 0);
        assertEquals("pending requests first", "f3d,f3b,f3a", pks(followers));
        assertEquals(2, followers.get("total"));
        assertEquals(1, followers.get("total_pending"));
        assertEquals("f3c", pks(list("f3", 3)));
        // friendship-sync without date draws no answer; an item whose is_verified is the text
        // 'maybe' instead of a boolean fails.
        none("friendship-sync", "{account:'f3',type:0}");
        fails("friendship-add", "{account:'f3',type:0,items:[" + user("f3y", "").replace("false", "'maybe'") + "]}");

        // Setting is_following false on f3c and syncing type 1 puts a type 5 activity row naming
        // f3c ahead of the type 10 row the account got when added.
        assertEquals("f3c", data("friendship-update-status", "{account:'f3',item:{pk:'f3c',is_following:false}}").get("pk"));
        assertEquals(1, ok("friendship-sync", "{account:'f3',type:1,date:0}").get("type"));
        JSONObject activity = list("f3", 11);
        assertEquals("an unfollowed activity, then the account's own", "5,10", pks(activity, "type"));
        assertEquals("f3c", item(activity, 0).getJSONArray("friendships").getJSONObject(0).get("pk"));

        // friendship-update writes the user straight into the lists without a sync, raising the
        // follower total from 2 to 3; an item with only a pk fails.
        ok("friendship-update", "{account:'f3',item:" + user("f3e", ",is_follower:true,is_new_follower:false") + "}");
        assertEquals(3, list("f3", 0).get("total"));
        fails("friendship-update", "{account:'f3',item:{pk:'f3e'}}");

        // once a scan is complete, a follower found by the next sync is new; staged rows cleared before it are not
        assertEquals("true", data("media-sync", "{account:'f3'}").get("success"));
        ok("friendship-add", friends("f3", 0, "f3x"));
        // f3x, staged before the clear, never reaches the list; the next sync of f3a, f3b, f3e and
        // f3g yields one type 0 activity with friendships_total 1 naming only f3g, as the other
        // three were already followers, and four followers in all.
        ok("friendship-clear", "{account:'f3'}");
        ok("friendship-add", friends("f3", 0, "f3a", "f3b", "f3e", "f3g"));
        ok("friendship-sync", "{account:'f3',type:0,date:0}");
        JSONObject added = item(list("f3", 11), 0);
        assertEquals(0, added.get("type"));
        assertEquals(1, added.get("friendships_total"));
        assertEquals("f3g", added.getJSONArray("friendships").getJSONObject(0).get("pk"));
        followers = list("f3", 0);
        assertEquals(4, followers.get("total"));
        assertFalse(pks(followers).contains("f3x"));
    }

    @Test
    public void lists() throws Exception {
        ok("account-add", account("l4"));
        // Pairs of pk and flag text; each user gets one set of is_ and is_new_ flags, so every
        // list type below has known members.
        String[] rows = {"l4a", ",is_follower:true,is_new_follower:true", "l4g", ",is_follower:true,is_new_follower:false",
                "l4b", ",is_unfollower:true,is_new_unfollower:true", "l4c", ",is_unfollowed:true,is_new_unfollowed:true",
                "l4d", ",is_blocker:true,is_new_blocker:true", "l4e", ",is_lost:true"};
        for (int i = 0; i < rows.length; i += 2) ok("friendship-update", "{account:'l4',item:" + user(rows[i], rows[i + 1]) + "}");
        // A row under another account, l4z, which must not show in l4's lists or in the search
        // total.
        ok("friendship-update", "{account:'l4z',item:" + user("l4zq", ",is_lost:true") + "}");
        // Read through ask, so only the single answer is checked, whatever its success.
        ask("friendship-update-status", "{account:'l4',item:{pk:'l4c',is_following:true}}");
        ok("media-add", "{account:'l4',items:[" + media("l4m", 2, 1) + "]}");
        ask("media-sync", "{account:'l4'}");
        ok("likerscommenters-add", "{account:'l4',media:'l4m',type:0,items:[" + user("l4a", "") + "," + user("l4f", "") + "]}");
        // Commenters are sent wrapped as {user: ...}, unlike likers, so the one post has likers
        // l4a and l4f and commenter l4f.
        ok("likerscommenters-add", "{account:'l4',media:'l4m',type:1,items:[{user:" + user("l4f", "") + "}]}");
        ok("friendship-sync", "{account:'l4',type:1,date:0}");

        // Parallel arrays: want[i] is the pk order expected for types[i]; order differs by type,
        // e.g. l4g before l4a in 0 but after it in 4, and 21 comes back empty.
        int[] types = {0, 1, 2, 3, 4, 5, 6, 7, 12, 13, 111, 21};
        String[] want = {"l4g,l4a", "l4b", "l4c", "l4c", "l4a,l4g", "l4a,l4f", "l4f", "l4g", "l4f", "l4d", "l4e", ""};
        for (int i = 0; i < types.length; i++) {
            JSONObject list = list("l4", types[i]);
            assertEquals(types[i], list.get("type"));
            assertEquals("list " + types[i], want[i], pks(list));
        }
        // Type 22 matches the search text; the total 7 counts l4a, l4b, l4c, l4d, l4e, l4f and l4g
        // but not l4zq. Without search, or without offset, list-get is not answered.
        JSONObject search = data("list-get", "{account:'l4',type:22,offset:0,search:'User l4'}");
        assertEquals("only this account's friendships", 7, search.get("total"));
        none("list-get", "{account:'l4',type:22,offset:0}");
        none("list-get", "{account:'l4',type:0}");
        // l4a, the second row of list 0, keeps is_new true until list-clear-new runs.
        assertEquals(true, item(list("l4", 0), 1).get("is_new"));
        JSONObject activity = list("l4", 11);
        assertEquals("blocked, unfollowed, unfollower, account added", "3,5,1,10", pks(activity, "type"));

        // Each accepted type is echoed back; type 3 draws no answer, and afterwards lists 0, 13
        // and 11 have no is_new true left.
        for (int type : new int[]{0, 1, 2, 5, 6, 7, 11, 12, 13})
            assertEquals(type, ok("list-clear-new", "{account:'l4',type:" + type + "}").get("type"));
        none("list-clear-new", "{account:'l4',type:3}");
        for (int type : new int[]{0, 13, 11}) {
            String items = list("l4", type).get("items").toString();
            assertTrue(items, items.contains("\"is_new\":false") && !items.contains("\"is_new\":true"));
        }

        // Removing one activity row by its id drops the total from four to three; list-clear then
        // empties types 1, 2 and 11, while type 0 draws no answer.
        assertEquals(11, ok("list-clear-item", "{item:'" + item(activity, 0).get("id") + "',type:11}").get("type"));
        assertEquals(3, list("l4", 11).get("total"));
        for (int type : new int[]{1, 2, 11}) {
            ok("list-clear", "{account:'l4',type:" + type + "}");
            assertEquals(0, list("l4", type).get("total"));
        }
        none("list-clear", "{account:'l4',type:0}");
    }

    @Test
    public void media() throws Exception {
        ok("account-add", account("m5"));
        // With no items media-add is not answered; candidates given as a number instead of an
        // array fails.
        none("media-add", "{account:'m5'}");
        fails("media-add", "{account:'m5',items:[{pk:'m5x',code:'c',taken_at:1,like_count:1,comment_count:1,"
                + "image_versions2:{candidates:3}}]}");
        // The item with only a pk is accepted in the batch, yet the counts below show two posts.
        ok("media-add", "{account:'m5',items:[" + media("m5a", 1, 2) + "," + media("m5b", 3, 0) + ",{pk:'m5c'}]}");
        assertEquals("true", data("media-sync", "{account:'m5'}").get("is_changed"));
        // Sort 0 orders by likes, m5b with 3 before m5a with 1, and the likes sum to 4; without
        // sort media-get is not answered.
        JSONObject page = ask("media-get", "{account:'m5',sort:0,offset:0}");
        assertEquals(0, page.get("sort"));
        page = page.getJSONObject("data");
        assertEquals("most liked first", "m5b,m5a", pks(page));
        assertEquals("bigm5b", item(page, 0).get("url"));
        assertEquals("smallm5b", item(page, 0).get("url_small"));
        assertEquals(4, page.getJSONObject("counts").getInt("likes"));
        assertEquals(2, page.getJSONObject("counts").get("posts"));
        none("media-get", "{account:'m5',offset:0}");

        JSONObject unscanned = ask("media-get-unscanned", "{account:'m5',type:0}");
        assertEquals(0, unscanned.get("type"));
        assertEquals("2 m5a", unscanned.getJSONObject("data").get("items") + " " + unscanned.getJSONObject("data").get("media"));

        // After likers for both posts and commenters for m5a, neither type has anything unscanned:
        // items is 0 and no media key is sent. The account's own pk m5 is among m5a's likers, yet
        // list 5 holds only m5u and m5v.
        assertEquals(0, ok("likerscommenters-add", "{account:'m5',media:'m5a',type:0,items:["
                + user("m5u", "") + "," + user("m5v", "") + "," + user("m5", "") + "]}").get("type"));
        ok("likerscommenters-add", "{account:'m5',media:'m5b',type:0,items:[" + user("m5u", "") + "]}");
        ok("likerscommenters-add", "{account:'m5',media:'m5a',type:1,items:[{user:" + user("m5v", "") + "}]}");
        // Without type the call is not answered; a liker whose is_verified is text fails.
        none("likerscommenters-add", "{account:'m5',media:'m5a',items:[]}");
        fails("likerscommenters-add", "{account:'m5',media:'m5a',type:0,items:[" + user("m5w", "").replace("false", "'maybe'") + "]}");
        for (int type = 0; type < 2; type++) {
            JSONObject left = data("media-get-unscanned", "{account:'m5',type:" + type + "}");
            assertEquals(0, left.get("items"));
            assertFalse(left.has("media"));
        }
        assertEquals("m5u,m5v", pks(list("m5", 5)));

        // m5u liked both posts, so its total is 2; m5v liked only m5a, and a pk with no stored
        // friendship gives total 0.
        JSONObject liked = ask("media-friendship-get", "{account:'m5',pk:'m5u',type:0,offset:0}");
        assertEquals(0, liked.get("type"));
        assertEquals(2, liked.getJSONObject("data").get("total"));
        assertEquals("m5a", pks(data("media-friendship-get", "{account:'m5',pk:'m5v',type:0,offset:0}")));
        assertEquals("no friendship stored", 0, data("media-friendship-get", "{account:'m5',pk:'m5n',type:0,offset:0}").get("total"));
    }

    @Test
    public void blockers() throws Exception {
        ok("account-add", account("b6"));
        ok("friendship-update", "{account:'b6',item:" + user("b6a", ",is_blocker:true,is_new_blocker:true") + "}");
        ok("friendship-update", "{account:'b6',item:" + user("b6b", ",is_blocker:true,is_new_blocker:true") + "}");
        // blockers-get-unscanned hands back one pending pk at a time, b6a first; once both are
        // updated it answers an empty object.
        assertEquals("b6a", data("blockers-get-unscanned", "{account:'b6',date:1000}").get("pk"));
        ok("blockers-update-unscanned", "{account:'b6',pk:'b6a',blocked:false}");
        ok("blockers-update-unscanned", "{account:'b6',pk:'b6b',blocked:true}");
        // Without blocked, or a get without date, nothing is answered.
        none("blockers-update-unscanned", "{account:'b6',pk:'b6b'}");
        assertEquals(0, data("blockers-get-unscanned", "{account:'b6',date:1000}").length());
        none("blockers-get-unscanned", "{account:'b6'}");
        // After the sync b6a, reported as not blocking, becomes a type 4 activity row, while b6b
        // stays in list 13.
        ok("blockers-sync-unscanned", "{account:'b6',date:1000}");
        JSONObject unblocked = item(list("b6", 11), 0);
        assertEquals(4, unblocked.get("type"));
        assertEquals("b6a", unblocked.getJSONArray("friendships").getJSONObject(0).get("pk"));
        assertEquals("b6b", pks(list("b6", 13)));
    }

    @Test
    public void promotions() throws Exception {
        // Times are in seconds; of the 15 promotions index 14 has already expired, index 5 is
        // premium and index 0 belongs to account p7.
        long now = System.currentTimeMillis() / 1000;
        JSONArray items = new JSONArray();
        for (int i = 0; i < 15; i++) {
            String id = i == 0 ? "p7" : "p7-" + i;
            // time_expires grows with i, so after premium p7-5 the live entries come latest expiry
            // first: p7-13 leads, and the 14 live ones page as 12 then 2, the second page starting
            // at p7-1.
            items.put(new JSONObject().put("premium", i == 5).put("time_expires", i == 14 ? now - 10 : now + 3600 + i)
                    .put("time_created", now).put("message", "aGk=").put("account", new JSONObject().put("id", id)
                            .put("username", "n" + id).put("picture", "p")));
        }
        ok("promotions-add", new JSONObject().put("items", items).toString());
        JSONObject first = data("promotions-get", "{account:'p7',offset:0}");
        assertEquals("the expired one is gone", 14, first.getJSONObject("counts").get("total"));
        assertEquals(12, first.getJSONArray("items").length());
        assertEquals("premium first", "p7-5", item(first, 0).getJSONObject("account").get("id"));
        assertEquals("p7-13", item(first, 1).getJSONObject("account").get("id"));
        assertEquals("this account's own promotion", "p7", first.getJSONObject("account").getJSONObject("account").get("id"));
        // The message was sent base64-encoded and is answered decoded.
        assertEquals("hi", first.getJSONObject("account").get("message"));
        JSONArray later = ask("promotions-get", "{account:'p7',offset:12}").getJSONArray("data");
        assertEquals(2, later.length());
        assertEquals("p7-1", later.getJSONObject(0).getJSONObject("account").get("id"));
        // Without offset promotions-get is not answered.
        none("promotions-get", "{account:'p7'}");

        // Removal by account id succeeds once and then fails, leaving one item past offset 12; an
        // item with an empty account fails, while an empty items list succeeds.
        ok("promotions-remove", "{account:'p7-1'}");
        fails("promotions-remove", "{account:'p7-1'}");
        assertEquals(1, ask("promotions-get", "{account:'p7',offset:12}").getJSONArray("data").length());
        fails("promotions-add", "{items:[{premium:true,time_expires:1,time_created:1,message:'',account:{}}]}");
        ok("promotions-add", "{items:[]}");
    }

    @Test
    public void purchasesKeepPremiumCountersHidden() throws Exception {
        ok("account-add", account("u8"));
        ok("media-add", "{account:'u8',items:[" + media("u8m", 1, 0) + "]}");
        ask("media-sync", "{account:'u8'}");
        ok("likerscommenters-add", "{account:'u8',media:'u8m',type:0,items:[" + user("u8a", "") + "]}");
        // Three purchases: time_created as text, as a number, and absent. No payload passes the
        // check, so is_upgraded stays absent and the discover purchase shows as pending with plus
        // false.
        ok("purchase-add", "{account:'u8',items:[{payload:'pay8a',time_created:'1600000000',transaction:'tx8a',type:'engagement'},"
                + "{payload:'pay8b',time_created:1600000001,transaction:'tx8b',type:'discover'},{payload:'pay8c'}]}");
        JSONObject purchases = data("purchase-get", "{account:'u8',token:'tu8'}");
        assertEquals(false, purchases.getJSONObject("is_discover_pending").get("plus"));
        assertFalse("a payload that fails the check does not upgrade", purchases.has("is_upgraded"));
        none("purchase-get", "{account:'u8'}");

        // Without an upgrade these dashboard lists show new as "?" and total 0, yet list 5 itself
        // still reports its one liker.
        JSONObject dashboard = data("dashboard-get", "{account:'u8'}").getJSONObject("list");
        for (String locked : new String[]{"likers", "commenters", "ghosts", "admirers", "blockers"}) {
            assertEquals(locked, "?", dashboard.getJSONObject(locked).get("new"));
            assertEquals(locked, 0, dashboard.getJSONObject(locked).get("total"));
        }
        assertEquals("the list itself is there", 1, list("u8", 5).get("total"));

        // Removing by "discover" drops is_discover_pending; after tx8a goes too purchase-get
        // answers an empty object, and a request without transaction draws no answer.
        ok("purchase-remove", "{account:'u8',transaction:'discover'}");
        assertFalse(data("purchase-get", "{account:'u8',token:'tu8'}").has("is_discover_pending"));
        ok("purchase-remove", "{account:'u8',transaction:'tx8a'}");
        none("purchase-remove", "{account:'u8'}");
        assertEquals(0, data("purchase-get", "{account:'u8',token:'tu8'}").length());
    }

    @Test
    public void screens() throws Exception {
        ok("account-add", account("s9"));
        ok("media-add", "{account:'s9',items:[" + media("s9m", 5, 1) + "]}");
        ask("media-sync", "{account:'s9'}");
        ok("friendship-update", "{account:'s9',item:" + user("s9a", ",is_follower:true,is_new_follower:true") + "}");

        // init-get gathers account, purchases, promotions, dashboard, insights and settings in one
        // answer, and the one new follower and the one post show in them.
        JSONObject init = data("init-get", "{}");
        assertEquals("s9", init.getJSONObject("account").get("pk"));
        assertTrue(init.has("purchases") && init.has("promotions"));
        assertEquals(1, init.getJSONObject("dashboard").getJSONObject("list").getJSONObject("followers").get("new"));
        assertEquals(1, init.getJSONObject("insights").getJSONObject("counts").get("posts"));
        assertTrue(init.get("settings").toString().contains("\"pk\":\"s9\""));

        JSONObject dashboard = data("dashboard-get", "{account:'s9'}");
        // The dashboard list holds 11 entries, and its activity has one row.
        assertEquals(11, dashboard.getJSONObject("list").length());
        assertEquals("s9m", dashboard.getJSONObject("media").get("pk"));
        assertEquals(1, dashboard.getJSONObject("list").getJSONObject("activity").get("total"));
        // Without account neither dashboard-get nor insights-get is answered.
        none("dashboard-get", "{}");

        JSONObject insights = data("insights-get", "{account:'s9'}");
        assertEquals("s9m", pks(insights));
        assertEquals(5, insights.getJSONObject("counts").getInt("likes"));
        none("insights-get", "{}");
    }

    @Test
    public void cookies() throws Exception {
        // Cookies set through the platform CookieManager come back joined in one string; after
        // cookies-clear, data is null in both the clear's answer and the next get.
        CookieManager.getInstance().setCookie("https://www.instagram.com", "sessionid=s1");
        CookieManager.getInstance().setCookie("https://www.instagram.com", "csrftoken=c2");
        String cookies = ask("cookies-get", "{}").getString("data");
        assertTrue(cookies, cookies.contains("sessionid=s1") && cookies.contains("csrftoken=c2"));
        none("cookies-get", null);
        assertTrue(ask("cookies-clear", "{}").isNull("data"));
        assertTrue(ask("cookies-get", "{}").isNull("data"));
    }

    @Test
    public void followersFillThePageAfterThePending() throws Exception {
        ok("account-add", account("i10a"));
        // 60 followers plus one pending: the first page holds 50, the one at offset 50 holds 11,
        // and the 61 distinct pks show the pending row neither repeats nor pushes a follower off
        // the end.
        String[] pks = new String[60];
        for (int i = 0; i < pks.length; i++) pks[i] = "i10a" + i;
        ok("friendship-add", friends("i10a", 0, pks));
        ok("friendship-add", friends("i10a", 3, "i10ap"));
        ok("friendship-sync", "{account:'i10a',type:0,date:0}");
        JSONObject first = list("i10a", 0);
        assertEquals(50, first.getJSONArray("items").length());
        JSONObject next = data("list-get", "{account:'i10a',type:0,offset:50}");
        assertEquals(11, next.getJSONArray("items").length());
        assertEquals("each row once over the two pages", 61, new HashSet<>(Arrays.asList((pks(first) + "," + pks(next)).split(","))).size());
    }

    @Test
    public void aRecreatedEngineIsAnswered() throws Exception {
        ok("realm-init", "{}");
        // getInstance registers handlers on this second engine; the request goes straight to its
        // handler, encoded with the codec the channel uses.
        ChannelHost.Engine engine = new ChannelHost.Engine();
        BasicMessageChannelHandler.getInstance(engine, RuntimeEnvironment.getApplication());
        JSONObject request = new JSONObject().put("method", "realm-init").put("requestID", "e1").put("data", new JSONObject());
        engine.handlers.get(CHANNEL).onMessage(JSONMessageCodec.INSTANCE.encodeMessage(request), reply -> { });
        // Answers are posted through the main looper, so it is idled before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, engine.answers.get(CHANNEL).size());
    }

    @Test
    public void followingDroppedButStillFollowerIsLost() throws Exception {
        ok("account-add", account("i10b"));
        // i10bx is staged as both type 0 and type 1, then a second sync stages it as type 0 only;
        // the test expects it in list 111 afterwards.
        ok("friendship-add", friends("i10b", 0, "i10bx"));
        ok("friendship-add", friends("i10b", 1, "i10bx"));
        ok("friendship-sync", "{account:'i10b',type:0,date:0}");
        ok("friendship-add", friends("i10b", 0, "i10bx"));
        ok("friendship-sync", "{account:'i10b',type:0,date:0}");
        assertEquals("i10bx", pks(list("i10b", 111)));
    }

    @Test
    public void promotionsPastTheEndAnswerEmpty() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONArray items = new JSONArray();
        for (String id : new String[]{"i10c", "i10d"})
            items.put(new JSONObject().put("premium", false).put("time_expires", now + 3600).put("time_created", now)
                    .put("message", "").put("account", new JSONObject().put("id", id).put("username", "n" + id).put("picture", "p")));
        ok("promotions-add", new JSONObject().put("items", items).toString());
        // Offset 2 equals the number of live promotions, so the answer is an empty array rather
        // than no answer.
        assertEquals(0, ask("promotions-get", "{account:'i10c',offset:2}").getJSONArray("data").length());
    }

    @Test
    public void newProfileGetsCreationDate() throws Exception {
        ok("account-add", account("i10e"));
        ok("friendship-update", "{account:'i10e',item:" + user("i10ex", ",is_follower:true,is_new_follower:false") + "}");
        // A user written by friendship-update, with no sync, still gets a date_created above zero.
        assertTrue(item(list("i10e", 0), 0).getDouble("date_created") > 0);
    }
}
