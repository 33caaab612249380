/*
 * Bridges a Flutter app to native storage and network helpers. JSON requests arrive on two message
 * channels and must carry a string method, a string requestID and an object data; they are then
 * dispatched by method name. Most branches call a static client method with a callback, and that
 * callback builds a HashMap echoing method and requestID plus a data or success field, then sends
 * it as a new message on the channel the request came in on. Setup goes through getInstance, which
 * keeps one handler per process, stores the latest Context and registers both channels again when
 * a different messenger is passed. All requests share the static context, messenger and Realm
 * flag.
 */
package com.seldetor.instameter2.classes;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.annotation.NonNull;

import com.seldetor.instameter2.clients.AccountClient;
import com.seldetor.instameter2.clients.FriendshipClient;
import com.seldetor.instameter2.clients.LikersCommentersClient;
import com.seldetor.instameter2.clients.ListClient;
import com.seldetor.instameter2.clients.MediaClient;
import com.seldetor.instameter2.clients.PromotionClient;
import com.seldetor.instameter2.clients.PurchaseClient;
import com.seldetor.instameter2.clients.RealmClient;
import com.seldetor.instameter2.clients.SearchClient;
import com.seldetor.instameter2.clients.SettingsClient;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.JSONMessageCodec;
import io.realm.Realm;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no per-instance state: every field and the message handling are static, and the single
 * instance exists only to be returned from getInstance. Because of this, the Context, the
 * messenger and the Realm flag are shared by every channel registered through any call.
 */
public class BasicMessageChannelHandler {

    /**
     * Process-wide singleton. It is created once on the first getInstance call; the channels are
     * registered again whenever a later call brings another messenger.
     */
    private static BasicMessageChannelHandler handler;

    /** The messenger that the channels are registered on. */
    private static BinaryMessenger mMessenger;

    /**
     * Context from the most recent getInstance call, overwritten on each call. It is read later by
     * the realm-init branch, to initialise Realm, and by the older-API branch of cookies-clear, to
     * create the CookieSyncManager.
     */
    private static Context mContext;

    /**
     * Set by realm-init and cleared by realm-close. It keeps repeated realm-init requests from
     * calling RealmClient.initRealm again until a realm-close has run. It is static and is shared
     * by both channels.
     */
    private static boolean isRealmOpen = false;

    /**
     * Updates the stored context on every call, builds the handler on the first call, and
     * registers the channels on the messenger whenever it is not the one they are on, as when the
     * engine is recreated.
     */
    public static BasicMessageChannelHandler getInstance(@NonNull BinaryMessenger messenger, @NonNull Context context) {
        Log.w("BasicMessageChannelHand","INIT");
        // The context is stored before the null check, so even a call that finds the handler
        // already built and the messenger unchanged replaces the context that later requests will
        // use.
        mContext = context;
        if(BasicMessageChannelHandler.handler == null) {
            // On the first call the constructor registers the channels and records the messenger,
            // so the else branch below is not needed here.
            BasicMessageChannelHandler.handler = new BasicMessageChannelHandler(messenger);
        } else if (messenger != mMessenger) {
            // The messenger comparison is by reference. Passing the same messenger again does
            // nothing here, while a new one gets both channels set up on it and becomes the stored
            // messenger.
            register(messenger);
        }
        return BasicMessageChannelHandler.handler;
    }

    /**
     * Private so that instances come only from getInstance. Its only job is to register the two
     * channels on the first messenger.
     */
    private BasicMessageChannelHandler(@NonNull BinaryMessenger messenger){
        register(messenger);
    }

