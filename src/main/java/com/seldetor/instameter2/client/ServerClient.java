/*
 * Sends the app's account, message, promotion, settings and purchase requests to one JSON HTTP
 * backend, copies the replies into Realm and reports each outcome as an event on MainThreadBus.
 * Each public method builds a JSON envelope of "request" (a method name, sometimes a table),
 * "data" and "credentials" (mostly the account pk and server token taken from Helper), posts it
 * with the shared static AsyncHttpClient and handles the reply in an anonymous
 * JsonHttpResponseHandler. A reply counts as accepted only when its body's "code" field is 200,
 * whatever the HTTP status. Database changes made in a callback are grouped in one Realm
 * transaction that is committed at the end, or, in most handlers, cancelled through
 * RealmClient.cancelTransaction when a JSONException cuts it short. Methods that take an attempt
 * counter call themselves again with attempt + 1 until kEndpointRetryCount is reached, and then
 * post a failure event.
 */
package com.seldetor.instameter2.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.seldetor.instameter2.Helper;
import com.seldetor.instameter2.MainActivity;
import com.seldetor.instameter2.MyDatabase;
import com.seldetor.instameter2.bus.BusDataAlertAction;
import com.seldetor.instameter2.bus.BusDataAlertInstagram;
import com.seldetor.instameter2.bus.BusDataAlertPurchase;
import com.seldetor.instameter2.bus.BusDataAlertRestore;
import com.seldetor.instameter2.bus.BusDataAlertServer;
import com.seldetor.instameter2.bus.MainThreadBus;
import com.seldetor.instameter2.realm.Account;
import com.seldetor.instameter2.realm.Discover;
import com.seldetor.instameter2.realm.Message;
import com.seldetor.instameter2.realm.Notification;
import com.seldetor.instameter2.realm.Purchase;
import com.seldetor.instameter2.realm.Relationship;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and requests go through the shared httpClient field, so no instance of
 * this class is needed to send anything.
 */
public class ServerClient extends AsyncHttpClient {
    /**
     * One client is shared by all methods, so every request and its callback is queued on the same
     * AsyncHttpClient.
     */
    private static final AsyncHttpClient httpClient = new AsyncHttpClient();
    private static final String TAG = "ServerClient";
    /**
     * Endpoint names are appended to this value by plain concatenation in getAbsoluteUrl, so it
     * has to end with a slash and the names below must not start with one.
     */
    private static final String kEndpointHost = "https://api.meter.example/";
    private static final String kAPIEndpointAccount = "account";
    private static final String kAPIEndpointMessages = "messages";
    private static final String kEndpointPurchase = "purchase";
    /**
     * Promotion posts (addCommunityFollowers) and the promotion list (getCommunityFollowers) share
     * this path and are told apart only by the request method, "post" or "get".
     */
    private static final String kAPIEndpointFollowers = "promotions/followers";
    /**
     * Compared with attempt < kEndpointRetryCount: a chain started at attempt 0 sends up to four
     * requests (attempts 0, 1, 2, 3) before the final failure event, while one started at 1 sends
     * three.
     */
    private static final int kEndpointRetryCount = 3;

    private static String getAbsoluteUrl(String relativeUrl) {
        return kEndpointHost + relativeUrl;
    }