    /**
     * Dispatches one decoded message by its method name. The reply argument goes unused by the
     * branches below: results are sent later with channel.send as separate messages that carry the
     * request's requestID, so the Dart side has to match answers to requests by that ID. Most
     * results arrive in client callbacks, so the answer can come after this method has returned.
     * When a message is rejected, no branch matches, or a required key is missing, no message is
     * sent back.
     */
    private static void handleMessage(Object message, BasicMessageChannel.Reply reply, BasicMessageChannel channel) {
        Log.w("MainActivity", "OBJ: " + message);
        // JSONMessageCodec decodes a JSON object to JSONObject. A null message, or any other
        // top-level value such as an array, string or number, is dropped here without an answer.
        // The check compares exact classes, so only a plain JSONObject passes.
        if( message==null || message.getClass()!=JSONObject.class){
            return;
        }
        JSONObject request = (JSONObject) message;
        try {
            // All three keys must be present with exact types, or the whole message is ignored.
            // For example, {"method":"init-get","requestID":"4","data":{}} passes. The same
            // message with "requestID":4 fails, because the value is an Integer and not a String.
            // A "data" of JSON null also fails, because it is not a JSONObject.
            if(request.has("method") && request.get("method").getClass()==String.class && request.has("requestID") && request.get("requestID").getClass()==String.class && request.has("data") && request.get("data").getClass()==JSONObject.class){
                String method = request.getString("method");
                String requestID = request.getString("requestID");
                JSONObject params = request.getJSONObject("data");

                // Each case reads its parameters from params. If a key passes has() but cannot be
                // read as the requested type, the JSONException raised by getString, getInt,
                // getDouble or getBoolean ends the method in the catch below and no answer is
                // sent. An unknown method name falls through the switch and sends nothing.
                switch (method) {
                    case "realm-init": {
                        // Realm is only initialised once until it is closed again
                        if(!isRealmOpen){
                            isRealmOpen = true;
                            // The flag is set before the call, so if initRealm throws, later
                            // realm-init requests still skip initialisation until realm-close
                            // clears the flag.
                            RealmClient.initRealm(mContext);
                        }
                        Log.w("TAG", "REALM INIT");
                        // realm-init answers with success "true" on every path through this
                        // branch, including the path where initialisation is skipped because the
                        // flag is already set.
                        HashMap<String, Object> response = new HashMap<>();
                        response.put("method", method);
                        response.put("requestID", requestID);
                        response.put("success", "true");
                        channel.send(response);
                        break;
                    }
                    case "realm-close": {
                        // Clearing the flag first means the next realm-init request runs
                        // RealmClient.initRealm again. This branch answers synchronously with
                        // success "true", with no callback involved.
                        isRealmOpen = false;
                        Realm.getDefaultInstance().close();
                        Log.w("TAG", "REALM CLOSE");
                        HashMap<String, Object> response = new HashMap<>();
                        response.put("method", method);
                        response.put("requestID", requestID);
                        response.put("success", "true");
                        channel.send(response);
                        break;
                    }
                    case "settings-get": {
                        // Takes no parameters, so the data object may be empty. The items passed
                        // to the callback are returned unchanged under "data".
                        SettingsClient.get(items -> {
                            HashMap<String, Object> response = new HashMap<>();
                            response.put("method", method);
                            response.put("requestID", requestID);
                            response.put("data", items);
                            channel.send(response);
                        });
                        break;
                    }
                    case "settings-update": {
                        // Both keys are required. The push value is read with getBoolean, and the
                        // boolean result comes back as the string "true" or "false", as in every
                        // success-style answer in this handler, not as a JSON boolean.
                        if( params.has("account") && params.has("push") ){
                            SettingsClient.updatePush(params.getString("account"), params.getBoolean("push"), success -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("success", success ? "true" : "false");
                                channel.send(response);
                            });
                        }
                        break;
                    }
                    case "likerscommenters-add": {
                        if( params.has("account") && params.has("media") && params.has("type") && params.has("items") ){
                            String account = params.getString("account");
                            String media = params.getString("media");
                            int type = params.getInt("type");
                            // The numeric type is echoed in the answer next to success, so the
                            // receiver can tell which kind of bulk add finished when several are
                            // in flight. The items array is passed through unread.
                            LikersCommentersClient.addBulkLikersCommenters(account, media, params.getJSONArray("items"), type, success -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("type", type);
                                response.put("success", success ? "true" : "false");
                                channel.send(response);
                            });
                        }
                        break;
                    }
                    case "promotions-get": {
                        if( params.has("account") && params.has("offset") ){
                            String account = params.getString("account");
                            int offset = params.getInt("offset");

                            // An offset of 0 is served by RealmClient.getPromotionData. Any other
                            // offset goes to PromotionClient.getPromotions with that offset. For
                            // example, offset 0 answers from the Realm helper and offset 20
                            // answers from the promotion client.
                            if(offset==0){
                                RealmClient.getPromotionData(account, items -> {
                                    HashMap<String, Object> response = new HashMap<>();
                                    response.put("method", method);
                                    response.put("requestID", requestID);
                                    response.put("data", items);
                                    channel.send(response);
                                });
                                // Returns from handleMessage instead of breaking. Nothing follows
                                // the switch except the catch, so the effect matches a break.
                                return;
                            }

                            // Reached only for non-zero offsets. The answer has the same shape as
                            // the offset-0 path: method, requestID and data.
                            PromotionClient.getPromotions(account, offset, items -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("data", items);
                                channel.send(response);
                            });

                        }
                        break;
                    }
                    case "promotions-remove": {
                        if( params.has("account") ){
                            // Only the account is read. The boolean from the client becomes the
                            // "true"/"false" success string.
                            PromotionClient.removePromotion(params.getString("account"), success -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("success", success ? "true" : "false");
                                channel.send(response);
                            });
                        }
                        break;
                    }
                    case "promotions-add": {
                        if( params.has("items") ){
                            // Takes no account key: the items array alone is handed to
                            // PromotionClient.addBulkPromotions.
                            PromotionClient.addBulkPromotions(params.getJSONArray("items"), success -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("success", success ? "true" : "false");
                                channel.send(response);
                            });
                        }
                        break;
                    }
                    case "cookies-get": {
                        // Reads the WebView cookie string for one fixed site URL and returns it as
                        // "data". CookieManager.getCookie returns null when no cookies are stored,
                        // so "data" can be null.
                        CookieManager cookieManager = CookieManager.getInstance();
                        String cookies = cookieManager.getCookie("https://www.instagram.com");

                        HashMap<String, Object> response = new HashMap<>();
                        response.put("method", method);
                        response.put("requestID", requestID);
                        response.put("data", cookies);
                        channel.send(response);
                        break;
                    }
                    case "cookies-clear": {
                        CookieManager cookieManager = CookieManager.getInstance();
                        // removeAllCookies exists from API 21 on and takes an optional callback,
                        // which is null here. Older devices use the deprecated removeAllCookie,
                        // bracketed by a CookieSyncManager sync.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            CookieManager.getInstance().removeAllCookies(null);
                        } else {
                            // Uses the stored mContext, so on older API levels the context from
                            // the latest getInstance call must still be usable when a clear
                            // request arrives.
                            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(mContext);
                            cookieSyncManager.startSync();
                            CookieManager.getInstance().removeAllCookie();
                            cookieSyncManager.stopSync();
                        }
                        // The cookie string is read after the removal and sent back as "data", the
                        // same way cookies-get reports it. cookieManager and
                        // CookieManager.getInstance() refer to the same singleton.
                        String cookies = cookieManager.getCookie("https://www.instagram.com");

                        HashMap<String, Object> response = new HashMap<>();
                        response.put("method", method);
                        response.put("requestID", requestID);
                        response.put("data", cookies);
                        channel.send(response);
                        break;
                    }
                    case "list-clear-item": {

                        if( params.has("item") && params.has("type") ){
                            String item = params.getString("item");
                            int type = params.getInt("type");

                            HashMap<String, Object> response = new HashMap<>();
                            response.put("method", method);
                            response.put("requestID", requestID);
                            response.put("type", type);

                            // Only type 11 is handled here, through ListClient.clearItemActivity
                            // for one item. Any other type builds the response but never sends it.
                            if (type == 11) {
                                ListClient.clearItemActivity(item, success -> {
                                    response.put("success", success ? "true" : "false");
                                    channel.send(response);
                                });
                            }
                        }
                        break;
                    }
                    case "list-clear": {

                        if( params.has("account") && params.has("type") ){
                            String account = params.getString("account");
                            int type = params.getInt("type");

                            // The response map is filled with method, requestID and type before
                            // the client call, and the callback adds only success before sending.
                            // Every case below shares this one map.
                            HashMap<String, Object> response = new HashMap<>();
                            response.put("method", method);
                            response.put("requestID", requestID);
                            response.put("type", type);

                            // Type selects the list to clear: 1 runs clearUnfollowers, 2 runs
                            // clearUnfolloweds and 11 runs clearActivity. Any other value sends no
                            // answer.
                            switch (type) {
                                case 1:
                                    ListClient.clearUnfollowers(account, success -> {
                                        response.put("success", success ? "true" : "false");
                                        channel.send(response);
                                    });
                                    break;
                                case 2:
                                    ListClient.clearUnfolloweds(account, success -> {
                                        response.put("success", success ? "true" : "false");
                                        channel.send(response);
                                    });
                                    break;
                                case 11:
                                    ListClient.clearActivity(account, success -> {
                                        response.put("success", success ? "true" : "false");
                                        channel.send(response);
                                    });
                                    break;
                            }

                        }
                        break;
                    }
                    case "list-clear-new": {

                        if( params.has("account") && params.has("type") ){
                            String account = params.getString("account");
                            int type = params.getInt("type");

                            HashMap<String, Object> response = new HashMap<>();
                            response.put("method", method);
                            response.put("requestID", requestID);
                            response.put("type", type);

                            // Clears the "new" markers for one list, chosen by the same type
                            // numbers that list-get uses (0, 1, 2, 5, 6, 7, 11, 12, 13). Types 3,
                            // 4, 21, 22, 111 and any others match no case, so no answer is sent.
                            switch (type) {
                                case 0:
                                    ListClient.clearNewFollowers(account, success -> {
                                        response.put("success", success ? "true" : "false");
                                        channel.send(response);
                                    });
                                    break;
                                case 1:
                                    ListClient.clearNewUnfollowers(account, success -> {
                                        response.put("success", success ? "true" : "false");
                                        channel.send(response);
                                    });
                                    break;
                                case 2:
                                    ListClient.clearNewUnfolloweds(account, success -> {
                                        response.put("success", success ? "true" : "false");
                                        channel.send(response);
                                    });
                                    break;
                                case 5:
                                    ListClient.clearNewTopLikers(account, success -> {
                                        response.put("success", success ? "true" : "false");
                                        channel.send(response);
                                    });
                                    break;
                                case 6:
                                    ListClient.clearNewTopCommenters(account, success -> {
                                        response.put("success", success ? "true" : "false");
                                        channel.send(response);
                                    });
                                    break;
                                case 7:
                                    ListClient.clearNewGhosts(account, success -> {
                                        response.put("success", success ? "true" : "false");
                                        channel.send(response);
                                    });
                                    break;
                                case 11:
                                    ListClient.clearNewActivity(account, success -> {
                                        response.put("success", success ? "true" : "false");
                                        channel.send(response);
                                    });
                                    break;
                                case 12:
                                    ListClient.clearNewSecretAdmirers(account, success -> {
                                        response.put("success", success ? "true" : "false");
                                        channel.send(response);
                                    });
                                    break;
                                case 13:
                                    ListClient.clearNewBlockers(account, success -> {
                                        response.put("success", success ? "true" : "false");
                                        channel.send(response);
                                    });
                                    break;
                            }

                        }
                        break;
                    }
                    case "list-get": {

                        if( params.has("account") && params.has("offset") && params.has("type") ){
                            String account = params.getString("account");
                            int type = params.getInt("type");
                            int offset = params.getInt("offset");

                            // Unlike list-clear, the answer carries no type field. The receiver
                            // tells pages apart only by requestID. Each callback adds "data" to
                            // this shared map and sends it.
                            HashMap<String, Object> response = new HashMap<>();
                            response.put("method", method);
                            response.put("requestID", requestID);

                            // Type picks the source and offset pages through it. Types 0 to 13 use
                            // ListClient, 21 and 22 use SearchClient, and 111 uses
                            // ListClient.getLostFollowers. Types 8, 9 and 10, and any other
                            // unlisted value, send nothing.
                            switch (type) {
                                case 0: // followers
                                    ListClient.getFollowers(account, offset, items -> {
                                        response.put("data", items);
                                        channel.send(response);
                                    });
                                    break;
                                case 1: // unfollowers
                                    ListClient.getUnfollowers(account, offset, items -> {
                                        response.put("data", items);
                                        channel.send(response);
                                    });
                                    break;
                                case 2: // unfolloweds
                                    ListClient.getUnfolloweds(account, offset, items -> {
                                        response.put("data", items);
                                        channel.send(response);
                                    });
                                    break;
                                case 3: // not following you backs
                                    ListClient.getNotFollowingYouBacks(account, offset, items -> {
                                        response.put("data", items);
                                        channel.send(response);
                                    });
                                    break;
                                case 4: // you not following backs
                                    ListClient.getYouNotFollowingBacks(account, offset, items -> {
                                        response.put("data", items);
                                        channel.send(response);
                                    });
                                    break;
                                case 5: // top likers
                                    ListClient.getTopLikers(account, offset, items -> {
                                        response.put("data", items);
                                        channel.send(response);
                                    });
                                    break;
                                case 6: // top commenters
                                    ListClient.getTopCommenters(account, offset, items -> {
                                        response.put("data", items);
                                        channel.send(response);
                                    });
                                    break;
                                case 7: // ghosts
                                    ListClient.getGhosts(account, offset, items -> {
                                        response.put("data", items);
                                        channel.send(response);
                                    });
                                    break;
                                case 11: // activity
                                    ListClient.getActivity(account, offset, items -> {
                                        response.put("data", items);
                                        channel.send(response);
                                    });
                                    break;
                                case 12: // secret admirers
                                    ListClient.getSecretAdmirers(account, offset, items -> {
                                        response.put("data", items);
                                        channel.send(response);
                                    });
                                    break;
                                case 13: // blockers
                                    ListClient.getBlockers(account, offset, items -> {
                                        response.put("data", items);
                                        channel.send(response);
                                    });
                                    break;
                                case 21: // recent
                                    SearchClient.getRecent(account,  offset, items -> {
                                        response.put("data", items);
                                        channel.send(response);
                                    });
                                    break;
                                case 22: // search
                                    // Search also needs a "search" string in params. If it is
                                    // absent this case sends nothing, even though account, offset
                                    // and type were present.
                                    if( params.has("search") ){
                                        SearchClient.getSearch(account, params.getString("search"), offset, items -> {
                                            response.put("data", items);
                                            channel.send(response);
                                        });
                                    }
                                    break;
                                case 111: // lost followers
                                    ListClient.getLostFollowers(account, offset, items -> {
                                        response.put("data", items);
                                        channel.send(response);
                                    });
                                    break;
                            }
                        }
                        break;
                    }
                    case "blockers-get-unscanned": {

                        if( params.has("account") && params.has("date") ){
                            // The date is read as a double and passed through unchanged to
                            // FriendshipClient.getBlockersUnscanned. The returned items go back
                            // under "data".
                            FriendshipClient.getBlockersUnscanned(params.getString("account"), params.getDouble("date"), items -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("data", items);
                                channel.send(response);
                            });
                        }
                        break;
                    }
                    case "blockers-update-unscanned": {

                        if( params.has("account") && params.has("pk") && params.has("blocked") ){
                            String pk = params.getString("pk");
                            // Marks one user, identified by its pk string, with the given blocked
                            // flag for the account. The client's boolean comes back as the success
                            // string.
                            FriendshipClient.updateBlockersScanned(params.getString("account"), pk, params.getBoolean("blocked"), success -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("success", success ? "true" : "false");
                                channel.send(response);
                            });
                        }
                        break;
                    }
                    case "blockers-sync-unscanned": {

                        if( params.has("account") && params.has("date") ){
                            // Takes the same account and date pair as blockers-get-unscanned, but
                            // answers only with success instead of items.
                            FriendshipClient.syncBlockersScanned(params.getString("account"), params.getDouble("date"), success -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("success", success ? "true" : "false");
                                channel.send(response);
                            });
                        }
                        break;
                    }
                    case "media-get": {
                        if( params.has("account") && params.has("sort") && params.has("offset") ){
                            String account = params.getString("account");
                            int sort = params.getInt("sort");
                            int offset = params.getInt("offset");

                            // The sort value is echoed in the answer beside the data, so the
                            // receiver can match a page to the sort order it asked for.
                            MediaClient.getMedias(account, sort, offset, items -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("sort", sort);
                                response.put("data", items);
                                channel.send(response);
                            });

                        }

                        break;
                    }
                    case "media-get-unscanned": {
                        if( params.has("account") && params.has("type") ){
                            String account = params.getString("account");
                            int type = params.getInt("type");

                            // The type is echoed with the data so answers for different types can
                            // be told apart.
                            MediaClient.getMediaUnscanned(account, type, items -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("type", type);
                                response.put("data", items);
                                channel.send(response);
                            });
                        }

                        break;
                    }
                    case "media-add": {
                        if( params.has("account") && params.has("items") ){
                            // Both account and items are required. The items array is forwarded
                            // without being inspected here.
                            MediaClient.addBulkMedias(params.getString("account"), params.getJSONArray("items"), success -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("success", success ? "true" : "false");
                                channel.send(response);
                            });
                        }
                        break;
                    }
                    case "media-sync": {
                        if( params.has("account") ){
                            String account = params.getString("account");

                            // The sync result is returned as "data", not as a success string, so
                            // the receiver gets whatever object MediaClient.syncMedias produces.
                            MediaClient.syncMedias(account, data -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("data", data);
                                channel.send(response);
                            });
                        }
                        break;
                    }
                    case "purchase-add": {
                        if( params.has("account") && params.has("items") ){
                            // The same pattern as media-add: account plus items array in, success
                            // string out.
                            PurchaseClient.addBulkPurchases(params.getString("account"), params.getJSONArray("items"), success -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("success", success ? "true" : "false");
                                channel.send(response);
                            });
                        }
                        break;
                    }
                    case "purchase-get": {
                        if( params.has("account") && params.has("token") ){
                            // The branch runs only when both account and token are present.
                            // PurchaseClient.getPurchases is called without arguments, and its
                            // data is logged and then returned whole under "data".
                            PurchaseClient.getPurchases( data -> {
                                Log.w("TAG", "getPurchases: "+data.toString());
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("data", data);
                                channel.send(response);
                            });
                        }
                        break;
                    }
                    case "purchase-remove": {
                        if( params.has("account") && params.has("transaction") ){
                            // Removes one purchase, identified by its transaction string, for the
                            // account.
                            PurchaseClient.removePurchase(params.getString("account"), params.getString("transaction"), success -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("success", success ? "true" : "false");
                                channel.send(response);
                            });
                        }
                        break;
                    }
                    case "media-friendship-get": {
                        if( params.has("account") && params.has("pk") && params.has("offset") && params.has("type") ){
                            String account = params.getString("account");
                            String pk_friend = params.getString("pk");
                            int type = params.getInt("type");
                            int offset = params.getInt("offset");

                            // The pk parameter is passed as the friend's identifier together with
                            // type and offset. The type is echoed so concurrent pages for
                            // different types stay distinguishable.
                            MediaClient.getMediasFriendship(account, pk_friend, type, offset, items -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("type", type);
                                response.put("data", items);
                                channel.send(response);
                            });

                        }

                        break;
                    }
                    case "friendship-update": {
                        if( params.has("account") && params.has("item") ){

                            String account = params.getString("account");
                            // Passes the nested item object as it stands. getJSONObject throws if
                            // item is not an object, which ends in the catch with no answer.
                            FriendshipClient.updateFriendshipDetails(account, params.getJSONObject("item"), success -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("success", success ? "true" : "false");
                                channel.send(response);
                            });

                        }
                        break;
                    }
                    case "friendship-update-status": {
                        if( params.has("account") && params.has("item") ){

                            String account = params.getString("account");
                            // Unlike friendship-update, this answers with the updated item under
                            // "data" rather than a success string.
                            FriendshipClient.updateFriendshipFollowStatus(account, params.getJSONObject("item"), item -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("data", item);
                                channel.send(response);
                            });

                        }
                        break;
                    }
                    case "friendship-add": {
                        if( params.has("account") && params.has("type") && params.has("items") ){
                            String account = params.getString("account");
                            int type = params.getInt("type");
                            // The type is sent both to the client and back in the answer, like
                            // likerscommenters-add.
                            FriendshipClient.addBulkFriendships(account, params.getJSONArray("items"), type, success -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("type", type);
                                response.put("success", success ? "true" : "false");
                                channel.send(response);
                            });

                        }
                        break;
                    }
                    case "friendship-sync": {
                        if( params.has("type") && params.has("date") && params.has("account") ){
                            String account = params.getString("account");
                            int type = params.getInt("type");

                            // Date must be present for the branch to run, but only type 1 reads
                            // it. Type 0 runs syncFriendshipsLost with the account alone, and any
                            // other type sends nothing.
                            if(type==0){

                                FriendshipClient.syncFriendshipsLost(account, success -> {
                                    HashMap<String, Object> response = new HashMap<>();
                                    response.put("method", method);
                                    response.put("requestID", requestID);
                                    response.put("type", type);
                                    response.put("success", success ? "true" : "false");
                                    channel.send(response);
                                });

                            } else if (type==1) {

                                // getDouble on date is evaluated here, so a non-numeric date
                                // throws JSONException before the client is called.
                                FriendshipClient.syncFriendshipsLostUpdated(account, params.getDouble("date"), success -> {
                                    HashMap<String, Object> response = new HashMap<>();
                                    response.put("method", method);
                                    response.put("requestID", requestID);
                                    response.put("type", type);
                                    response.put("success", success ? "true" : "false");
                                    channel.send(response);
                                });

                            }

                        }
                        break;
                    }
                    case "friendship-clear": {
                        if( params.has("account") ){
                            // Clears the temporary friendship data for one account and reports
                            // success.
                            FriendshipClient.clearFriendshipsTemp(params.getString("account"), success -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("success", success ? "true" : "false");
                                channel.send(response);
                            });
                        }

                        break;
                    }
                    case "account-logged": {

                        if( params.has("account") ){
                            // Records the given account as the logged one through AccountClient.
                            AccountClient.updateAccountLogged(params.getString("account"), success -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("success", success ? "true" : "false");
                                channel.send(response);
                            });
                        }
                        break;
                    }
                    case "account-add": {

                        // The only write branch with no key check here: the whole params object
                        // goes to AccountClient.addAccount, which does its own reading.
                        AccountClient.addAccount(params, success -> {
                            HashMap<String, Object> response = new HashMap<>();
                            response.put("method", method);
                            response.put("requestID", requestID);
                            response.put("success", success ? "true" : "false");
                            channel.send(response);
                        });

                        break;
                    }
                    case "account-remove": {
                        if( params.has("account") ){

                            AccountClient.removeAccount(params.getString("account"), success -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("success", success ? "true" : "false");
                                channel.send(response);
                            });

                        }
                        break;
                    }
                    case "account-get": {

                        // Takes no parameters and returns the logged account data as "data".
                        AccountClient.getAccountLogged( data -> {
                            HashMap<String, Object> response = new HashMap<>();
                            response.put("method", method);
                            response.put("requestID", requestID);
                            response.put("data", data);
                            channel.send(response);
                        });
                        break;
                    }
                    case "dashboard-get": {

                        if( params.has("account") ){

                            String account = params.getString("account");

                            // Two dependent calls: the purchases are loaded first, and their
                            // upgrade state decides how the dashboard is built. The answer is sent
                            // only from the inner callback, after both steps finish.
                            PurchaseClient.getPurchases( purchases -> {

                                boolean isPurchased = purchases.containsKey("is_upgraded");
                                // isUpgraded is true only when the map holds "is_upgraded" and its
                                // value equals Boolean true. For example, {"is_upgraded": true}
                                // gives true, a map without the key gives false, and
                                // {"is_upgraded": "true"} gives false, because a String never
                                // equals a Boolean.
                                boolean isUpgraded = (isPurchased) ? purchases.get("is_upgraded").equals(true) : isPurchased;

                                // account is captured from the outer scope, so the dashboard is
                                // built for the requested account using the upgrade state from the
                                // purchases step.
                                RealmClient.getDashboardData(account, isUpgraded, data -> {
                                    HashMap<String, Object> response = new HashMap<>();
                                    response.put("method", method);
                                    response.put("requestID", requestID);
                                    response.put("data", data);
                                    channel.send(response);
                                });

                            });
                        }
                        break;
                    }
                    case "insights-get": {

                        if( params.has("account") ){
                            String account = params.getString("account");

                            // Returns the insights object for the account under "data".
                            RealmClient.getInsightsData(account, data -> {
                                HashMap<String, Object> response = new HashMap<>();
                                response.put("method", method);
                                response.put("requestID", requestID);
                                response.put("data", data);
                                channel.send(response);
                            });
                        }
                        break;
                    }
                    case "init-get": {
                        // Like account-get, this needs no parameters, so an empty data object is
                        // enough for the request to pass validation.
                        RealmClient.getInitData(data -> {
                            HashMap<String, Object> response = new HashMap<>();
                            response.put("method", method);
                            response.put("requestID", requestID);
                            response.put("data", data);
                            channel.send(response);
                        });
                        break;
                    }

                }
            }

        }catch (JSONException e){
            // Catches only JSONException, thrown by the typed getters and by request.get. The
            // error is logged and the request gets no answer. Other exceptions raised during
            // dispatch are not caught here.
            Log.w("MainActivity", e.toString());
        }
    }

    /**
     * Registers both channels on the given messenger and records it as the current one. Both calls
     * in getInstance depend on this assignment, which is what lets the next call compare
     * messengers.
     */
    private static void register(@NonNull  BinaryMessenger messenger) {
        Log.w("BasicMessageChannelHand","register");
        // Recorded before the channels are built, so mMessenger always names the messenger the
        // latest registration used.
        mMessenger = messenger;
        // Each lambda captures its own channel object, so answers go back on the channel the
        // request arrived on. Setting a handler on a channel name replaces any earlier handler for
        // that name on the same messenger.
        final BasicMessageChannel<Object> basicMessageChannel = new BasicMessageChannel<>( messenger, "flutter-followmeter", JSONMessageCodec.INSTANCE );
        basicMessageChannel.setMessageHandler( (message, reply) -> handleMessage(message, reply, basicMessageChannel));

        // A second channel with its own name uses the same codec and the same dispatcher. Requests
        // on either channel see the same static state, including the Realm flag.
        final BasicMessageChannel<Object> basicMessageChannelBack = new BasicMessageChannel<>( messenger, "flutter-followmeter-background", JSONMessageCodec.INSTANCE );
        basicMessageChannelBack.setMessageHandler( (message, reply) -> handleMessage(message, reply, basicMessageChannelBack));
    }
}