    /**
     * Registers a newly logged-in account from the bundle's id, username, picture and "instagram"
     * values, then stores the server's reply as the Realm Account, sets up first-run data for
     * accounts not yet in Realm and rewrites the MyDatabase login row. The outcome reaches the UI
     * as a BusDataAlertInstagram event: kTypeLoginSuccess, kTypeLoginError when the reply can't be
     * parsed on the last attempt, or kTypeLoginFail when the request can't be built or sent.
     */
    public static void addAccount(final Context ctx, final Bundle bundle, final String cookies, final int attempt) {
        try {
            // The app's versionName is sent as "version"; if the package lookup throws
            // NameNotFoundException nothing is sent and control drops to the retry block at the
            // end of the method.
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);

            //request
            JSONObject request = new JSONObject();
            request.put("method", "add");

            JSONObject accountObject = new JSONObject();
            accountObject.put("id", bundle.getString("id"));
            accountObject.put("username", bundle.getString("username"));
            accountObject.put("picture", bundle.getString("picture"));

            JSONObject credentialsObject = new JSONObject();
            credentialsObject.put("instagram", bundle.getString("instagram"));

            JSONObject dataObject = new JSONObject();
            dataObject.put("account", accountObject);
            dataObject.put("credentials", credentialsObject);
            dataObject.put("version", pInfo.versionName);
            dataObject.put("device", "android");

            JSONObject postObject = new JSONObject();
            postObject.put("request", request);
            postObject.put("data", dataObject);
            // The envelope keeps its credentials key but holds an empty string here; the server
            // token stored on the account comes from this call's reply, under data.credentials
            // "server".
            postObject.put("credentials", "");

            // StringEntity can throw UnsupportedEncodingException, which is caught below and leads
            // to the same retry path as a build failure.
            StringEntity entity = new StringEntity(postObject.toString());
            httpClient.post(ctx, getAbsoluteUrl(kAPIEndpointAccount), entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        Realm realm;
                        // The do/while(false) block runs once: break after a successful write
                        // falls through to the success event, while a reply whose code isn't 200
                        // hits the return below, so it posts no event and starts no retry.
                        do {
                            if (response.getInt("code") == 200) {
                                JSONObject dataObject = response.getJSONObject("data");
                                JSONObject accountObject = dataObject.getJSONObject("account");
                                JSONObject credentialsObject = dataObject.getJSONObject("credentials");

                                final String accountId = accountObject.getString("id");
                                SharedPreferences sharedPreferences = ctx.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                                // The "b" + accountId preference is seeded with 0 only when
                                // absent, so a value left by an earlier login of the same account
                                // survives.
                                if(!sharedPreferences.contains("b" + accountId)) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putInt("b" + accountId, 0);
                                    editor.commit();
                                }

                                //insert instagram account into realm as logged in
                                final long timeCurrent = System.currentTimeMillis() / 1000l;
                                final SharedPreferences prefs = ctx.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                                // Everything up to commitTransaction is one write. A JSONException
                                // on the way cancels it in the catch below.
                                realm = Realm.getDefaultInstance();
                                // The transaction opens before the account lookup so the lookup,
                                // the migration and the account update all run inside the one
                                // write that is committed or cancelled as a whole.
                                realm.beginTransaction();
                                Account accountRealm = RealmClient.getAccountById(accountId);
                                // isValid() treats an object that was deleted from Realm as
                                // missing, so a removed account goes through the first-run branch
                                // again.
                                if(accountRealm == null || !accountRealm.isValid()) {
                                    accountRealm = new Account();
                                    accountRealm.pk = accountId;
                                    // A new account is flagged for both first scans; the branch
                                    // also runs only for accounts that aren't in Realm yet, so an
                                    // account already stored never has migration data or a welcome
                                    // message added twice.
                                    accountRealm.firstScanRequired = true;
                                    accountRealm.firstScanEngagementRequired = true;
                                    accountRealm.date_created = timeCurrent;

                                    //check if migrated from previous versions
                                    String pathname = ctx.getDatabasePath("ndb3.db").toString();
                                    File file = new File(pathname);
                                    if(file.exists() && !file.isDirectory()) {
                                        MyDatabase database = new MyDatabase(ctx);

                                        try {
                                            MessageDigest md = MessageDigest.getInstance("SHA-256");
                                            // The server token from the reply is split on dots and
                                            // its second piece, tmp[1], goes into the rebuilt
                                            // purchase payloads below; a token missing the
                                            // "server" key throws JSONException, which cancels the
                                            // whole transaction in the outer catch.
                                            String tmp[] = credentialsObject.getString("server").split("\\.");

                                            Cursor cursorAccount = database.getAccountById(accountId);
                                            if(cursorAccount.moveToFirst()) {
                                                String id = cursorAccount.getString(cursorAccount.getColumnIndex("id"));
                                                String t = cursorAccount.getString(cursorAccount.getColumnIndex("t"));
                                                String t2 = cursorAccount.getString(cursorAccount.getColumnIndex("t2"));

                                                //engagement activity
                                                md.update(("1" + id + t + t2 + "4").getBytes());
                                                if (prefs.contains(new String(Hex.encodeHex(md.digest())))) {
                                                    Purchase purchaseData = new Purchase();
                                                    purchaseData._account = accountId;
                                                    purchaseData.date_created = timeCurrent;
                                                    purchaseData.type = "engagement";
                                                    // Because the payload uses the new server token
                                                    // piece, the migrated purchase is bound to the token
                                                    // issued by this login rather than to the old t and
                                                    // t2 values.
                                                    purchaseData.payload = Helper.md5("1" + accountId + tmp[1] + "4");
                                                    purchaseData.transaction = "";
                                                    realm.copyToRealmOrUpdate(purchaseData);
                                                }

                                                //insight activity
                                                md.reset();
                                                // Same check for the "insight" record, with a
                                                // trailing "1" instead of "4" both in the hashed
                                                // string and in the md5 payload.
                                                md.update(("1" + id + t + t2 + "1").getBytes());
                                                if (prefs.contains(new String(Hex.encodeHex(md.digest())))) {
                                                    Purchase purchaseData = new Purchase();
                                                    purchaseData._account = accountId;
                                                    purchaseData.date_created = timeCurrent;
                                                    purchaseData.type = "insight";
                                                    purchaseData.payload = Helper.md5("1" + accountId + tmp[1] + "1");
                                                    purchaseData.transaction = "";
                                                    realm.copyToRealmOrUpdate(purchaseData);
                                                }
                                            }

                                            // Every legacy user row for this account becomes a
                                            // Relationship stamped with the current time; the
                                            // single-letter columns are mapped to the relationship
                                            // fields as shown, and integer flags count as true
                                            // when greater than 0.
                                            Cursor cursorUser = database.getUsersById(accountId);
                                            while (cursorUser.moveToNext()) {
                                                Relationship relationship = new Relationship();
                                                // Only the part of the stored id before the first
                                                // colon is kept, e.g. "123:456" becomes "123".
                                                relationship.id = cursorUser.getString(cursorUser.getColumnIndex("id")).split(":")[0];
                                                relationship.username = cursorUser.getString(cursorUser.getColumnIndex("n"));
                                                relationship.picture = cursorUser.getString(cursorUser.getColumnIndex("p"));

                                                relationship.countMediaLiked = cursorUser.getInt(cursorUser.getColumnIndex("l"));
                                                relationship.countMediaCommented = cursorUser.getInt(cursorUser.getColumnIndex("c"));

                                                relationship.accountId = cursorUser.getString(cursorUser.getColumnIndex("u"));
                                                relationship.timeCreated = timeCurrent;
                                                relationship.timeUpdated = timeCurrent;
                                                relationship.follower = cursorUser.getInt(cursorUser.getColumnIndex("fb")) > 0;
                                                relationship.timeFollow = 0;
                                                relationship.following = cursorUser.getInt(cursorUser.getColumnIndex("f")) > 0;
                                                relationship.newFollower = cursorUser.getInt(cursorUser.getColumnIndex("nf")) > 0;
                                                relationship.unfollower = cursorUser.getInt(cursorUser.getColumnIndex("uf")) > 0;
                                                realm.copyToRealm(relationship);
                                            }
                                        } catch(NoSuchAlgorithmException | NullPointerException | NumberFormatException exception) {
                                            //skip the rest of the migration
                                        }

                                        database.close();
                                    }

                                    // The welcome message is written only for accounts new to
                                    // Realm, from sender "0" and addressed to the account itself.
                                    Message messageData = new Message();
                                    // The id is accountId + ":" + timeCurrent; the colon matters
                                    // because getAccountMessages deletes local messages whose id
                                    // has no colon, so this message survives every sync.
                                    messageData.id = accountId + ":" + timeCurrent;
                                    messageData.to = accountId;
                                    messageData.from = "0";
                                    messageData.timeCreated = timeCurrent;
                                    messageData.timeUpdated = timeCurrent;
                                    // The message text is kept Base64-encoded in the source and
                                    // decoded to a String when the message is inserted.
                                    byte[] valueDecoded = Base64.decodeBase64(new String("VGhhbmsgeW91IGZvciBkb3dubG9hZGluZyBGb2xsb3dNZXRlciEgDQotIFRhcCB0aGUgcmVmcmVzaCBidXR0b24gYmVsb3cgdGhlIG1ldGVyIHRvIGNoZWNrIGZvciBuZXcgdW5mb2xsb3dlcnMNCi0gVGFwIHRoZSBtZXRlciB0byBzZWUgaW5zaWdodHMgaG93IHRvIGltcHJvdmUgeW91ciBhY2NvdW50DQpCZWZvcmUgc3VibWl0dGluZyBhIHF1ZXN0aW9uLCBwbGVhc2UgcmVhZCB0aGUgRkFRcyBmb3VuZCBvbiB0aGUgU2V0dGluZ3Mgc2NyZWVuLiBFbmpveSE=").getBytes());
                                    messageData.message = new String(valueDecoded);
                                    realm.copyToRealmOrUpdate(messageData);

                                    // The four starting notifications get distinct times from
                                    // timeCurrent-2 to timeCurrent+1, which orders them as
                                    // message, discover, ghost, admire.
                                    RealmClient.addAccountNotificationWithRealm(realm, accountId, timeCurrent-2, Notification.kMessage);
                                    RealmClient.addAccountNotificationWithRealm(realm, accountId, timeCurrent-1, Notification.kDiscover);
                                    RealmClient.addAccountNotificationWithRealm(realm, accountId, timeCurrent+1, Notification.kAdmire);
                                    RealmClient.addAccountNotificationWithRealm(realm, accountId, timeCurrent, Notification.kGhost);
                                }
                                // These fields are refreshed on every login, for new and existing
                                // accounts alike, so a re-login overwrites username, picture, both
                                // tokens and cookies with the latest values.
                                accountRealm.profile_pic_url = accountObject.getString("picture");
                                accountRealm.username = accountObject.getString("username");
                                accountRealm.token = credentialsObject.getString("server");
                                accountRealm.tokenInstagram = credentialsObject.getString("instagram");
                                // The push token is read from MyPreferences under
                                // "registration_id-" + accountId and defaults to an empty string
                                // when none is stored yet.
                                accountRealm.tokenPush = prefs.getString("registration_id-" + accountId, "");
                                accountRealm.date_updated = timeCurrent;
                                accountRealm.is_logged = true;
                                accountRealm.cookie = cookies;
                                // copyToRealmOrUpdate handles both cases: it inserts the unmanaged
                                // Account built above or writes back the managed one found by the
                                // lookup.
                                realm.copyToRealmOrUpdate(accountRealm);
                                realm.commitTransaction();
                                // The app's screens read the logged-in account from MyDatabase: this one, alone.
                                MyDatabase database = new MyDatabase(ctx);
                                database.logout();
                                // Values are read from accountRealm after the commit, so the
                                // legacy row receives exactly the tokens, username and picture
                                // just stored in Realm.
                                database.insertUser(accountId, accountRealm.tokenInstagram, accountRealm.token, accountRealm.username, accountRealm.profile_pic_url);
                                database.close();
                                // Leaves the do/while block to post kTypeLoginSuccess; only this
                                // path reaches the success event.
                                break;
                            }
                            // Reached for any reply code other than 200: the method ends with no
                            // Realm change, no event and no retry.
                            return;
                        }
                        while(false);

                        //notify the UI
                        BusDataAlertInstagram data = new BusDataAlertInstagram();
                        data.type = BusDataAlertInstagram.kTypeLoginSuccess;
                        new MainThreadBus().post(data);
                    } catch(JSONException e) {
                        Log.w(TAG, e.getLocalizedMessage());
                        // Undoes whatever the open transaction had written, then retries; after
                        // the last attempt a parse problem yields kTypeLoginError, unlike the
                        // kTypeLoginFail used for send and build failures.
                        RealmClient.cancelTransaction();

                        if(attempt < kEndpointRetryCount)
                            ServerClient.addAccount(ctx, bundle, cookies, attempt + 1);
                        else {
                            BusDataAlertInstagram data = new BusDataAlertInstagram();
                            data.type = BusDataAlertInstagram.kTypeLoginError;
                            new MainThreadBus().post(data);
                        }
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Transport failures and non-JSON bodies end up here; they retry with the same
                    // bundle and cookies and finish with kTypeLoginFail.
                    Log.w(TAG, throwable.getLocalizedMessage());
                    if(attempt < kEndpointRetryCount)
                        ServerClient.addAccount(ctx, bundle, cookies, attempt + 1);
                    else {
                        BusDataAlertInstagram data = new BusDataAlertInstagram();
                        data.type = BusDataAlertInstagram.kTypeLoginFail;
                        new MainThreadBus().post(data);
                    }
                }
            });
            // The request is only queued at this point; the retry block below runs only when
            // building the request threw.
            return;
        } catch(JSONException e) {
            Log.w(TAG, e.getLocalizedMessage());
        } catch(UnsupportedEncodingException e) {
            Log.w(TAG, e.getLocalizedMessage());
        } catch(PackageManager.NameNotFoundException e) {
            Log.w(TAG, e.getLocalizedMessage());
        }

        //retry
        if(attempt < kEndpointRetryCount)
            ServerClient.addAccount(ctx, bundle, cookies, attempt + 1);
        else {
            BusDataAlertInstagram data = new BusDataAlertInstagram();
            data.type = BusDataAlertInstagram.kTypeLoginFail;
            new MainThreadBus().post(data);
        }
    }

    //static helper
    private static void addAccountMessageError(long id) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Local message ids are compared as strings, e.g. id 1700 matches a Message whose id is
        // "1700"; if several match only the first is marked.
        RealmResults<Message> results = realm.where(Message.class).equalTo("id", String.valueOf(id)).findAll();
        if(results.size() > 0)
            results.first().status = Message.kStatusError;
        // With no matching message the transaction commits empty, and the refresh event is posted
        // anyway.
        realm.commitTransaction();

        BusDataAlertAction data = new BusDataAlertAction();
        data.type = BusDataAlertAction.typeMessagesUpdateData;
        new MainThreadBus().post(data);
    }

    /**
     * Downloads the account's message list with method "sync" and replaces the locally cached
     * copies. Failures are only logged: there is no retry and no UI event, and a reply code other
     * than 200 leaves the database untouched.
     */
    public static void getAccountMessages(final Context ctx, final Helper helper) {
        try {
            JSONObject credentialsObject = new JSONObject();
            credentialsObject.put("id", helper.account.pk);
            credentialsObject.put("token", helper.account.token);

            //request
            JSONObject request = new JSONObject();
            request.put("method", "sync");

            //data
            JSONObject accountObject = new JSONObject();
            accountObject.put("id", helper.account.pk);

            JSONObject dataObject = new JSONObject();
            dataObject.put("account", accountObject);

            JSONObject dataMain = new JSONObject();
            dataMain.put("request", request);
            dataMain.put("data", dataObject);
            dataMain.put("credentials", credentialsObject);

            StringEntity entity = new StringEntity(dataMain.toString());
            httpClient.post(ctx, getAbsoluteUrl(kAPIEndpointMessages), entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response.getInt("code") == 200) {
                            JSONArray dataArray = response.getJSONArray("data");
                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();

                            //remove all local messages which were ghosts
                            RealmResults<Message> results = RealmClient.getMessages(helper.account.pk);
                            for(Message msg : results) {
                                if(msg.id.split(":").length == 1)
                                    msg.deleteFromRealm();
                            }

                            //reset messages notification count
                            SharedPreferences sharedPreferences = ctx.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // The "nm" + pk counter is set to 0 on every accepted reply, even an
                            // empty one, and is written before the Realm transaction commits, so a
                            // later JSONException doesn't restore it.
                            editor.putInt("nm" + helper.account.pk, 0);
                            editor.commit();

                            boolean messageUnread = false;
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject obj = dataArray.getJSONObject(i);

                                //build message
                                Message m = new Message();
                                m.id = obj.getString("id");
                                m.to = obj.getString("to");
                                m.from = obj.getString("from");
                                // Message text arrives Base64-encoded and is decoded to a String
                                // before storage.
                                byte[] valueDecoded = Base64.decodeBase64(obj.getString("message").getBytes());
                                m.message = new String(valueDecoded);
                                // Both times arrive as strings and are parsed to long seconds;
                                // time_read 0 means the message hasn't been read.
                                m.timeCreated = Long.parseLong(obj.getString("time_created"));
                                m.timeRead = Long.parseLong(obj.getString("time_read"));
                                m.status = Message.kStatusOk; //all from server are delivered

                                //unread message addressed to this account
                                if(m.to.equals(helper.account.pk) && m.timeRead == 0)
                                    messageUnread = true;

                                // copyToRealmOrUpdate replaces a stored message with the same
                                // primary key, so syncing twice doesn't duplicate messages.
                                realm.copyToRealmOrUpdate(m);
                            }

                            if(messageUnread == true) {
                                // At most one message notification is added per sync however many
                                // unread messages arrived; the event is posted before the commit
                                // below.
                                RealmClient.addAccountNotificationWithRealm(realm, helper.account.pk, System.currentTimeMillis() / 1000l, Notification.kMessage); //reply
                                BusDataAlertAction data = new BusDataAlertAction();
                                data.type = BusDataAlertAction.typeMainNewNotification;
                                new MainThreadBus().post(data);
                            }

                            // A JSONException part-way through the list leaves this transaction
                            // uncommitted, and the catch below cancels it.
                            realm.commitTransaction();
                        }
                    }
                    catch(JSONException e) {
                        Log.w(TAG, e.getLocalizedMessage());
                        RealmClient.cancelTransaction();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // No retry and no UI event: a failed sync leaves the local messages as they
                    // were.
                    Log.w(TAG, "onFailure: " + throwable.getLocalizedMessage());
                }
            });
        } catch(JSONException e) {
            Log.w(TAG, e.getLocalizedMessage());
        } catch(UnsupportedEncodingException e) {
            Log.w(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Sends message text for the current account and, on an accepted reply, swaps the locally
     * stored Message whose id is String.valueOf(id) for a delivered copy under the server's id.
     * Every failure path, including build errors, marks that local message as an error through
     * addAccountMessageError.
     */
    public static void addAccountMessage(final Context ctx, final Helper helper, final String message, final long id) {
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);

            //credentials
            JSONObject credentialsObject = new JSONObject();
            credentialsObject.put("id", helper.account.pk);
            credentialsObject.put("token", helper.account.token);

            //request
            JSONObject request = new JSONObject();
            request.put("method", "add");

            //data
            JSONObject accountObject = new JSONObject();
            accountObject.put("id", helper.account.pk);

            JSONObject dataObject = new JSONObject();
            dataObject.put("account", accountObject);
            // The text is sent as given; the server's copies come back Base64-encoded, which
            // getAccountMessages decodes.
            dataObject.put("message", message);
            dataObject.put("version", pInfo.versionName);
            dataObject.put("device", "android");

            JSONObject dataMain = new JSONObject();
            dataMain.put("request", request);
            dataMain.put("data", dataObject);
            dataMain.put("credentials", credentialsObject);

            StringEntity entity = new StringEntity(dataMain.toString());
            httpClient.post(ctx, getAbsoluteUrl(kAPIEndpointMessages), entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response.getInt("code") == 200) {
                            JSONObject dataObject = response.getJSONObject("data");

                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            // The id changes from the local number to the server's id, so the
                            // message is rebuilt as a new object and the old row deleted instead
                            // of being edited in place.
                            RealmResults<Message> results = realm.where(Message.class).equalTo("id", String.valueOf(id)).findAll();
                            if(results.size() > 0) {
                                Message item = results.first();

                                Message m = new Message();
                                m.id = dataObject.getString("id");
                                m.status = Message.kStatusOk; //mark as delivered
                                m.from = item.from;
                                m.to = item.to;
                                m.message = item.message;
                                // timeCreated becomes the time the server accepted the message,
                                // not the time it was first stored locally.
                                m.timeCreated = System.currentTimeMillis() / 1000l;
                                m.timeRead = 0;

                                //remove from cache
                                results.deleteAllFromRealm();
                                realm.copyToRealmOrUpdate(m);
                            }
                            // If no local message matched, the commit writes nothing but the
                            // refresh event is still posted.
                            realm.commitTransaction();

                            BusDataAlertAction data = new BusDataAlertAction();
                            data.type = BusDataAlertAction.typeMessagesUpdateData;
                            new MainThreadBus().post(data);
                        }
                    } catch(JSONException e) {
                        Log.w(TAG, e.getLocalizedMessage());
                        RealmClient.cancelTransaction();
                        // The transaction is cancelled first, so the error mark is written in a
                        // separate transaction of its own.
                        addAccountMessageError(id);
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.w(TAG, "onFailure: " + throwable.getLocalizedMessage());
                    addAccountMessageError(id);
                }
            });
            // Code below runs only when building the request threw; the send then counts as failed
            // at once.
            return;
        } catch(JSONException e) {
            Log.w(TAG, e.getLocalizedMessage());
        } catch(UnsupportedEncodingException e) {
            Log.w(TAG, e.getLocalizedMessage());
        } catch(PackageManager.NameNotFoundException e) {
            Log.w(TAG, e.getLocalizedMessage());
        }

        //transaction failed
        addAccountMessageError(id);
    }

    /**
     * Fetches the current promotion list and replaces every stored Discover entry with it, then
     * posts kTypeDiscoverSuccess. The request has no data part, only credentials plus method "get"
     * and table "settings". Parse and transport failures retry until the limit and then stop
     * silently, with no failure event.
     */
    public static void getCommunityFollowers(final Context ctx, final Helper helper, final int attempt) {
        try {
            JSONObject credentialsObject = new JSONObject();
            credentialsObject.put("id", helper.account.pk);
            credentialsObject.put("token", helper.account.token);

            //request
            JSONObject request = new JSONObject();
            request.put("method", "get");
            request.put("table", "settings");

            //data
            JSONObject dataMain = new JSONObject();
            dataMain.put("credentials", credentialsObject);
            dataMain.put("request", request);

            StringEntity entity = new StringEntity(dataMain.toString());
            httpClient.post(ctx, getAbsoluteUrl(kAPIEndpointFollowers), entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response.getInt("code") == 200) {
                            JSONArray dataArray = response.getJSONArray("data");

                            long currentTime = System.currentTimeMillis() / 1000;

                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            // The old list is cleared inside the same transaction as the inserts,
                            // so a JSONException mid-list cancels both and the previous entries
                            // remain.
                            RealmClient.getDiscover().deleteAllFromRealm();
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject obj = dataArray.getJSONObject(i);

                                Bundle bundle = new Bundle();

                                JSONObject accountObj = obj.getJSONObject("account");
                                Bundle account = new Bundle();
                                account.putString("id", accountObj.getString("id"));
                                account.putString("picture", accountObj.getString("picture"));
                                account.putString("username", accountObj.getString("username"));
                                // The string put under "counts" here is replaced by the Bundle put
                                // under the same key below, because a Bundle keeps one value per
                                // key.
                                account.putString("counts", accountObj.getString("counts"));

                                JSONObject countsObject = accountObj.getJSONObject("counts");
                                Bundle counts = new Bundle();
                                // Counts arrive as strings and are parsed to int, e.g. "1500"
                                // becomes 1500.
                                counts.putInt("followedBy", Integer.parseInt(countsObject.getString("followed_by")));
                                counts.putInt("follows", Integer.parseInt(countsObject.getString("follows")));
                                account.putBundle("counts", counts);

                                bundle.putLong("timeCreated", Long.parseLong(obj.getString("time_created")));
                                bundle.putLong("timeExpires", Long.parseLong(obj.getString("time_expires")));
                                // The promotion message is Base64-decoded before it is handed on.
                                bundle.putString("message", new String(Base64.decodeBase64(obj.getString("message").getBytes())));
                                bundle.putBoolean("premium", obj.getBoolean("premium"));
                                bundle.putBundle("account", account);

                                // Every entry of one sync receives the same currentTime, taken
                                // once before the loop.
                                RealmClient.addDiscoverBulk(realm, bundle, currentTime);
                            }
                            realm.commitTransaction();
                            BusDataAlertServer data = new BusDataAlertServer();
                            data.type = BusDataAlertServer.kTypeDiscoverSuccess;
                            new MainThreadBus().post(data);
                        }
                    } catch(JSONException e) {
                        Log.w(TAG, "JSONException: " + e.getLocalizedMessage());
                        RealmClient.cancelTransaction();
                        if(attempt < kEndpointRetryCount)
                            getCommunityFollowers(ctx, helper, attempt + 1);
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.w(TAG, "onFailure:" + throwable.getLocalizedMessage());
                    if(attempt < kEndpointRetryCount)
                        getCommunityFollowers(ctx, helper, attempt + 1);
                }
            });
        } catch (JSONException e) {
            Log.w(TAG, e.getLocalizedMessage());
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Reports the account's recent activity counts and follower numbers and stores the score and
     * its four components that the server returns. Counts cover the last 60 days: 86400 × 60 =
     * 5,184,000 seconds, so at now = 1,000,000,000 the cutoff is 994,816,000. The counts are
     * recomputed on each retry because every retry re-enters this method.
     */
    public static void updateAccountActivity(final Context ctx, final Helper helper, int attempt) {
        long activityEngagementTimeframe = (System.currentTimeMillis() / 1000l) - 86400l*60l;
        long countLikes = RealmClient.getMediaLikesRecentCount(helper.account.pk, activityEngagementTimeframe);
        long countComments = RealmClient.getMediaCommentsRecentCount(helper.account.pk, activityEngagementTimeframe);
        long countMedias = RealmClient.getMediasRecentCount(helper.account.pk, activityEngagementTimeframe);

        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);

            //credentials
            JSONObject credentialsObject = new JSONObject();
            credentialsObject.put("id", helper.account.pk);
            credentialsObject.put("token", helper.account.token);

            //request
            JSONObject request = new JSONObject();
            request.put("method", "update");
            request.put("table", "accounts");

            //data
            JSONObject accountObject = new JSONObject();
            accountObject.put("id", helper.account.pk);
            accountObject.put("username", helper.account.username);
            accountObject.put("picture", helper.account.profile_pic_url);

            JSONObject countsObject = new JSONObject();
            // Counts are sent as JSON numbers here, unlike addCommunityFollowers, which sends its
            // counts as strings.
            countsObject.put("media", countMedias);
            countsObject.put("followedBy", helper.account.count_followers);
            countsObject.put("follows", helper.account.count_following);
            countsObject.put("likes", countLikes);
            countsObject.put("comments", countComments);

            JSONObject dataObject = new JSONObject();
            dataObject.put("account", accountObject);
            dataObject.put("counts", countsObject);
            dataObject.put("version", pInfo.versionName);
            dataObject.put("device", "android");

            JSONObject postObject = new JSONObject();
            postObject.put("credentials", credentialsObject);
            postObject.put("request", request);
            postObject.put("data", dataObject);

            StringEntity entity = new StringEntity(postObject.toString());
            httpClient.post(ctx, getAbsoluteUrl(kAPIEndpointAccount), entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.w(TAG, "onSuccess: " + response);

                    try {
                        if(response.getInt("code") == 200) {
                            JSONObject dataObject = response.getJSONObject("data");
                            JSONObject account = dataObject.getJSONObject("account");
                            // The reply is applied only when it names the current account;
                            // otherwise nothing is stored, but the success event is still posted
                            // below.
                            if(account.getString("id").equals(helper.account.pk)) {
                                JSONObject components = dataObject.getJSONObject("components");
                                String postsScore = components.getString("media");
                                String followersScore = components.getString("followers");
                                String commentsScore = components.getString("comments");
                                String likesScore = components.getString("likes");

                                Realm realm = Realm.getDefaultInstance();
                                // The transaction wraps direct writes to helper.account's fields,
                                // which Realm requires for a managed object.
                                realm.beginTransaction();
                                // Score values arrive as strings and are parsed to float, e.g.
                                // "72.5" becomes 72.5f.
                                helper.account.activityScore = Float.parseFloat(dataObject.getString("score"));
                                helper.account.activityPosts = Float.parseFloat(postsScore);
                                helper.account.activityFollowers = Float.parseFloat(followersScore);
                                helper.account.activityLikes = Float.parseFloat(likesScore);
                                helper.account.activityComments = Float.parseFloat(commentsScore);
                                realm.commitTransaction();
                            }

                            //notify UI
                            BusDataAlertServer data = new BusDataAlertServer();
                            data.type = BusDataAlertServer.kTypeAccountActivitySuccess;
                            new MainThreadBus().post(data);
                        }
                    } catch(JSONException e) {
                        Log.w(TAG, e.getLocalizedMessage());
                        // After the last attempt a parse problem ends with
                        // kTypeAccountActivityError, while send and build failures end with
                        // kTypeAccountActivityFail.
                        if(attempt < kEndpointRetryCount)
                            ServerClient.updateAccountActivity(ctx, helper, attempt + 1);
                        else {
                            BusDataAlertServer data = new BusDataAlertServer();
                            data.type = BusDataAlertServer.kTypeAccountActivityError;
                            new MainThreadBus().post(data);
                        }
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.w(TAG, throwable.getLocalizedMessage());
                    if(attempt < kEndpointRetryCount)
                        ServerClient.updateAccountActivity(ctx, helper, attempt + 1);
                    else {
                        BusDataAlertServer data = new BusDataAlertServer();
                        data.type = BusDataAlertServer.kTypeAccountActivityFail;
                        new MainThreadBus().post(data);
                    }
                }
            });
            return;
        } catch (JSONException e) {
            Log.w(TAG, e.getLocalizedMessage());
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, e.getLocalizedMessage());
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e.getLocalizedMessage());
        }

        // Reached only when building the request threw; it uses the same retry and failure event
        // as a transport failure.
        if(attempt < kEndpointRetryCount)
            ServerClient.updateAccountActivity(ctx, helper, attempt + 1);
        else {
            BusDataAlertServer data = new BusDataAlertServer();
            data.type = BusDataAlertServer.kTypeAccountActivityFail;
            new MainThreadBus().post(data);
        }
    }

    /**
     * Sends the push registration id and the public-unfollowers setting for the account; on an
     * accepted reply the setting is saved locally under pk + "s2", e.g. "123s2". A null
     * registration_id means the stored one is used. A reply code other than 200, or a parse
     * problem on the last attempt, posts addAccountSettingsError; transport failure after the last
     * attempt posts addAccountSettingsFail; a build failure is only logged.
     */
    public static void updateAccountSettings(final Context ctx, final Helper helper, final String registration_id, final int public_unfollowers, final int attempt) {
        try {
            final String registration_id_tmp;
            if(registration_id == null) {
                // The stored id is read from the preferences file named after MainActivity's
                // simple class name, under "registration_id-" + pk, defaulting to an empty string.
                SharedPreferences prefs = ctx.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                registration_id_tmp = prefs.getString("registration_id-" + helper.account.pk, "");
            } else {
                registration_id_tmp = registration_id;
            }

            //credentials
            JSONObject credentialsObject = new JSONObject();
            credentialsObject.put("id", helper.account.pk);
            credentialsObject.put("token", helper.account.token);

            //request
            JSONObject request = new JSONObject();
            request.put("method", "update");
            request.put("table", "settings");

            //data
            JSONObject accountObject = new JSONObject();
            accountObject.put("id", helper.account.pk);
            accountObject.put("device", "android");
            // The follower count is sent as part of the account object together with the settings.
            accountObject.put("followed_by", helper.account.count_followers);

            JSONObject settingsObject = new JSONObject();
            // The setting is sent as a string, e.g. 1 becomes "1".
            settingsObject.put("unfollowers", public_unfollowers + "");
            settingsObject.put("token", registration_id_tmp);

            JSONObject dataObject = new JSONObject();
            dataObject.put("account", accountObject);
            dataObject.put("settings", settingsObject);

            JSONObject postObject = new JSONObject();
            postObject.put("credentials", credentialsObject);
            postObject.put("request", request);
            postObject.put("data", dataObject);

            StringEntity entity = new StringEntity(postObject.toString());
            httpClient.post(ctx, getAbsoluteUrl(kAPIEndpointAccount), entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if(response.getInt("code") == 200) {
                            SharedPreferences preferences = ctx.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt(helper.account.pk + "s2", public_unfollowers);
                            editor.commit();
                            // Returning here is the only way past the error event below.
                            return;
                        }
                    } catch(JSONException e) {
                        Log.w(TAG, e.getLocalizedMessage());
                        if(attempt < kEndpointRetryCount) {
                            // Retries pass the resolved registration_id_tmp, so later attempts
                            // don't read preferences again and never take the null branch.
                            ServerClient.updateAccountSettings(ctx, helper, registration_id_tmp, public_unfollowers, attempt + 1);
                            return;
                        }
                    }
                    BusDataAlertServer data = new BusDataAlertServer();
                    data.type = BusDataAlertServer.addAccountSettingsError;
                    new MainThreadBus().post(data);
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.w(TAG, throwable.getLocalizedMessage());
                    if(attempt < kEndpointRetryCount)
                        ServerClient.updateAccountSettings(ctx, helper, registration_id_tmp, public_unfollowers, attempt + 1);
                    else {
                        BusDataAlertServer data = new BusDataAlertServer();
                        data.type = BusDataAlertServer.addAccountSettingsFail;
                        new MainThreadBus().post(data);
                    }
                }
            });

        } catch(JSONException e) {
            Log.w(TAG, e.getLocalizedMessage());
        } catch(UnsupportedEncodingException e) {
            Log.w(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Publishes a promotion for the account with the given message and current follower counts. On
     * an accepted reply it removes the cached Purchase named by transaction_id, stores the
     * returned message and Discover entry, adds a message notification and updates the account's
     * notification and discover times. Every event carries the caller's view so the UI can tell
     * which control started the request.
     */
    public static void addCommunityFollowers(final Context ctx, final Helper helper, final String message, final View view, final int attempt) {
        try {
            JSONObject credentialsObject = new JSONObject();
            credentialsObject.put("id", helper.account.pk);
            credentialsObject.put("token", helper.account.token);

            //request
            JSONObject request = new JSONObject();
            request.put("method", "post");

            JSONObject countsObject = new JSONObject();
            // Counts are sent as strings here, e.g. 1500 becomes "1500".
            countsObject.put("followedBy", String.valueOf(helper.account.count_followers));
            countsObject.put("follows", String.valueOf(helper.account.count_following));

            JSONObject accountObject = new JSONObject();
            accountObject.put("id", helper.account.pk);
            accountObject.put("username", helper.account.username);
            accountObject.put("picture", helper.account.profile_pic_url);

            JSONObject dataObject = new JSONObject();
            dataObject.put("message", message);
            dataObject.put("account", accountObject);
            dataObject.put("counts", countsObject);

            JSONObject postObject = new JSONObject();
            postObject.put("credentials", credentialsObject);
            postObject.put("request", request);
            postObject.put("data", dataObject);

            StringEntity entity = new StringEntity(postObject.toString());
            httpClient.post(ctx, getAbsoluteUrl(kAPIEndpointFollowers), entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.w(TAG, "onSuccess:" + response);

                    try {
                        if (response.getInt("code") == 200) {
                            JSONObject dataObject = response.getJSONObject("data");
                            JSONObject promotionObject = dataObject.getJSONObject("promotion");
                            JSONObject accountObject = promotionObject.getJSONObject("account");
                            JSONObject countsObject = accountObject.getJSONObject("counts");
                            JSONObject messageObject = dataObject.getJSONObject("message");

                            long currentTime = System.currentTimeMillis() / 1000l;
                            String accountId = accountObject.getString("id");

                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();

                            //remove purchase from cache
                            RealmResults<Purchase> results = realm.where(Purchase.class)
                                    .equalTo("_account", accountId)
                                    .equalTo("transaction", promotionObject.getString("transaction_id"))
                                    .findAll();
                            results.deleteAllFromRealm();

                            //add message to realm
                            Message m = new Message();
                            m.id = messageObject.getString("id");
                            m.status = Message.kStatusOk; //mark as delivered
                            m.from = messageObject.getString("from");
                            m.to = messageObject.getString("to");
                            // The returned message text is Base64-decoded before storage, as in
                            // getAccountMessages.
                            byte[] valueDecoded = Base64.decodeBase64(messageObject.getString("message").getBytes());
                            m.message = new String(valueDecoded);
                            m.timeCreated = Long.parseLong(messageObject.getString("time_created"));
                            realm.copyToRealmOrUpdate(m);

                            //add success discover item to realm
                            Discover discovery = new Discover();
                            discovery.accountId = accountObject.getString("id");
                            discovery.accountUsername = accountObject.getString("username");
                            discovery.accountPicture = accountObject.getString("picture");
                            discovery.countFollows = Integer.parseInt(countsObject.getString("follows"));
                            discovery.countFollowedBy = Integer.parseInt(countsObject.getString("followed_by"));
                            byte[] valueDecoded1 = Base64.decodeBase64(promotionObject.getString("message").getBytes());
                            discovery.message = new String(valueDecoded1);
                            discovery.timeCreated = Long.parseLong(promotionObject.getString("time_created"));
                            // timeUpdated takes time_created as well, so a fresh entry counts as
                            // updated when it was created.
                            discovery.timeUpdated = Long.parseLong(promotionObject.getString("time_created"));
                            discovery.timeExpires = Long.parseLong(promotionObject.getString("time_expires"));
                            // premium arrives as a string here and is parsed with
                            // Boolean.parseBoolean, so only "true" in any letter case gives true,
                            // while getCommunityFollowers reads the same flag with getBoolean.
                            discovery.premium = Boolean.parseBoolean(promotionObject.getString("premium"));
                            realm.copyToRealmOrUpdate(discovery);

                            //add new account notification
                            RealmClient.addAccountNotificationWithRealm(realm, accountId, currentTime, Notification.kMessage);

                            // The lookup runs inside the open transaction, so the account's new
                            // times are committed together with the message and promotion.
                            Account account = RealmClient.getAccountById(accountId);
                            if(account != null && account.isValid()) {
                                account.timeNotification = currentTime;
                                account.timeDiscover = Long.parseLong(promotionObject.getString("time_expires"));
                            }

                            realm.commitTransaction();

                            //notify the notifications changed
                            if(account != null) {
                                BusDataAlertAction data = new BusDataAlertAction();
                                data.type = BusDataAlertAction.typeMainNewNotification;
                                new MainThreadBus().post(data);
                            }

                            //notify the purchase was successful
                            BusDataAlertServer data = new BusDataAlertServer();
                            data.type = BusDataAlertServer.updateFollowersCommunityAdd;
                            data.view = view;
                            MainThreadBus bus = new MainThreadBus();
                            bus.post(data);

                            data.type = BusDataAlertServer.kTypeDiscoverSuccess;
                            bus.post(data);
                        } else {
                            // An accepted connection with a reply code other than 200 is reported
                            // as updateFollowersCommunityAddEmpty, not as an error, and isn't
                            // retried.
                            BusDataAlertServer data = new BusDataAlertServer();
                            data.type = BusDataAlertServer.updateFollowersCommunityAddEmpty;
                            data.view = view;
                            new MainThreadBus().post(data);
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, "JSONException: " + e.getLocalizedMessage());
                        RealmClient.cancelTransaction();
                        BusDataAlertServer data = new BusDataAlertServer();
                        data.type = BusDataAlertServer.updateFollowersCommunityAddError;
                        data.view = view ;
                        new MainThreadBus().post(data);
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.w(TAG, "onFailure:" + throwable.getLocalizedMessage());
                    // Only transport failures are retried; a parse problem in onSuccess reports
                    // updateFollowersCommunityAddError at once.
                    if(attempt < kEndpointRetryCount)
                        ServerClient.addCommunityFollowers(ctx, helper, message, view, attempt + 1);
                    else {
                        BusDataAlertServer data = new BusDataAlertServer();
                        data.type = BusDataAlertServer.updateFollowersCommunityAddError;
                        data.view = view;
                        new MainThreadBus().post(data);
                    }
                }
            });
            return;
        } catch (JSONException e) {
            Log.w(TAG, e.getLocalizedMessage());
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, e.getLocalizedMessage());
        }

        //notify it failed
        BusDataAlertServer data = new BusDataAlertServer();
        data.type = BusDataAlertServer.updateFollowersCommunityAddError;
        data.view = view;
        new MainThreadBus().post(data);
    }

    /**
     * Sends a purchase receipt to the purchase endpoint and stores every purchase record the
     * server returns, together with any message attached to a record. The outcome is a single
     * BusDataAlertPurchase whose success flag says whether the reply was accepted; no path
     * retries.
     */
    public static void verifyPurchase(final Context ctx, final Helper helper, String payload) {
        try {
            JSONObject credentialsObject = new JSONObject();
            credentialsObject.put("id", helper.account.pk);
            credentialsObject.put("token", helper.account.token);

            //request
            JSONObject request = new JSONObject();
            request.put("method", "update");

            JSONObject accountObject = new JSONObject();
            accountObject.put("id", helper.account.pk);

            JSONObject dataObject = new JSONObject();
            dataObject.put("account", accountObject);
            dataObject.put("receipt", payload);
            dataObject.put("device", "android");

            JSONObject dataMain = new JSONObject();
            dataMain.put("credentials", credentialsObject);
            dataMain.put("request", request);
            dataMain.put("data", dataObject);

            StringEntity entity = new StringEntity(dataMain.toString());
            httpClient.post(ctx, getAbsoluteUrl(kEndpointPurchase), entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        BusDataAlertPurchase data = new BusDataAlertPurchase();
                        // The event type comes from helper.purchaseItem and is set only on this
                        // path; the parse and transport failure events are posted with success
                        // false and no type.
                        data.type = helper.purchaseItem;
                        if (response.getInt("code") == 200) {
                            JSONArray dataArray = response.getJSONArray("data");
                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            boolean messageAdded = false;
                            // Each returned record becomes a Purchase for the current account;
                            // times arrive as strings and are parsed to long.
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject obj = dataArray.getJSONObject(i);

                                Purchase purchase = new Purchase();
                                purchase.payload = obj.getString("payload");
                                purchase._account = helper.account.pk;
                                purchase.transaction = obj.getString("transaction");
                                purchase.date_created = Long.parseLong(obj.getString("time_created"));
                                purchase.type = obj.getString("type");

                                // The message is optional per record; when present it is stored
                                // unread with Base64-decoded text.
                                if(obj.has("message")) {
                                    JSONObject messageObject = obj.getJSONObject("message");
                                    Message m = new Message();
                                    m.id = messageObject.getString("id");
                                    m.to = messageObject.getString("to");
                                    m.from = messageObject.getString("from");
                                    byte[] valueDecoded = Base64.decodeBase64(messageObject.getString("message").getBytes());
                                    m.message = new String(valueDecoded);
                                    m.timeCreated = Long.parseLong(messageObject.getString("time_created"));
                                    m.timeRead = 0;
                                    m.status = 0; //mark as delivered

                                    realm.copyToRealmOrUpdate(m);
                                    messageAdded = true;
                                }

                                // Only "discover" purchases are written as unredeemed; other types
                                // keep redeemed at the object's default.
                                if(purchase.type.equals("discover")) {
                                    purchase.redeemed = false;
                                }
                                realm.copyToRealmOrUpdate(purchase);
                            }

                            //notify new messages
                            if(messageAdded == true) {
                                RealmClient.addAccountNotificationWithRealm(realm, helper.account.pk, System.currentTimeMillis() / 1000l, 4);
                                BusDataAlertAction data2 = new BusDataAlertAction();
                                data2.type = 52;
                                new MainThreadBus().post(data2);
                            }

                            realm.commitTransaction();
                            // success is set only after the commit, so true means every returned
                            // record was stored.
                            data.success = true;
                        } else {
                            data.success = false;
                        }

                        //notify the purchase
                        new MainThreadBus().post(data);
                    } catch(JSONException e) {
                        Log.w(TAG, "JSONException: " + e.getLocalizedMessage());
                        BusDataAlertPurchase data = new BusDataAlertPurchase();
                        data.success = false;
                        new MainThreadBus().post(data);
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.w(TAG, "onFailure: " + throwable.getMessage());
                    BusDataAlertPurchase data = new BusDataAlertPurchase();
                    data.success = false;
                    new MainThreadBus().post(data);
                }
            });
            return;
        } catch(JSONException e) {
            Log.w(TAG, e.getLocalizedMessage());
        } catch(UnsupportedEncodingException e) {
            Log.w(TAG, e.getLocalizedMessage());
        }

        BusDataAlertPurchase data = new BusDataAlertPurchase();
        data.success = false;
        new MainThreadBus().post(data);
    }

    /**
     * Sends a restore receipt with exactly the same envelope and endpoint as verifyPurchase, but
     * applies what comes back differently. Besides storing the records, "engagement" records
     * unlock engagement and turn off ads on helper, "insight" records unlock insights, and the
     * final BusDataAlertRestore carries the number of records returned. No path retries.
     */
    public static void verifyRestore(final Context ctx, final Helper helper, String payload) {
        try {
            JSONObject credentialsObject = new JSONObject();
            credentialsObject.put("id", helper.account.pk);
            credentialsObject.put("token", helper.account.token);

            //request
            JSONObject request = new JSONObject();
            request.put("method", "update");

            JSONObject accountObject = new JSONObject();
            accountObject.put("id", helper.account.pk);

            JSONObject dataObject = new JSONObject();
            dataObject.put("account", accountObject);
            dataObject.put("receipt", payload);
            dataObject.put("device", "android");

            JSONObject dataMain = new JSONObject();
            dataMain.put("credentials", credentialsObject);
            dataMain.put("request", request);
            dataMain.put("data", dataObject);

            StringEntity entity = new StringEntity(dataMain.toString());
            httpClient.post(ctx, getAbsoluteUrl(kEndpointPurchase), entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // One bus instance serves every event posted from this callback, including
                        // those raised inside the loop.
                        MainThreadBus bus = new MainThreadBus();
                        BusDataAlertRestore data = new BusDataAlertRestore();
                        if (response.getInt("code") == 200) {
                            JSONArray dataArray = response.getJSONArray("data");
                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            boolean messageAdded = false;
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject obj = dataArray.getJSONObject(i);

                                Purchase purchase = new Purchase();
                                purchase.payload = obj.getString("payload");
                                purchase._account = helper.account.pk;
                                purchase.transaction = obj.getString("transaction");
                                purchase.date_created = Long.parseLong(obj.getString("time_created"));
                                purchase.type = obj.getString("type");

                                if(obj.has("message")) {
                                    JSONObject messageObject = obj.getJSONObject("message");
                                    Message m = new Message();
                                    m.id = messageObject.getString("id");
                                    m.to = messageObject.getString("to");
                                    m.from = messageObject.getString("from");
                                    byte[] valueDecoded = Base64.decodeBase64(messageObject.getString("message").getBytes());
                                    m.message = new String(valueDecoded);
                                    m.timeCreated = Long.parseLong(messageObject.getString("time_created"));
                                    m.timeRead = 0;
                                    m.status = 0; //mark as delivered

                                    realm.copyToRealmOrUpdate(m);
                                    messageAdded = true;
                                }

                                if(purchase.type.equals("discover")) {
                                    purchase.redeemed = false;
                                } else if(purchase.type.equals("engagement")) {
                                    //purchase found
                                    helper.unlockedEngagement = true;
                                    helper.adsEnabled = false;

                                    //refresh ads after it is unlocked
                                    BusDataAlertAction data2 = new BusDataAlertAction();
                                    data2.type = 54;
                                    // Posted inside the loop, so it fires once for each engagement
                                    // record and before the transaction commits.
                                    bus.post(data2);
                                } else if(purchase.type.equals("insight")) {
                                    //purchase found
                                    helper.unlockedInsights = true;
                                }
                                realm.copyToRealmOrUpdate(purchase);
                            }

                            //notify new messages
                            if(messageAdded == true) {
                                RealmClient.addAccountNotificationWithRealm(realm, helper.account.pk, System.currentTimeMillis() / 1000l, 4);
                                BusDataAlertAction data2 = new BusDataAlertAction();
                                data2.type = 52;
                                bus.post(data2);
                            }

                            realm.commitTransaction();

                            // The type field carries the count of returned records, e.g. 3 records
                            // give 3; an empty list still reports success with 0.
                            data.type = dataArray.length();
                            data.success = true;
                        } else {
                            data.success = false;
                        }

                        //notify the purchase
                        bus.post(data);
                    } catch(JSONException e) {
                        Log.w(TAG, "JSONException: " + e.getLocalizedMessage());
                        BusDataAlertRestore data = new BusDataAlertRestore();
                        data.success = false;
                        new MainThreadBus().post(data);
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.w(TAG, "onFailure: " + throwable.getMessage());
                    BusDataAlertRestore data = new BusDataAlertRestore();
                    data.success = false;
                    new MainThreadBus().post(data);
                }
            });
            return;
        } catch(JSONException e) {
            Log.w(TAG, e.getLocalizedMessage());
        } catch(UnsupportedEncodingException e) {
            Log.w(TAG, e.getLocalizedMessage());
        }

        //notify the purchase
        BusDataAlertRestore data = new BusDataAlertRestore();
        data.success = false;
        new MainThreadBus().post(data);
    }
}
