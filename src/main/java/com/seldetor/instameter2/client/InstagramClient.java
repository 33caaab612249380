package com.seldetor.instameter2.client;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import com.arasthel.asyncjob.AsyncJob;
import com.seldetor.instameter2.Helper;
import com.seldetor.instameter2.bus.BusDataAlertAction;
import com.seldetor.instameter2.bus.BusDataAlertInstagram;
import com.seldetor.instameter2.bus.MainThreadBus;
import com.seldetor.instameter2.realm.Media;
import com.seldetor.instameter2.realm.Relationship;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

import cz.msebera.android.httpclient.client.CircularRedirectException;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static request helpers; although the class extends AsyncHttpClient, every request
 * below is sent through the static httpClient field, not through an instance of this class.
 */
public class InstagramClient extends AsyncHttpClient {

    /**
     * Log tag shared by every Log.w call in this class.
     */
    private static final String TAG = "InstagramClient";

    private static int tag;


    /**
     * Joins a relative path onto kAPIEndpointHost by plain concatenation; the host already ends in
     * a slash, so a path passed here must not start with one, e.g. "graphql/query/" yields the
     * host followed directly by graphql/query/.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return kAPIEndpointHost + relativeUrl;
    }


    /**
     * Retry ceiling shared by all request methods: they retry while retryCount is below 3, so an
     * attempt started with retryCount 0 can be followed by retries 1, 2 and 3, four attempts in
     * all, before a final error or fail event is posted.
     */
    private static final Integer kEndpointRetryCount = 3;


    /**
     * Base URL with a trailing slash; relative endpoint paths, profile usernames and media paths
     * are all appended to it directly.
     */
    private static final String kAPIEndpointHost = "https://www.instagram.com/";

    /**
     * Also used internally as the URL of the home page that getAccountLogin and getAccountInfo
     * load to find the embedded viewer JSON.
     */
    public static String getEndpointHost() {
        return kAPIEndpointHost;
    }

    /**
     * Login path including its ?next=/ query; getEndpointLogin appends it to the host unchanged.
     */
    private static final String kAPIEndpointLogin = "accounts/login/?next=/";
    /**
     * Single graph endpoint shared by the followers, following, media, likers and commenters
     * scans; which data comes back is chosen by the query_hash parameter, and paging by the
     * variables parameter.
     */
    private static final String kAPIEndpointQuery = "graphql/query/";

    /**
     * Builds the full login URL by concatenation with no encoding, so the result is the host, then
     * accounts/login/?next=/.
     */
    public static String getEndpointLogin() {
        return kAPIEndpointHost + kAPIEndpointLogin;
    }

    /**
     * Path templates whose literal {account} placeholder updateRelationship replaces with the
     * target relationship's id; follow and unfollow differ only in the last path segment.
     */
    private static final String kAPIEndpointRelationshipFollow = "web/friendships/{account}/follow/";
    private static final String kAPIEndpointRelationshipUnfollow = "web/friendships/{account}/unfollow/";

    /**
     * Sent unchanged as the query_hash parameter by getAccountMedia.
     */
    private static final String kAPIQueryUserMedia = "a5164aed103f24b03e7b7747a2d94e3c";
    private static final String kAPICountMedia = "50";
    /**
     * Sent unchanged as the query_hash parameter by getAccountFollowedBy.
     */
    private static final String kAPIQueryUserFollowedBy = "56066f031e6239f35a904ac20c9f37d9";
    private static final String kAPICountFollowers = "50";
    /**
     * Sent unchanged as the query_hash parameter by getAccountFollows.
     */
    private static final String kAPIQueryUserFollows = "c56ee0ae1f89cdbd1c89e2bc6b8f3d18";

    /**
     * Sent unchanged as the query_hash parameter by getAccountMediaLikers.
     */
    private static final String kAPIQueryUserMediaLikers = "e0f59e4a1c8d78d0161873bc2ee7ec44";
    /**
     * Sent unchanged as the query_hash parameter by getAccountMediaCommenters.
     */
    private static final String kAPIQueryUserMediaCommenters = "f0986789a5c5d17c2400faebf16efd0d";
    private static final String kAPICountMediaDetails = "50";


    /**
     * One client shared by every request in the class; headers added with addHeader stay on it for
     * all later requests until replaced or removed, so the Cookie, X-Instagram-GIS, Referer and
     * CSRF headers set by one method are also sent by whichever method runs next.
     */
    private static final AsyncHttpClient httpClient = new AsyncHttpClient();


    /**
     * Reports whether the text parses as a JSON object or, failing that, as a JSON array; for
     * example "[1,2]" fails the object parse, passes the array parse and returns true, while plain
     * "abc" fails both and returns false.
     */
    public static boolean isJSONValid(String test) {
        try {
            // Parsed only to test validity; the object is discarded and callers parse the string
            // again themselves.
            new JSONObject(test);
        } catch (JSONException ex) {
            // e.g. in case JSONArray is valid as well...
            try {
                // Second chance for top-level arrays, reached only after the object parse threw.
                new JSONArray(test);
            } catch (JSONException ex2) {
                return false;
            }
        }
        return true;
    }


    private static int getRandomInt(int max, int min) {
        Random rand = new Random();
        return rand.nextInt(max - min) + min;
    }


    /**
     * Drops the Cookie header from the shared client, so later requests carry no cookie until a
     * method such as getAccountLogin or getAccountInfo adds one again.
     */
    public static void clearCookies() {
        httpClient.removeHeader("Cookie");
    }


    //
    // getObjectForKey
    //
    private static Object getObjectForKey(Object object, String key) {
        // A bare Object is the not-found sentinel: the method searches nested JSONObjects and
        // JSONArrays depth first and returns the first value whose key equals key, and both
        // callers and the recursive steps below treat any result whose class is exactly Object as
        // "nothing found". Because a nested hit stops the search at once, a match deep inside an
        // earlier key wins over a shallower match under a later key, in the order keys() yields
        // them.
        Object result = new Object();
        // Exact class comparisons, not instanceof, decide which branch runs, so only plain
        // JSONObject and JSONArray values are searched; any other input returns the sentinel
        // straight away.
        if (object.getClass() == JSONObject.class) {

            Iterator<String> keysItr = ((JSONObject) object).keys();
            while (keysItr.hasNext()) {
                try {
                    String objKey = keysItr.next();
                    Object value = ((JSONObject) object).get(objKey);
                    // A direct key match returns its value whatever its type, including a string,
                    // number or JSONObject.NULL, and ends the scan of this object.
                    if (objKey.equals(key)) {
                        result = value;
                        break;
                    }
                    else if (value.getClass() == JSONObject.class || value.getClass() == JSONArray.class) {
                        result = getObjectForKey(value, key);
                        // The sentinel check is how a recursive call signals a hit; without it the
                        // loop would continue and a later sibling could overwrite the found value
                        // with the sentinel again.
                        if (result.getClass() != Object.class) {
                            break;
                        }
                    }
                } catch (JSONException e) {
                    // A failure while reading one key is only logged; the loop moves on to the
                    // next key and the search continues.
                    Log.w(TAG, "getObjectForKey: JSONException1: " + e.getLocalizedMessage());
                }
            }
        } else if (object.getClass() == JSONArray.class) {

            // Arrays have no keys, so each element is compared with key itself and containers
            // inside the array are searched recursively in index order.
            for (int i = 0; i < ((JSONArray) object).length(); i++) {
                try {
                    Object element = ((JSONArray) object).get(i);
                    // A string element equal to key is returned as the result itself, e.g.
                    // searching ["a","viewer"] for "viewer" yields the string "viewer", not a
                    // value stored under it.
                    if (element.equals(key)) {
                        result = element;
                        break;
                    }
                    else if (element.getClass() == JSONObject.class || element.getClass() == JSONArray.class) {
                        result = getObjectForKey(element, key);
                        if (result.getClass() != Object.class) {
                            break;
                        }
                    }
                } catch (JSONException e) {
                    // As for objects, an unreadable element is logged and skipped rather than
                    // ending the search.
                    Log.w(TAG, "getObjectForKey: JSONException2: " + e.getLocalizedMessage());
                }
            }
        }
        return result;
    }


    //
    // jsonFromHtml
    //
    private static String jsonFromHtml(String html) {
        // Pulls the largest embedded JSON object out of an HTML page: each fragment after a
        // "<script" marker is cut from its first "{" to the first "};" before "</script>", kept
        // only if it parses and has more than ten top-level keys, and an empty string is returned
        // when no fragment qualifies.
        String jsonString = "";
        // The text before the first "<script" becomes fragment 0; it normally has no "</script>"
        // after its first brace and so fails the checks below.
        String[] scriptElements = html.split("<script");
        // Every fragment is tried and a later qualifying fragment overwrites an earlier one, so
        // when several scripts pass all checks the last one in the page is returned.
        for (int i = 0; i < scriptElements.length; i++) {
            String newHtml = scriptElements[i];
            // Drops everything before the first brace, such as a script's attributes or a leading
            // assignment; e.g. ' type="x">window.data = {"a":1};</script>' becomes
            // '{"a":1};</script>'.
            int index = newHtml.indexOf("{");
            if (index > -1) {	// found
                newHtml = newHtml.substring(index);
                // Limits the candidate to this script's body, so a "};" in a later script cannot
                // be picked up.
                index = newHtml.indexOf("</script>");
                if (index > -1) {	// found
                    newHtml = newHtml.substring(0, index);
                    // The first "};" in the body marks the end of the object; if that sequence
                    // also occurs inside the JSON text, the candidate is cut short, fails
                    // validation and is skipped.
                    index = newHtml.indexOf("};");
                    if (index > -1) {	// found
                        // Keeps the closing brace but drops the semicolon, so '{"a":1};' becomes
                        // '{"a":1}'.
                        newHtml = newHtml.substring(0, index + 1);
                        if (isJSONValid(newHtml)) {
                            JSONObject scriptObject = null;
                            try {
                                scriptObject = new JSONObject(newHtml);
                                // The more-than-ten-keys rule filters out small configuration
                                // objects that also sit in script tags, leaving the large
                                // page-data object the callers search for viewer, config and user.
                                if (scriptObject != null && scriptObject.length() > 10) {
                                    jsonString = newHtml;
                                }
                            } catch (JSONException e2) {
                            }
                        }
                    }
                }
            }
        }
        // Either the last qualifying fragment or the empty string set at the start; callers check
        // the result with isJSONValid before parsing it.
        return jsonString;
    }


    //
    // getAccountFromJson
    //
    public static Boolean getAccountFromJson(final Context ctx, JSONObject json, String cookies) {
        // Registers the logged-in account found in page JSON: it needs a non-empty viewer object
        // anywhere in the tree, copies its id, username and profile picture into a Bundle, adds
        // the CSRF token from config when present, and passes the bundle and cookies to
        // ServerClient.addAccount, returning true only when that call is reached.
        Boolean result = false;

        // Null or empty input skips all work and returns false.
        if (json != null && json.length() > 0) {
            try {
                // Both keys are searched at any depth, so the first viewer and the first config
                // met in iteration order are used wherever they sit in the tree.
                Object viewer = getObjectForKey(json, "viewer");
                Object config = getObjectForKey(json, "config");
                // The class check rejects both the not-found sentinel and scalar values stored
                // under viewer.
                if (viewer != null && viewer.getClass() == JSONObject.class && ((JSONObject) viewer).length() > 0) {
                    Bundle bundleAccount = new Bundle();
                    JSONObject jsonAccount = (JSONObject)viewer;
                    // getString throws when id, username or profile_pic_url is missing; the catch
                    // below swallows it and the method returns false without calling ServerClient.
                    bundleAccount.putString("id", jsonAccount.getString("id"));
                    bundleAccount.putString("username", jsonAccount.getString("username"));
                    bundleAccount.putString("picture", jsonAccount.getString("profile_pic_url"));
                    // When no config object is found the bundle gets no "instagram" entry at all;
                    // when config exists but lacks csrf_token the entry is the empty string
                    // instead.
                    if (config != null && config.getClass() == JSONObject.class && ((JSONObject) config).length() > 0) {
                        JSONObject jsonConfig = (JSONObject)config;
                        if (jsonConfig.has("csrf_token")) {
                            bundleAccount.putString("instagram", jsonConfig.getString("csrf_token"));
                        }
                        else {
                            bundleAccount.putString("instagram", "");
                        }
                    }
                    // Reached only after all three viewer fields were copied; result flips to true
                    // only once this call returns without throwing a JSONException.
                    ServerClient.addAccount(ctx, bundleAccount, cookies, 0);
                    result = true;
                }
            }
            catch (JSONException e) {
            }
        }
        return result;
    }


    //
    // getAccountLogin
    //
    public static void getAccountLogin(final Context ctx, final String cookies, final Integer retryCount) {

        // The Cookie header stays on the shared client after this call, so requests made later by
        // other methods also send these cookies unless they set their own.
        httpClient.addHeader("Cookie", cookies);

        // Loads the home page; the logged-in viewer data is read from JSON embedded in its HTML
        // rather than from an API response.
        httpClient.get(getEndpointHost(), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    // The response bytes are decoded as UTF-8 before the script tags are scanned.
                    String responseString = new String(responseBody, "UTF-8");

                    // jsonFromHtml returns an empty string when no script qualifies, and the
                    // validity check below then skips straight to the retry logic.
                    final String jsonString = InstagramClient.jsonFromHtml(responseString);
                    if (isJSONValid(jsonString)) {
                        JSONObject json = new JSONObject(jsonString);
                        // On success no event is posted here; the only visible effect is the
                        // account registration that getAccountFromJson performs.
                        if (getAccountFromJson(ctx, json, cookies)) {
                            return;
                        }
                    }

                    // A page without usable viewer data is fetched again at once, with no delay,
                    // for up to kEndpointRetryCount retries, since the same request is simply
                    // repeated.
                    if (retryCount < kEndpointRetryCount) {
                        InstagramClient.getAccountLogin(ctx, cookies, retryCount + 1);
                        return;
                    }

                    // After the last retry the login is reported as an error, meaning the page
                    // loaded but held no account data.
                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeLoginError;
                    new MainThreadBus().post(busDataAlertInstagram);
                    return;

                } catch (UnsupportedEncodingException e) {
                    Log.w(TAG, "UnsupportedEncodingException: " + e.getLocalizedMessage());
                } catch (JSONException e) {
                    Log.w(TAG, "JSONException: " + e.getLocalizedMessage());
                }

                // A decoding or parse exception lands here after logging and reports a login error
                // immediately, without using the remaining retries.
                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeLoginError;
                new MainThreadBus().post(busDataAlertInstagram);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Transport or HTTP failures are logged with the error message only; status code
                // and body are not inspected.
                Log.w(TAG, "onFailure: " + error.getLocalizedMessage());

                // Network failures are retried immediately, like missing-data responses, without
                // any back-off.
                if (retryCount < kEndpointRetryCount) {
                    InstagramClient.getAccountLogin(ctx, cookies, retryCount + 1);
                    return;
                }

                // A transport failure that outlives the retries is posted as kTypeLoginFail,
                // distinct from the kTypeLoginError posted when the page arrived but could not be
                // used.
                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeLoginFail;
                new MainThreadBus().post(busDataAlertInstagram);
            }

        });
    }


    //
    // getAccountFollowedBy
    //
    public static void getAccountFollowedBy(final Helper helper, final String cursor, final long refreshTime, final boolean show, final int retryCount) {
        // Fetches one page of up to 50 followers for helper.account, upserts each into Realm with
        // refreshTime, and on the last page marks followers not seen during this refresh as
        // unfollowers; each page schedules the next one with its end cursor until has_next_page is
        // false.
        Log.w(TAG, "getAccountFollowedBy");

        // Stops silently, without an event, when there is no helper or the user cancelled the
        // refresh; this also ends any chain of pages or retries already scheduled.
        if (helper == null || helper.isRefreshCancelled) {
            return;
        }

        // The variables object is serialised twice, once as the request parameter and once inside
        // the signature, so it must be fully built before either use.
        JSONObject jsonVariables = new JSONObject();
        RequestParams params = new RequestParams();
        params.add("query_hash", kAPIQueryUserFollowedBy);
        try {
            // Reading helper.account can throw IllegalStateException, as Realm does for a managed
            // object read off its owning thread; that case is handled by replaying the whole call
            // on the main thread below.
            jsonVariables.put("id", helper.account.realmGet$pk());
            // Page size of 50; it is the only count this request sends.
            jsonVariables.put("first", 50);
            // A null cursor requests the first page; later pages pass the end_cursor returned by
            // the previous response.
            if (cursor != null) {
                jsonVariables.put("after", cursor);
            }
            params.add("variables", jsonVariables.toString());
        } catch (final IllegalStateException e) {
            // Replays the call unchanged on the main thread, keeping the same cursor and
            // retryCount, so this path does not consume a retry.
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    InstagramClient.getAccountFollowedBy(helper, cursor, refreshTime, show, retryCount);
                }
            });
            return;
        } catch (JSONException e) {
            // A failure to build the variables is not retried; it posts the followed-by error at
            // once.
            BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
            busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountFollowedByError;
            new MainThreadBus().post(busDataAlertInstagram);
            return;
        }

        // The X-Instagram-GIS value is Helper.md5 of the account's tokenGIS, a colon, and exactly
        // the variables text sent as the parameter; tokenGIS is the rhx_gis value stored by
        // getAccountInfoFromProfile.
        String token = Helper.md5(helper.account.realmGet$tokenGIS() + ":" + jsonVariables.toString());

        // Both headers stay on the shared client, so the signature computed here is also sent with
        // later requests until a method replaces or removes it.
        httpClient.addHeader("X-Instagram-GIS", token);
        httpClient.addHeader("Cookie", helper.account.realmGet$cookie());
        httpClient.get(getAbsoluteUrl(kAPIEndpointQuery), params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.w(TAG, "getAccountFollowedBy: onSuccess");

                try {

                    String responseString = new String(responseBody, "UTF-8");
                    // A body that is not JSON is not retried; control falls to the error event
                    // below.
                    if (isJSONValid(responseString)) {
                        JSONObject json = new JSONObject(responseString);

                        // The account id and first-scan flag are copied into final locals here,
                        // before the work moves to an executor thread, so the background job never
                        // reads helper.account itself.
                        final String helperAccountId = helper.account.realmGet$pk();
                        final boolean firstScanRequired = helper.account.realmGet$firstScanRequired();

                        // Parsing and all Realm writes for this page run on
                        // helper.executorService; the job ends either by scheduling the next page,
                        // by posting success, or by the retry and error path at its end.
                        AsyncJob.OnBackgroundJob backgroundJob = new AsyncJob.OnBackgroundJob() {
                            @Override
                            public void doOnBackground() {
                                try {
                                    // When edge_followed_by is absent getObjectForKey returns a
                                    // bare Object, so this cast throws ClassCastException; the
                                    // generic catch below treats that like any other parse failure
                                    // and retries.
                                    JSONObject jsonEdgeFollowedBy = (JSONObject) InstagramClient.getObjectForKey(json, "edge_followed_by");
                                    if (jsonEdgeFollowedBy != null && jsonEdgeFollowedBy.length() > 0) {
                                        if (jsonEdgeFollowedBy.has("edges")) {
                                            // Stays false when page_info or has_next_page is
                                            // missing, so such a response is handled as the final
                                            // page.
                                            Boolean hasNextPage = false;

                                            JSONArray jsonEdges = jsonEdgeFollowedBy.getJSONArray("edges");

                                            if (jsonEdgeFollowedBy.has("page_info")) {
                                                JSONObject jsonPageInfo = jsonEdgeFollowedBy.getJSONObject("page_info");

                                                if (jsonPageInfo.has("has_next_page")) {
                                                    hasNextPage = jsonPageInfo.getBoolean("has_next_page");
                                                }
                                            }

                                            // Incremented once per edge before any parsing, so
                                            // after a full loop it equals the edge count; an
                                            // exception inside the loop skips the comparison below
                                            // entirely.
                                            int countFollowersProcessed = 0;

                                            // A Realm instance for the executor thread; the
                                            // relationships queried from it may only be used on
                                            // this thread.
                                            Realm realm = Realm.getDefaultInstance();

                                            // All relationships of this account are loaded once
                                            // per page and passed to the bulk update, so each
                                            // incoming follower is matched against this single
                                            // result set instead of a new query per edge.
                                            RealmResults<Relationship> relationshipsBulk = realm.where(Relationship.class)
                                                    .equalTo("accountId", helperAccountId)
                                                    .findAll();

                                            // All edges of the page are written in one
                                            // transaction; an exception inside the loop leaves it
                                            // begun without its commit, which the cancel call
                                            // below deals with.
                                            realm.beginTransaction();

                                            for (int i = 0; i < jsonEdges.length(); i ++) {
                                                countFollowersProcessed ++;
                                                JSONObject jsonItem = jsonEdges.getJSONObject(i);

                                                // Edges without a node are counted but write
                                                // nothing.
                                                if (jsonItem.has("node")) {
                                                    JSONObject jsonNode = jsonItem.getJSONObject("node");

                                                    Bundle bundleAccount = new Bundle();
                                                    // get(...).toString() accepts the id whether the
                                                    // JSON holds it as a number or a string.
                                                    bundleAccount.putString("id", jsonNode.get("id").toString());
                                                    bundleAccount.putString("username", jsonNode.get("username").toString());
                                                    bundleAccount.putString("picture", jsonNode.get("profile_pic_url").toString());
                                                    bundleAccount.putString("accountId", helperAccountId);

                                                    // Each follower is upserted with the refresh time,
                                                    // the shared result set and the account's first-scan
                                                    // flag, all handled inside RealmClient.
                                                    RealmClient.updateRelationshipFollowedByBulk(realm, bundleAccount, relationshipsBulk, firstScanRequired, refreshTime);
                                                }
                                            }
                                            realm.commitTransaction();

                                            // Any page that reports a next page only posts
                                            // progress; the unfollower pass below runs once, after
                                            // the final page has been written.
                                            if (hasNextPage || countFollowersProcessed != jsonEdges.length()) {
                                                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountFollowedByProgress;
                                                // Progress carries the refresh time and the show
                                                // flag so listeners can tie it to this refresh.
                                                busDataAlertInstagram.time = refreshTime;
                                                busDataAlertInstagram.show = show;
                                                new MainThreadBus().post(busDataAlertInstagram);
                                            }
                                            else {
                                                // Any relationship still flagged follower whose
                                                // timeUpdated is not refreshTime - 1 is treated as
                                                // having stopped following during this refresh.
                                                RealmResults<Relationship> unfollowersBulk = relationshipsBulk.where()
                                                        .equalTo("follower", true)
                                                        .notEqualTo("timeUpdated", refreshTime - 1)
                                                        .findAll();

                                                // Unfollowers - Unfollowers - Unfollowers - Unfollowers - Unfollowers - Unfollowers //
                                                realm.beginTransaction();

                                                // Each unfollower gets unfollower set, follower and
                                                // newFollower cleared, and refreshTime - 1 stamped
                                                // as both its unfollow time and update time, which
                                                // also excludes it from this query on a repeat of
                                                // the same refresh.
                                                for (Relationship unfollower : unfollowersBulk) {
                                                    unfollower.realmSet$unfollower(true);
                                                    unfollower.realmSet$timeUnfollow(refreshTime - 1);
                                                    unfollower.realmSet$timeUpdated(refreshTime - 1);
                                                    unfollower.realmSet$follower(false);
                                                    unfollower.realmSet$newFollower(false);
                                                }
                                                realm.commitTransaction();

                                                // Notifications are only produced after the first
                                                // full scan, so the initial import of existing
                                                // followers does not report them as changes.
                                                if (!firstScanRequired) {
                                                    RealmClient.updateNotifications(helperAccountId, relationshipsBulk, refreshTime - 1);
                                                }
                                                // Unfollowers - Unfollowers - Unfollowers - Unfollowers - Unfollowers - Unfollowers //

                                                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                                // The success event carries the show flag but,
                                                // unlike progress, no time.
                                                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountFollowedBySuccess;
                                                busDataAlertInstagram.show = show;
                                                new MainThreadBus().post(busDataAlertInstagram);
                                            }

                                            // Next-page scheduling runs after the progress event;
                                            // on the last page hasNextPage is false and nothing
                                            // more is requested.
                                            if (hasNextPage) {
                                                JSONObject jsonPageInfo = jsonEdgeFollowedBy.getJSONObject("page_info");

                                                if (jsonPageInfo.has("end_cursor")) {
                                                    final String endCursor = jsonPageInfo.getString("end_cursor");
                                                    // An empty end_cursor schedules no further request.
                                                    if (endCursor.length() > 0) {
                                                        // Waits 3000 ms, then hops to the main thread before
                                                        // calling again, so the next page starts where
                                                        // helper.account can be read; retryCount resets to
                                                        // 0, giving each page its own retry budget.
                                                        new java.util.Timer().schedule(
                                                                new java.util.TimerTask() {
                                                                    @Override
                                                                    public void run() {
                                                                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                                                            @Override
                                                                            public void doInUIThread() {
                                                                                InstagramClient.getAccountFollowedBy(helper, endCursor, refreshTime, show, 0);
                                                                            }
                                                                        });
                                                                    }
                                                                },
                                                                3000
                                                        );
                                                    }
                                                }
                                            }
                                            // Every fully handled page leaves here, skipping the
                                            // cancel, retry and error steps that follow.
                                            return;
                                        }
                                    }
                                }
                                catch (NumberFormatException e) {
                                    // Parse, cast and Realm exceptions are printed and fall
                                    // through to the shared cancel-and-retry path.
                                    e.printStackTrace();
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Runs on every failure path of the job, including exceptions
                                // thrown inside the page transaction, before any retry starts a
                                // new one.
                                RealmClient.cancelTransaction();

                                // This retry re-requests the same cursor immediately from the
                                // executor thread; if reading helper.account there throws
                                // IllegalStateException, the catch near the top replays the call
                                // on the main thread.
                                if (retryCount < kEndpointRetryCount) {
                                    InstagramClient.getAccountFollowedBy(helper, cursor, refreshTime, show, retryCount + 1);
                                    return;
                                }

                                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountFollowedByError;
                                new MainThreadBus().post(busDataAlertInstagram);
                            }
                        };

                        try {
                            // helper.executorService may refuse the job, for example once it has
                            // been shut down; that case is printed and reported as an error below
                            // without a retry.
                            AsyncJob.doInBackground(backgroundJob, helper.executorService);
                            return;
                        }
                        catch (RejectedExecutionException e) {
                            e.printStackTrace();
                        }
                    }

                    // Reached for a non-JSON body or a rejected job; both are reported as errors
                    // without retrying.
                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountFollowedByError;
                    new MainThreadBus().post(busDataAlertInstagram);
                    return;

                } catch (UnsupportedEncodingException e) {
                    // Decode and parse exceptions in the callback, unlike a non-JSON body, go on
                    // to the retry logic below.
                    Log.w(TAG, "UnsupportedEncodingException: " + e.getLocalizedMessage());
                } catch (JSONException e) {
                    Log.w(TAG, "JSONException: " + e.getLocalizedMessage());
                }

                if (retryCount < kEndpointRetryCount) {
                    InstagramClient.getAccountFollowedBy(helper, cursor, refreshTime, show, retryCount + 1);
                    return;
                }

                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountFollowedByError;
                new MainThreadBus().post(busDataAlertInstagram);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.w(TAG, "getAccountFollowedBy: onFailure");

                // HTTP 429 ends the scan at once with a rate-limit event; no retry is scheduled,
                // so the remaining pages are not requested.
                if (error instanceof HttpResponseException) {
                    HttpResponseException errorHttp = (HttpResponseException)error;
                    if (errorHttp.getStatusCode() == 429) {
                        BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                        busDataAlertInstagram.type = BusDataAlertInstagram.kTypeRateLimit;
                        new MainThreadBus().post(busDataAlertInstagram);
                        return;
                    }
                }

                // Retries back off linearly: delay is 3000 ms times retryCount, so retries follow
                // after 0, 3000 and 6000 ms for retryCount 0, 1 and 2.
                if (retryCount < kEndpointRetryCount) {
                    java.util.Timer timer = new java.util.Timer();
                    timer.schedule(
                            new java.util.TimerTask() {
                                @Override
                                public void run() {
                                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                        @Override
                                        public void doInUIThread() {
                                            // Retries with the same cursor on the main thread, so
                                            // the failed page is requested again rather than
                                            // skipped.
                                            InstagramClient.getAccountFollowedBy(helper, cursor, refreshTime, show, retryCount + 1);
                                        }
                                    });
                                }
                            },
                            3000 * retryCount
                    );
                }
                else {
                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                    // After the last retry a transport failure is reported as
                    // kTypeAccountFollowedByFail, distinct from the error event used for parse
                    // problems.
                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountFollowedByFail;
                    new MainThreadBus().post(busDataAlertInstagram);
                }
            }

        });
    }


    //
    // getAccountFollows
    //
    public static void getAccountFollows(final Helper helper, final String cursor, final String refreshTime, final boolean show, final int retryCount) {

        // Same page-by-page flow as getAccountFollowedBy but for accounts this user follows;
        // refreshTime arrives as a decimal string and is parsed with Long.parseLong at each use,
        // and no first-scan flag or notifications are involved.
        if (helper == null || helper.isRefreshCancelled) {
            return;
        }

        JSONObject jsonVariables = new JSONObject();
        RequestParams params = new RequestParams();
        // Same endpoint and signing as the followers scan; only the query hash selects the
        // following list.
        params.add("query_hash", InstagramClient.kAPIQueryUserFollows);
        try {
            jsonVariables.put("id", helper.account.realmGet$pk());
            jsonVariables.put("first", 50);
            if (cursor != null) {
                jsonVariables.put("after", cursor);
            }
            params.add("variables", jsonVariables.toString());
        } catch (final IllegalStateException e) {
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    // Replays on the main thread with unchanged arguments, without consuming a
                    // retry.
                    InstagramClient.getAccountFollows(helper, cursor, refreshTime, show, retryCount);
                }
            });
            return;
        } catch (JSONException e) {
            // As in the followers scan, a failure to build variables posts an error without
            // retrying.
            BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
            busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountFollowsError;
            new MainThreadBus().post(busDataAlertInstagram);
            return;
        }

        // Signature built from tokenGIS, a colon and the exact variables text sent with the
        // request.
        String token = Helper.md5(helper.account.realmGet$tokenGIS() + ":" + jsonVariables.toString());

        // These headers persist on the shared client for later requests.
        httpClient.addHeader("X-Instagram-GIS", token);
        httpClient.addHeader("Cookie", helper.account.realmGet$cookie());
        httpClient.get(getAbsoluteUrl(kAPIEndpointQuery), params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {

                    String responseString = new String(responseBody, "UTF-8");
                    // A non-JSON body reaches the error event below without a retry.
                    if (isJSONValid(responseString)) {
                        JSONObject json = new JSONObject(responseString);

                        // Only the account id is captured for the background job; this scan does
                        // not use the first-scan flag.
                        final String helperAccountId = helper.account.realmGet$pk();

                        AsyncJob.OnBackgroundJob backgroundJob = new AsyncJob.OnBackgroundJob() {
                            @Override
                            public void doOnBackground() {
                                try {
                                    // A missing edge_follow makes this cast throw
                                    // ClassCastException, which the generic catch turns into a
                                    // retry.
                                    JSONObject jsonEdgeFollow = (JSONObject) InstagramClient.getObjectForKey(json, "edge_follow");
                                    if (jsonEdgeFollow != null && jsonEdgeFollow.length() > 0) {
                                        if (jsonEdgeFollow.has("edges")) {
                                            // Missing page_info or has_next_page is treated as the
                                            // last page.
                                            Boolean hasNextPage = false;

                                            JSONArray jsonEdges = jsonEdgeFollow.getJSONArray("edges");

                                            if (jsonEdgeFollow.has("page_info")) {
                                                JSONObject jsonPageInfo = jsonEdgeFollow.getJSONObject("page_info");

                                                if (jsonPageInfo.has("has_next_page")) {
                                                    hasNextPage = jsonPageInfo.getBoolean("has_next_page");
                                                }
                                            }

                                            // Equals the edge count after a full loop, as in the
                                            // followers scan.
                                            int countFollowedProcessed = 0;

                                            Realm realm = Realm.getDefaultInstance();

                                            // All relationships of the account are loaded once and
                                            // shared by every upsert on this page.
                                            RealmResults<Relationship> relationshipsBulk = realm.where(Relationship.class)
                                                    .equalTo("accountId", helperAccountId)
                                                    .findAll();

                                            // One transaction per page; an exception inside leaves
                                            // it for the cancel call on the failure path.
                                            realm.beginTransaction();

                                            for (int i = 0; i < jsonEdges.length(); i ++) {
                                                countFollowedProcessed += 1;
                                                JSONObject jsonItem = jsonEdges.getJSONObject(i);

                                                if (jsonItem.has("node")) {
                                                    JSONObject jsonNode = jsonItem.getJSONObject("node");

                                                    Bundle bundleAccount = new Bundle();
                                                    bundleAccount.putString("id", jsonNode.get("id").toString());
                                                    bundleAccount.putString("username", jsonNode.get("username").toString());
                                                    bundleAccount.putString("picture", jsonNode.get("profile_pic_url").toString());
                                                    bundleAccount.putString("accountId", helperAccountId);

                                                    // refreshTime is parsed once per edge; a non-numeric
                                                    // value throws NumberFormatException, caught below
                                                    // and retried with the same value.
                                                    RealmClient.updateRelationshipFollowsBulk(realm, bundleAccount, relationshipsBulk, Long.parseLong(refreshTime));
                                                }
                                            }
                                            realm.commitTransaction();

                                            // Progress here carries only the show flag; unlike the
                                            // followers scan it sets no time.
                                            if (hasNextPage || countFollowedProcessed != jsonEdges.length()) {
                                                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountFollowsProgress;
                                                busDataAlertInstagram.show = show;
                                                new MainThreadBus().post(busDataAlertInstagram);
                                            }
                                            else {
                                                // Relationships still marked following but not
                                                // stamped with this refresh time are taken as
                                                // accounts the user no longer follows.
                                                RealmResults<Relationship> unfollowsBulk = relationshipsBulk.where()
                                                        .equalTo("following", true)
                                                        .and()
                                                        .notEqualTo("timeUpdated", Long.parseLong(refreshTime))
                                                        .findAll();

                                                // Unfollows - Unfollows - Unfollows - Unfollows - Unfollows - Unfollows //
                                                realm.beginTransaction();
                                                // Each such account has following cleared and the
                                                // refresh time stored as both the unfollow time and
                                                // update time; no unfollower flag is set here.
                                                for (Relationship unfollow : unfollowsBulk) {
                                                    unfollow.realmSet$following(false);
                                                    unfollow.realmSet$timeAccountUnfollow(Long.parseLong(refreshTime));
                                                    unfollow.realmSet$timeUpdated(Long.parseLong(refreshTime));
                                                }
                                                realm.commitTransaction();
                                                // Unfollows - Unfollows - Unfollows - Unfollows - Unfollows - Unfollows //

                                                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                                // Posted once, after the final page and the unfollow
                                                // pass have been committed.
                                                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountFollowsSuccess;
                                                busDataAlertInstagram.show = show;
                                                new MainThreadBus().post(busDataAlertInstagram);
                                            }

                                            if (hasNextPage) {
                                                JSONObject jsonPageInfo = jsonEdgeFollow.getJSONObject("page_info");

                                                if (jsonPageInfo.has("end_cursor")) {
                                                    final String endCursor = jsonPageInfo.getString("end_cursor");
                                                    // An empty end_cursor schedules nothing further.
                                                    if (endCursor.length() > 0) {
                                                        // The next page starts after 3000 ms on the main
                                                        // thread with retryCount reset to 0.
                                                        new java.util.Timer().schedule(
                                                                new java.util.TimerTask() {
                                                                    @Override
                                                                    public void run() {

                                                                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                                                            @Override
                                                                            public void doInUIThread() {
                                                                                InstagramClient.getAccountFollows(helper, endCursor, refreshTime, show, 0);
                                                                            }
                                                                        });
                                                                    }
                                                                },
                                                                3000
                                                        );
                                                    }
                                                }
                                            }
                                            // Successful pages skip the failure handling below.
                                            return;
                                        }
                                    }
                                }
                                catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Reached after any exception in the job, including those thrown
                                // while the page transaction was open.
                                RealmClient.cancelTransaction();

                                // Immediate retry from the executor thread with the same cursor.
                                if (retryCount < kEndpointRetryCount) {
                                    InstagramClient.getAccountFollows(helper, cursor, refreshTime, show, retryCount + 1);
                                    return;
                                }

                                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountFollowsError;
                                new MainThreadBus().post(busDataAlertInstagram);
                            }
                        };

                        try {
                            // A rejected job falls through to the error event without a retry.
                            AsyncJob.doInBackground(backgroundJob, helper.executorService);
                            return;
                        }
                        catch (RejectedExecutionException e) {
                            e.printStackTrace();
                        }
                    }

                    // Covers both the non-JSON body and a rejected background job.
                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountFollowsError;
                    new MainThreadBus().post(busDataAlertInstagram);
                    return;

                } catch (UnsupportedEncodingException e) {
                    // Decode and parse failures are logged and then retried below.
                    Log.w(TAG, "UnsupportedEncodingException: " + e.getLocalizedMessage());
                } catch (JSONException e) {
                    Log.w(TAG, "JSONException: " + e.getLocalizedMessage());
                }

                if (retryCount < kEndpointRetryCount) {
                    InstagramClient.getAccountFollows(helper, cursor, refreshTime, show, retryCount + 1);
                    return;
                }

                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountFollowsError;
                new MainThreadBus().post(busDataAlertInstagram);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                if (error instanceof HttpResponseException) {
                    HttpResponseException errorHttp = (HttpResponseException)error;
                    // HTTP 429 stops the scan with a rate-limit event and no retry.
                    if (errorHttp.getStatusCode() == 429) {
                        BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                        busDataAlertInstagram.type = BusDataAlertInstagram.kTypeRateLimit;
                        new MainThreadBus().post(busDataAlertInstagram);
                        return;
                    }
                }

                // Linear back-off of 3000 ms times retryCount, on the main thread, with the same
                // cursor.
                if (retryCount < kEndpointRetryCount) {
                    java.util.Timer timer = new java.util.Timer();
                    timer.schedule(
                            new java.util.TimerTask() {
                                @Override
                                public void run() {

                                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                        @Override
                                        public void doInUIThread() {
                                            InstagramClient.getAccountFollows(helper, cursor, refreshTime, show, retryCount + 1);
                                        }
                                    });
                                }
                            },
                            3000 * retryCount
                    );
                }
                else {
                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                    // Final transport failure is reported as kTypeAccountFollowsFail.
                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountFollowsFail;
                    new MainThreadBus().post(busDataAlertInstagram);
                }
            }

        });
    }


    //
    // getAccountMedia
    //
    public static void getAccountMedia(final Helper helper, final String cursor, final String refreshTime, final int retryCount) {

        // Fetches one page of up to 50 posts for helper.account, upserts each into Realm with
        // refreshTime, and after the last page removes posts not seen in this refresh; like the
        // other scans it returns silently when helper is null or the refresh was cancelled.
        if (helper == null || helper.isRefreshCancelled) {
            return;
        }

        JSONObject jsonVariables = new JSONObject();
        RequestParams params = new RequestParams();
        // The media query hash selects the account's timeline posts at the shared graph endpoint.
        params.add("query_hash", kAPIQueryUserMedia);
        try {
            // Reading helper.account here can throw IllegalStateException, handled by replaying
            // the call on the main thread.
            jsonVariables.put("id", helper.account.realmGet$pk());
            jsonVariables.put("first", 50);
            if (cursor != null) {
                jsonVariables.put("after", cursor);
            }
            params.add("variables", jsonVariables.toString());
        } catch (final IllegalStateException e) {
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    // Replay on the main thread keeps the cursor and retryCount unchanged.
                    InstagramClient.getAccountMedia(helper, cursor, refreshTime, retryCount);
                }
            });
            return;
        } catch (JSONException e) {
            // Variables that cannot be built are reported as a media error at once.
            BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
            busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaError;
            new MainThreadBus().post(busDataAlertInstagram);
            return;
        }

        // Same signature rule as the other scans: md5 over tokenGIS, a colon, then the variables
        // text actually sent.
        String token = Helper.md5(helper.account.realmGet$tokenGIS() + ":" + jsonVariables.toString());

        // Headers persist on the shared client for later requests.
        httpClient.addHeader("X-Instagram-GIS", token);
        httpClient.addHeader("Cookie", helper.account.realmGet$cookie());
        httpClient.get(getAbsoluteUrl(kAPIEndpointQuery), params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {

                    String responseString = new String(responseBody, "UTF-8");
                    // Unlike the follower scans, a non-JSON body here skips the error event and
                    // reaches the retry logic at the end of the callback.
                    if (isJSONValid(responseString)) {
                        JSONObject json = new JSONObject(responseString);

                        // Captured before the hand-off so the background job does not read
                        // helper.account.
                        final String helperAccountId = helper.account.realmGet$pk();

                        AsyncJob.OnBackgroundJob backgroundJob = new AsyncJob.OnBackgroundJob() {

                            @Override
                            public void doOnBackground() {
                                try {
                                    // If edge_owner_to_timeline_media is absent the cast throws
                                    // ClassCastException and the job takes the retry path.
                                    JSONObject jsonEdge = (JSONObject)InstagramClient.getObjectForKey(json, "edge_owner_to_timeline_media");
                                    if (jsonEdge != null && jsonEdge.length() > 0) {
                                        // Read before the edges so a response without page_info is
                                        // treated as the final page.
                                        Boolean hasNextPage = false;
                                        if (jsonEdge.has("page_info")) {
                                            JSONObject jsonPageInfo = jsonEdge.getJSONObject("page_info");
                                            if (jsonPageInfo.has("has_next_page")) {
                                                hasNextPage = jsonPageInfo.getBoolean("has_next_page");
                                            }
                                        }
                                        // Without an edges array nothing is written and the job
                                        // falls through to cancel and retry.
                                        if (jsonEdge.has("edges")) {
                                            JSONArray jsonArrayEdges = jsonEdge.getJSONArray("edges");

                                            Realm realm = Realm.getDefaultInstance();

                                            // Loads the account's stored posts once per page,
                                            // filtered on the _account field, so each incoming
                                            // post is matched against this one result set.
                                            RealmResults<Media> mediaBulk = realm.where(Media.class).equalTo("_account", helperAccountId).findAll();

                                            int countMediaProcessed = 0;

                                            realm.beginTransaction();

                                            // All posts of the page are written in a single
                                            // transaction.
                                            for (int i = 0; i < jsonArrayEdges.length(); i++) {
                                                countMediaProcessed += 1;
                                                JSONObject jsonItem = jsonArrayEdges.getJSONObject(i);
                                                if (jsonItem.has("node")) {
                                                    JSONObject jsonNode = jsonItem.getJSONObject("node");

                                                    String id = jsonNode.get("id").toString();
                                                    // Like and comment counts are read from their edge
                                                    // objects and kept as text until parsed below.
                                                    String countLikes = jsonNode.getJSONObject("edge_media_preview_like").get("count").toString();
                                                    String countComments = jsonNode.getJSONObject("edge_media_to_comment").get("count").toString();
                                                    String url = jsonNode.getString("display_url");
                                                    // getString returns the numeric timestamp as text,
                                                    // which Long.parseLong turns back into a long; a
                                                    // non-numeric value throws NumberFormatException and
                                                    // the job retries.
                                                    String timeCreated = jsonNode.getString("taken_at_timestamp");

                                                    Bundle bundleMedia = new Bundle();
                                                    bundleMedia.putString("id", id);
                                                    bundleMedia.putString("accountId", helperAccountId);
                                                    // Stored as a long, in the same units as the
                                                    // taken_at_timestamp value received.
                                                    bundleMedia.putLong("timeCreated", Long.parseLong(timeCreated));
                                                    bundleMedia.putString("url", url);
                                                    // Counts are parsed as int; a value beyond the int
                                                    // range throws NumberFormatException and sends the
                                                    // job to the retry path.
                                                    bundleMedia.putInt("countLikes", Integer.parseInt(countLikes));
                                                    bundleMedia.putInt("countComments", Integer.parseInt(countComments));
                                                    bundleMedia.putString("shortcode", jsonNode.getString("shortcode"));

                                                    // Each post is upserted with the parsed refresh time
                                                    // and the shared media result set.
                                                    RealmClient.updateMediaBulk(realm, bundleMedia, mediaBulk, Long.parseLong(refreshTime));

                                                }
                                            }
                                            realm.commitTransaction();

                                            // Progress is posted for every page that has a
                                            // successor; the cleanup below runs only after the
                                            // final page.
                                            if (hasNextPage || countMediaProcessed != jsonArrayEdges.length()) {
                                                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaProgress;
                                                // Progress carries the parsed refresh time; it has
                                                // no show flag.
                                                busDataAlertInstagram.time = Long.parseLong(refreshTime);
                                                new MainThreadBus().post(busDataAlertInstagram);
                                            }
                                            else {
                                                // Old posts are removed before updateMediaBulkFinish
                                                // runs over the same result set, so the finishing
                                                // step works on the posts that remain.
                                                RealmClient.removeMediaOld(realm, mediaBulk, Long.parseLong(refreshTime));
                                                RealmClient.updateMediaBulkFinish(realm, mediaBulk);

                                                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaSuccess;
                                                new MainThreadBus().post(busDataAlertInstagram);
                                            }

                                            // Scheduling the next page happens after the progress
                                            // event for this page.
                                            if (hasNextPage) {
                                                JSONObject jsonPageInfo = jsonEdge.getJSONObject("page_info");
                                                if (jsonPageInfo.has("end_cursor")) {
                                                    // Unlike the follower scans, the end cursor is not
                                                    // checked for length; any end_cursor present
                                                    // schedules another request.
                                                    final String endCursor = jsonPageInfo.getString("end_cursor");
                                                    // The next page starts after 3000 ms on the main
                                                    // thread with retryCount reset to 0.
                                                    java.util.Timer timer = new java.util.Timer();
                                                    timer.schedule(
                                                            new java.util.TimerTask() {
                                                                @Override
                                                                public void run() {

                                                                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                                                        @Override
                                                                        public void doInUIThread() {
                                                                            InstagramClient.getAccountMedia(helper, endCursor, refreshTime, 0);
                                                                        }
                                                                    });
                                                                }
                                                            },
                                                            3000
                                                    );
                                                }
                                            }

                                            // Successful pages skip the failure handling below.
                                            return;
                                        }
                                    }
                                }
                                catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Runs after any exception in the job, including those thrown
                                // while the page transaction was open.
                                RealmClient.cancelTransaction();

                                // Immediate retry of the same cursor from the executor thread.
                                if (retryCount < kEndpointRetryCount) {
                                    InstagramClient.getAccountMedia(helper, cursor, refreshTime, retryCount + 1);
                                    return;
                                }

                                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaError;
                                new MainThreadBus().post(busDataAlertInstagram);
                            }
                        };

                        try {
                            AsyncJob.doInBackground(backgroundJob, helper.executorService);
                            return;
                        }
                        catch (RejectedExecutionException e) {
                            // A rejected job is only printed here and then falls through to the
                            // retry logic below, unlike the follower scans which report it as an
                            // error.
                            e.printStackTrace();
                        }
                    }

                } catch (UnsupportedEncodingException e) {
                    Log.w(TAG, "UnsupportedEncodingException: " + e.getLocalizedMessage());
                } catch (JSONException e) {
                    Log.w(TAG, "JSONException: " + e.getLocalizedMessage());
                }

                // Shared retry point for decode errors, parse errors, non-JSON bodies and rejected
                // jobs.
                if (retryCount < kEndpointRetryCount) {
                    InstagramClient.getAccountMedia(helper, cursor, refreshTime, retryCount + 1);
                    return;
                }

                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaError;
                new MainThreadBus().post(busDataAlertInstagram);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                if (error instanceof HttpResponseException) {
                    HttpResponseException errorHttp = (HttpResponseException)error;
                    // HTTP 429 ends the media scan with a rate-limit event and no retry.
                    if (errorHttp.getStatusCode() == 429) {
                        BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                        busDataAlertInstagram.type = BusDataAlertInstagram.kTypeRateLimit;
                        new MainThreadBus().post(busDataAlertInstagram);
                        return;
                    }
                }

                // Retries wait 3000 ms times retryCount and run on the main thread with the same
                // cursor.
                if (retryCount < kEndpointRetryCount) {
                    java.util.Timer timer = new java.util.Timer();
                    timer.schedule(
                            new java.util.TimerTask() {
                                @Override
                                public void run() {

                                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                        @Override
                                        public void doInUIThread() {
                                            InstagramClient.getAccountMedia(helper, cursor, refreshTime, retryCount + 1);
                                        }
                                    });
                                }
                            },
                            3000 * retryCount
                    );
                }
                else {
                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                    // Final transport failure is reported as kTypeAccountMediaFail.
                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaFail;
                    new MainThreadBus().post(busDataAlertInstagram);
                }
            }

        });
    }


    //
    // getAccountMediaLikers
    //
    public static void getAccountMediaLikers(final Helper helper, final String cursor, final long refreshTime, final int offsetMediaCurrent, final int retryCount) {

        // Scans who liked the account's recent posts, one post per call: offsetMediaCurrent is how
        // many posts are already done, cursor pages through that post's likers, and the chain ends
        // after the last post or after 60 posts. Only a null helper stops it; isRefreshCancelled
        // is not consulted.
        if (helper == null) {
            return;
        }

        // Engagement - Engagement - Engagement - Engagement - Engagement - Engagement //
        // Media

        RealmResults<Media> mediaBulk;
        try {
            // Reading helper.account can throw IllegalStateException here, which replays the whole
            // call on the main thread.
            mediaBulk = RealmClient.getMediaRecent(helper.account.realmGet$pk());
        }
        catch (final IllegalStateException e) {
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    // The replay keeps cursor, offset and retryCount unchanged.
                    InstagramClient.getAccountMediaLikers(helper, cursor, refreshTime, offsetMediaCurrent, retryCount);
                }
            });
            return;
        }

        // Size of the recent-media set; completion inside the job is detected when the post just
        // handled is number countMediaTotal.
        int countMediaTotal = mediaBulk.size();

        // With no posts there is nothing to request, so the liked-by data is finished for this
        // refresh and success is posted straight away.
        if (countMediaTotal == 0) {

            Realm realm = Realm.getDefaultInstance();
            RealmResults<Relationship> relationshipsBulk = realm.where(Relationship.class)
                    .equalTo("accountId", helper.account.realmGet$pk())
                    .findAll();
            // Runs outside any explicit transaction here; the finishing work is left to
            // RealmClient.
            RealmClient.updateRelationshipMediaLikedBulkFinish(realm, relationshipsBulk, refreshTime);

            BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
            busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaLikersSuccess;
            new MainThreadBus().post(busDataAlertInstagram);
            return;
        }

        // One-based position of the post in mediaBulk, counted up as the loop walks the results in
        // order.
        int indexMediaCurrent = 0;

        // The loop only selects one post: positions up to offsetMediaCurrent are skipped and the
        // loop breaks after position offsetMediaCurrent + 1; e.g. offset 2 skips posts 1 and 2,
        // handles post 3 and stops on post 4. If the offset is at or past the end, nothing is
        // requested.
        for (Media media : mediaBulk) {
            indexMediaCurrent += 1;
            if (indexMediaCurrent <= offsetMediaCurrent) {
                continue;
            }
            if (indexMediaCurrent > offsetMediaCurrent + 1) {
                break;
            }

            // The first post of a refresh resets the stored liked-by state for the account before
            // any likers are written.
            if (indexMediaCurrent == 1) {
                // Reset media
                RealmClient.updateRelationshipMediaLikedBulkStart(helper.account.realmGet$pk());
            }
            // Caps the scan at 60 posts: with more posts, the job schedules offset 60 after post
            // 60, and that call finds position 61 here and finishes instead of requesting it. With
            // 60 or fewer posts this branch is never reached and the job finishes after the last
            // one.
            if (indexMediaCurrent > 60) {
                Realm realm = Realm.getDefaultInstance();

                RealmResults<Relationship> relationshipsBulk = realm.where(Relationship.class)
                        .equalTo("accountId", helper.account.realmGet$pk())
                        .findAll();

                // Same finishing step as the empty-media case, followed by clearing the first-scan
                // flag.
                RealmClient.updateRelationshipMediaLikedBulkFinish(realm, relationshipsBulk, refreshTime);

                // The first-engagement-scan flag is cleared once, inside its own transaction, only
                // if it is still set.
                if (helper.account.realmGet$firstScanEngagementRequired()) {
                    realm.beginTransaction();
                    helper.account.realmSet$firstScanEngagementRequired(false);
                    realm.commitTransaction();
                }

                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaLikersSuccess;
                new MainThreadBus().post(busDataAlertInstagram);

                return;
            }

            // Variables name the post by its code rather than by the account id used in the
            // account scans.
            JSONObject jsonVariables = new JSONObject();
            RequestParams params = new RequestParams();
            params.add("query_hash", kAPIQueryUserMediaLikers);
            try {
                // Reading media or helper.account off its owning thread throws
                // IllegalStateException, handled by the main-thread replay below.
                jsonVariables.put("shortcode", media.realmGet$code());
                jsonVariables.put("first", 50);
                if (cursor != null) {
                    jsonVariables.put("after", cursor);
                }
                params.add("variables", jsonVariables.toString());
            } catch (final IllegalStateException e) {
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        InstagramClient.getAccountMediaLikers(helper, cursor, refreshTime, offsetMediaCurrent, retryCount);
                    }
                });
                return;
            } catch (JSONException e) {
                // Variables that cannot be built are reported as a likers error without retry.
                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaLikersError;
                new MainThreadBus().post(busDataAlertInstagram);
                return;
            }

            // Signed like the account scans, over tokenGIS, a colon and this post's variables
            // text.
            String token = Helper.md5(helper.account.realmGet$tokenGIS() + ":" + jsonVariables.toString());

            httpClient.addHeader("X-Instagram-GIS", token);
            httpClient.addHeader("Cookie", helper.account.realmGet$cookie());
            // The Referer names this post's page and stays on the shared client afterwards, so
            // later requests send it until getAccountInfo removes it or another call replaces it.
            httpClient.addHeader("Referer", "https://www.instagram.com/p/" + media.realmGet$code() + "/?taken-by=" + helper.account.realmGet$username());
            // Only the selected post is requested; the enclosing loop has already reached its last
            // useful iteration.
            httpClient.get(getAbsoluteUrl(kAPIEndpointQuery), params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    try {

                        String responseString = new String(responseBody, "UTF-8");
                        // A non-JSON body is not retried; it reaches the likers error event below.
                        if (isJSONValid(responseString)) {
                            JSONObject json = new JSONObject(responseString);

                            // Post id, account id and first-scan flag are read here, before the
                            // hand-off, so the background job does not touch media or
                            // helper.account.
                            final String helperMediaId = media.realmGet$pk();
                            final String helperAccountId = helper.account.realmGet$pk();
                            final boolean helperFirstScanRequired = helper.account.realmGet$firstScanEngagementRequired();
                            // Recomputed as a final local because the loop variable keeps
                            // changing; for the one post handled it always equals
                            // offsetMediaCurrent + 1.
                            final int indexMediaCurrent = offsetMediaCurrent + 1;

                            AsyncJob.OnBackgroundJob backgroundJob = new AsyncJob.OnBackgroundJob() {
                                @Override
                                public void doOnBackground() {
                                    try {
                                        // A missing edge_liked_by makes this cast throw
                                        // ClassCastException, which ends the job with a likers
                                        // error.
                                        JSONObject jsonEdge = (JSONObject) InstagramClient.getObjectForKey(json, "edge_liked_by");
                                        if (jsonEdge != null && jsonEdge.length() > 0) {
                                            if (jsonEdge.has("edges")) {
                                                JSONArray jsonArrayEdges = jsonEdge.getJSONArray("edges");

                                                // Realm instance for the executor thread; the post
                                                // is looked up again by id through it because the
                                                // media object from the loop belongs to another
                                                // thread.
                                                Realm realm = Realm.getDefaultInstance();

                                                // All relationships of the account are loaded once
                                                // per page and shared by every liker upsert below.
                                                RealmResults<Relationship> relationshipLikesBulk = realm.where(Relationship.class)
                                                        .equalTo("accountId", helperAccountId)
                                                        .findAll();

                                                // An empty page writes nothing and leaves the post's
                                                // scan time untouched, but paging and completion
                                                // checks still run.
                                                if (jsonArrayEdges.length() > 0) {

                                                    realm.beginTransaction();

                                                    Media realmMedia = RealmClient.getMediaById(helperMediaId, realm);
                                                    // Records that this post's likers were scanned in
                                                    // this refresh; it is set inside the same
                                                    // transaction as the likers.
                                                    realmMedia.realmSet$timeScannedLikers(refreshTime);

                                                    for (int i = 0; i < jsonArrayEdges.length(); i++) {
                                                        JSONObject jsonItem = jsonArrayEdges.getJSONObject(i);
                                                        if (jsonItem.has("node")) {
                                                            JSONObject jsonNode = jsonItem.getJSONObject("node");
                                                            String accountId = jsonNode.getString("id");
                                                            // The account's own like is skipped so it is never
                                                            // stored as a relationship with itself.
                                                            if (!accountId.equals(helperAccountId)) {
                                                                Bundle bundleAccount = new Bundle();
                                                                bundleAccount.putString("id", accountId);
                                                                bundleAccount.putString("accountId", helperAccountId);
                                                                bundleAccount.putString("username", jsonNode.get("username").toString());
                                                                bundleAccount.putString("picture", jsonNode.get("profile_pic_url").toString());

                                                                // Each liker is upserted with the refresh time into
                                                                // the shared result set.
                                                                RealmClient.updateRelationshipMediaLikedBulk(realm, bundleAccount, relationshipLikesBulk, refreshTime);
                                                            }
                                                        }
                                                    }

                                                    realm.commitTransaction();
                                                }

                                                // Paging is checked before completion: while this
                                                // post has more likers, the same offset is called
                                                // again with the next cursor and the post is not yet
                                                // counted as done.
                                                if (jsonEdge.has("page_info")) {
                                                    JSONObject jsonPageInfo = jsonEdge.getJSONObject("page_info");
                                                    if (jsonPageInfo.has("has_next_page")) {
                                                        if (jsonPageInfo.getBoolean("has_next_page")) {
                                                            if (jsonPageInfo.has("end_cursor")) {
                                                                final String endCursor = jsonPageInfo.getString("end_cursor");
                                                                if (endCursor.length() > 0) {
                                                                    // Fixed 3000 ms between likers pages.
                                                                    int delay = 3000;
                                                                    new java.util.Timer().schedule(
                                                                            new java.util.TimerTask() {
                                                                                @Override
                                                                                public void run() {

                                                                                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                                                                        @Override
                                                                                        public void doInUIThread() {
                                                                                            // Same offset with the new cursor and a fresh retry
                                                                                            // budget.
                                                                                            InstagramClient.getAccountMediaLikers(helper, endCursor, refreshTime, offsetMediaCurrent, 0);
                                                                                        }
                                                                                    });
                                                                                }
                                                                            },
                                                                            delay
                                                                    );
                                                                    // Returns so the completion and next-post logic
                                                                    // below does not also run for this page.
                                                                    return;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                // The post just handled was the last one, so the
                                                // liked-by state is finished for this refresh.
                                                if (indexMediaCurrent == countMediaTotal) {

                                                    RealmClient.updateRelationshipMediaLikedBulkFinish(realm, relationshipLikesBulk, refreshTime);

                                                    // Uses the flag captured before the hand-off; the
                                                    // account is fetched by id instead of through
                                                    // helper.account because this code runs on the
                                                    // executor thread.
                                                    if (helperFirstScanRequired) {
                                                        realm.beginTransaction();
                                                        RealmClient.getAccountById(helperAccountId).realmSet$firstScanEngagementRequired(false);
                                                        realm.commitTransaction();
                                                    }

                                                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaLikersSuccess;
                                                    new MainThreadBus().post(busDataAlertInstagram);
                                                    return;
                                                }

                                                // Not the last post yet: progress is posted with the
                                                // refresh time, then the next post is scheduled.
                                                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaLikersProgress;
                                                busDataAlertInstagram.time = refreshTime;
                                                new MainThreadBus().post(busDataAlertInstagram);
                                                java.util.Timer timer = new java.util.Timer();
                                                int delay = 3000;
                                                timer.schedule(
                                                        new java.util.TimerTask() {
                                                            @Override
                                                            public void run() {

                                                                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                                                    @Override
                                                                    public void doInUIThread() {
                                                                        // Moves to the next post with a null cursor, so its
                                                                        // likers start from the first page, and a fresh
                                                                        // retry budget.
                                                                        InstagramClient.getAccountMediaLikers(helper, null, refreshTime, offsetMediaCurrent + 1, 0);
                                                                    }
                                                                });
                                                            }
                                                        },
                                                        delay
                                                );

                                                // Returns so the failure handling below is skipped.
                                                return;
                                            }
                                        }
                                    }
                                    catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Runs after any exception in the job, including those thrown
                                    // while the likers transaction was open.
                                    RealmClient.cancelTransaction();

                                    // Failures inside the job are not retried; the whole likers
                                    // scan ends with an error event.
                                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaLikersError;
                                    new MainThreadBus().post(busDataAlertInstagram);
                                }
                            };

                            try {
                                // A rejected job is reported as an error and not retried.
                                AsyncJob.doInBackground(backgroundJob, helper.executorService);
                                return;
                            }
                            catch (RejectedExecutionException e) {
                                e.printStackTrace();

                                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaLikersError;
                                new MainThreadBus().post(busDataAlertInstagram);
                                return;
                            }

                        }

                    } catch (UnsupportedEncodingException e) {
                        Log.w(TAG, "UnsupportedEncodingException: " + e.getLocalizedMessage());
                    } catch (JSONException e) {
                        Log.w(TAG, "JSONException: " + e.getLocalizedMessage());
                    }

                    // Decode and parse failures also end with an error event rather than a retry.
                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaLikersError;
                    new MainThreadBus().post(busDataAlertInstagram);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    if (error instanceof HttpResponseException) {
                        HttpResponseException errorHttp = (HttpResponseException)error;
                        if (errorHttp.getStatusCode() == 429) {
                            BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                            // Rate limiting on engagement scans uses its own event type, separate
                            // from the rate-limit event of the account scans.
                            busDataAlertInstagram.type = BusDataAlertInstagram.kTypeRateLimitEngagement;
                            new MainThreadBus().post(busDataAlertInstagram);
                            return;
                        }
                    }

                    // Retries wait 3000 ms times retryCount with the same cursor and offset.
                    if (retryCount < kEndpointRetryCount) {
                        java.util.Timer timer1 = new java.util.Timer();
                        timer1.schedule(
                                new java.util.TimerTask() {
                                    @Override
                                    public void run() {
                                        // This retry runs on the timer thread rather than the main
                                        // thread; if reading helper.account there throws
                                        // IllegalStateException, the catch near the top replays it
                                        // on the main thread.
                                        InstagramClient.getAccountMediaLikers(helper, cursor, refreshTime, offsetMediaCurrent, retryCount + 1);
                                    }
                                },
                                3000 * retryCount
                        );
                    }
                    else {
                        // Final transport failure is reported as kTypeAccountMediaLikersFail.
                        BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                        busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaLikersFail;
                        new MainThreadBus().post(busDataAlertInstagram);
                    }
                }

            });
        }
    }


    //
    // getAccountMediaLikersAndCommenters
    //
    private static void getAccountMediaLikersAndCommenters(final Helper helper, final long refreshTime, final int offsetMediaCurrent, final int retryCount) {

        // Engagement - Engagement - Engagement - Engagement - Engagement - Engagement //
        // Media

        RealmResults<Media> mediaBulk = RealmClient.getMediaRecent(helper.account.realmGet$pk());
        int countMediaTotal = mediaBulk.size();

        if (countMediaTotal == 0) {
            Realm realm = Realm.getDefaultInstance();

            RealmResults<Relationship> relationshipsBulk = realm.where(Relationship.class)
                    .equalTo("accountId", helper.account.realmGet$pk())
                    .findAll();

            RealmClient.updateRelationshipMediaCommentedBulkFinish(realm, relationshipsBulk, refreshTime);
            RealmClient.updateRelationshipMediaLikedBulkFinish(realm, relationshipsBulk, refreshTime);

            BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
            busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaCommentersSuccess;
            MainThreadBus bus = new MainThreadBus();
            bus.post(busDataAlertInstagram);

            busDataAlertInstagram = new BusDataAlertInstagram();
            busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaLikersSuccess;
            bus.post(busDataAlertInstagram);

            return;
        }

        int indexMediaCurrent = 0;
        for (Media media : mediaBulk) {
            indexMediaCurrent += 1;
            if (indexMediaCurrent <= offsetMediaCurrent) {
                continue;
            }
            if (indexMediaCurrent > offsetMediaCurrent + 1) {
                break;
            }

            if (indexMediaCurrent == 1) {
                // Reset media
                RealmClient.updateRelationshipMediaCommentedBulkStart(helper.account.realmGet$pk());
                RealmClient.updateRelationshipMediaLikedBulkStart(helper.account.realmGet$pk());
            }
            if (indexMediaCurrent > 60) {
                Realm realm = Realm.getDefaultInstance();

                RealmResults<Relationship> relationshipsBulk = realm.where(Relationship.class)
                        .equalTo("accountId", helper.account.realmGet$pk())
                        .findAll();

                RealmClient.updateRelationshipMediaCommentedBulkFinish(realm, relationshipsBulk, refreshTime);
                RealmClient.updateRelationshipMediaLikedBulkFinish(realm, relationshipsBulk, refreshTime);

                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaCommentersSuccess;
                MainThreadBus bus = new MainThreadBus();
                bus.post(busDataAlertInstagram);

                busDataAlertInstagram = new BusDataAlertInstagram();
                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaLikersSuccess;
                bus.post(busDataAlertInstagram);

                return;
            }

            String url = "p/" + media.realmGet$code() + "/";

            httpClient.addHeader("Cookie", helper.account.realmGet$cookie());

            RequestParams params = new RequestParams();
            params.add("__a", "1");
            httpClient.get(getAbsoluteUrl(url), params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    try {

                        String responseString = new String(responseBody, "UTF-8");
                        if (isJSONValid(responseString)) {
                            JSONObject json = new JSONObject(responseString);

                            final String helperMediaId = media.realmGet$pk();
                            final String helperAccountId = helper.account.realmGet$pk();
                            final int indexMediaCurrent = offsetMediaCurrent + 1;

                            AsyncJob.OnBackgroundJob backgroundJob = new AsyncJob.OnBackgroundJob() {
                                @Override
                                public void doOnBackground() {
                                    try {
                                        if (json.has("graphql")) {
                                            JSONObject jsonGraphql = json.getJSONObject("graphql");
                                            if (jsonGraphql.has("shortcode_media")) {
                                                JSONObject jsonMedia = jsonGraphql.getJSONObject("shortcode_media");

                                                Realm realm = Realm.getDefaultInstance();

                                                RealmResults<Relationship> relationshipsBulk = realm.where(Relationship.class)
                                                        .equalTo("accountId", helperAccountId)
                                                        .findAll();

                                                realm.beginTransaction();

                                                Media realmMedia = RealmClient.getMediaById(helperMediaId, realm);

                                                // Like
                                                if (jsonMedia.has("edge_media_preview_like")) {
                                                    JSONObject jsonEdgesLikes = jsonMedia.getJSONObject("edge_media_preview_like");

                                                    if (jsonEdgesLikes.has("edges")) {
                                                        JSONArray jsonArrayEdges = jsonEdgesLikes.getJSONArray("edges");

                                                        if (jsonArrayEdges.length() > 0) {

                                                            realmMedia.realmSet$timeScannedLikers(refreshTime);

                                                            for (int i = 0; i < jsonArrayEdges.length(); i++) {
                                                                JSONObject jsonItem = jsonArrayEdges.getJSONObject(i);
                                                                if (jsonItem.has("node")) {
                                                                    JSONObject jsonNode = jsonItem.getJSONObject("node");
                                                                    final String accountId = jsonNode.getString("id");
                                                                    if (!accountId.equals(helperAccountId)) {
                                                                        Bundle bundleAccount = new Bundle();
                                                                        bundleAccount.putString("id", accountId);
                                                                        bundleAccount.putString("accountId", helperAccountId);
                                                                        bundleAccount.putString("username", jsonNode.get("username").toString());
                                                                        bundleAccount.putString("picture", jsonNode.get("profile_pic_url").toString());

                                                                        RealmClient.updateRelationshipMediaLikedBulk(realm, bundleAccount, relationshipsBulk, refreshTime);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                // Comment
                                                if (jsonMedia.has("edge_media_to_comment")) {
                                                    JSONObject jsonEdgesComments = jsonMedia.getJSONObject("edge_media_to_comment");

                                                    if (jsonEdgesComments.has("edges")) {
                                                        JSONArray jsonArrayEdges = jsonEdgesComments.getJSONArray("edges");

                                                        if (jsonArrayEdges.length() > 0) {

                                                            realmMedia.realmSet$timeScannedCommenters(refreshTime);

                                                            for (int i = 0; i < jsonArrayEdges.length(); i++) {
                                                                JSONObject jsonItem = jsonArrayEdges.getJSONObject(i);
                                                                if (jsonItem.has("node")) {
                                                                    JSONObject jsonNode = jsonItem.getJSONObject("node").getJSONObject("owner");
                                                                    final String accountId = jsonNode.getString("id");
                                                                    if (!accountId.equals(helperAccountId)) {
                                                                        Bundle bundleAccount = new Bundle();
                                                                        bundleAccount.putString("id", accountId);
                                                                        bundleAccount.putString("accountId", helperAccountId);
                                                                        bundleAccount.putString("username", jsonNode.get("username").toString());
                                                                        bundleAccount.putString("picture", jsonNode.get("profile_pic_url").toString());

                                                                        RealmClient.updateRelationshipMediaCommentedBulk(realm, bundleAccount, relationshipsBulk, refreshTime);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                realm.commitTransaction();

                                                if (indexMediaCurrent == countMediaTotal) {

                                                    RealmClient.updateRelationshipMediaCommentedBulkFinish(realm, relationshipsBulk, refreshTime);

                                                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaCommentersSuccess;
                                                    MainThreadBus bus = new MainThreadBus();
                                                    bus.post(busDataAlertInstagram);

                                                    busDataAlertInstagram = new BusDataAlertInstagram();
                                                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaLikersSuccess;
                                                    bus.post(busDataAlertInstagram);

                                                }
                                                else {
                                                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaCommentersProgress;
                                                    busDataAlertInstagram.time = refreshTime;
                                                    MainThreadBus bus = new MainThreadBus();
                                                    bus.post(busDataAlertInstagram);

                                                    busDataAlertInstagram = new BusDataAlertInstagram();
                                                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaLikersProgress;
                                                    busDataAlertInstagram.time = refreshTime;
                                                    bus.post(busDataAlertInstagram);

                                                    java.util.Timer timer = new java.util.Timer();
                                                    int delay = InstagramClient.getRandomInt(2000, 750);
                                                    timer.schedule(
                                                            new java.util.TimerTask() {
                                                                @Override
                                                                public void run() {

                                                                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                                                        @Override
                                                                        public void doInUIThread() {
                                                                            InstagramClient.getAccountMediaLikersAndCommenters(helper, refreshTime, offsetMediaCurrent + 1, 0);
                                                                        }
                                                                    });
                                                                }
                                                            },
                                                            delay
                                                    );

                                                }

                                                return;
                                            }
                                        }

                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    RealmClient.cancelTransaction();

                                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaCommentersError;
                                    MainThreadBus bus = new MainThreadBus();
                                    bus.post(busDataAlertInstagram);

                                    busDataAlertInstagram = new BusDataAlertInstagram();
                                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaLikersError;
                                    bus.post(busDataAlertInstagram);
                                }
                            };

                            try {
                                AsyncJob.doInBackground(backgroundJob, helper.executorService);
                                return;
                            }
                            catch (RejectedExecutionException e) {
                                e.printStackTrace();

                                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaCommentersError;
                                MainThreadBus bus = new MainThreadBus();
                                bus.post(busDataAlertInstagram);

                                busDataAlertInstagram = new BusDataAlertInstagram();
                                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaLikersError;
                                bus.post(busDataAlertInstagram);
                            }

                        }

                    } catch (UnsupportedEncodingException e) {
                        Log.w(TAG, "UnsupportedEncodingException: " + e.getLocalizedMessage());
                    } catch (JSONException e) {
                        Log.w(TAG, "JSONException: " + e.getLocalizedMessage());
                    }

                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaCommentersError;
                    MainThreadBus bus = new MainThreadBus();
                    bus.post(busDataAlertInstagram);

                    busDataAlertInstagram = new BusDataAlertInstagram();
                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaLikersError;
                    bus.post(busDataAlertInstagram);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    Log.w(TAG, "onFailure:" + error.toString());

                    if (retryCount < kEndpointRetryCount) {
                        java.util.Timer timer1 = new java.util.Timer();
                        timer1.schedule(
                                new java.util.TimerTask() {
                                    @Override
                                    public void run() {

                                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                            @Override
                                            public void doInUIThread() {
                                                InstagramClient.getAccountMediaLikersAndCommenters(helper, refreshTime, offsetMediaCurrent, retryCount + 1);
                                            }
                                        });
                                    }
                                },
                                2000
                        );
                    }
                    else {
                        BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                        busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaCommentersFail;
                        MainThreadBus bus = new MainThreadBus();
                        bus.post(busDataAlertInstagram);

                        busDataAlertInstagram = new BusDataAlertInstagram();
                        busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaLikersFail;
                        bus.post(busDataAlertInstagram);
                    }
                }

            });
        }
    }


    //
    // getAccountMediaCommenters
    //
    public static void getAccountMediaCommenters(final Helper helper, final String cursor, final long refreshTime, final int offsetMediaCurrent, final int retryCount) {

        // Scans who commented on the account's recent posts, one post per call and page by page,
        // in the same offset-and-cursor scheme as getAccountMediaLikers; it stops only on a null
        // helper and does not clear any first-scan flag.
        if (helper == null) {
            return;
        }

        // Engagement - Engagement - Engagement - Engagement - Engagement - Engagement //
        // Media

        RealmResults<Media> mediaBulk;
        try {
            // Reading helper.account can throw IllegalStateException, which replays the call on
            // the main thread.
            mediaBulk = RealmClient.getMediaRecent(helper.account.realmGet$pk());
        }
        catch (final IllegalStateException e) {
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    InstagramClient.getAccountMediaCommenters(helper, cursor, refreshTime, offsetMediaCurrent, retryCount);
                }
            });
            return;
        }

        // Completion inside the job is detected when offsetMediaCurrent + 1 reaches this count.
        int countMediaTotal = mediaBulk.size();

        // With no posts, commented-by data is finished for this refresh and success is posted
        // without any request.
        if (countMediaTotal == 0) {

            Realm realm = Realm.getDefaultInstance();

            RealmResults<Relationship> relationshipsBulk = realm.where(Relationship.class)
                    .equalTo("accountId", helper.account.realmGet$pk())
                    .findAll();

            RealmClient.updateRelationshipMediaCommentedBulkFinish(realm, relationshipsBulk, refreshTime);

            BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
            busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaCommentersSuccess;
            new MainThreadBus().post(busDataAlertInstagram);
            return;
        }

        int indexMediaCurrent = 0;

        // Selects exactly the post at position offsetMediaCurrent + 1 and breaks after it; an
        // offset at or past the end requests nothing.
        for (Media media : mediaBulk) {
            indexMediaCurrent += 1;
            if (indexMediaCurrent <= offsetMediaCurrent) {
                continue;
            }
            if (indexMediaCurrent > offsetMediaCurrent + 1) {
                break;
            }

            // The first post of a refresh resets the stored commented-by state for the account
            // before any commenters are written.
            if (indexMediaCurrent == 1) {
                // Reset media
                RealmClient.updateRelationshipMediaCommentedBulkStart(helper.account.realmGet$pk());
            }
            // Caps the scan at 60 posts, as in the likers scan; reaching position 61 finishes the
            // refresh instead of requesting it.
            if (indexMediaCurrent > 60) {
                Realm realm = Realm.getDefaultInstance();

                RealmResults<Relationship> relationshipsBulk = realm.where(Relationship.class)
                        .equalTo("accountId", helper.account.realmGet$pk())
                        .findAll();

                RealmClient.updateRelationshipMediaCommentedBulkFinish(realm, relationshipsBulk, refreshTime);

                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaCommentersSuccess;
                new MainThreadBus().post(busDataAlertInstagram);
                return;
            }

            JSONObject jsonVariables = new JSONObject();
            RequestParams params = new RequestParams();
            // The commenters query hash selects comments of the post named by its code in the
            // variables.
            params.add("query_hash", kAPIQueryUserMediaCommenters);
            try {
                // Reading media off its owning thread throws IllegalStateException, handled by the
                // replay below.
                jsonVariables.put("shortcode", media.realmGet$code());
                jsonVariables.put("first", 50);
                if (cursor != null) {
                    jsonVariables.put("after", cursor);
                }
                params.add("variables", jsonVariables.toString());
            } catch (final IllegalStateException e) {
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        InstagramClient.getAccountMediaCommenters(helper, cursor, refreshTime, offsetMediaCurrent, retryCount);
                    }
                });
                return;
            } catch (JSONException e) {
                // Variables that cannot be built end the scan with a commenters error.
                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaCommentersError;
                new MainThreadBus().post(busDataAlertInstagram);
                return;
            }

            // Signed over tokenGIS, a colon and this post's variables text.
            String token = Helper.md5(helper.account.realmGet$tokenGIS() + ":" + jsonVariables.toString());

            // No Referer is set here, so whatever Referer an earlier request left on the shared
            // client is sent with this one.
            httpClient.addHeader("X-Instagram-GIS", token);
            httpClient.addHeader("Cookie", helper.account.realmGet$cookie());
            httpClient.get(getAbsoluteUrl(kAPIEndpointQuery), params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    try {

                        String responseString = new String(responseBody, "UTF-8");
                        // A non-JSON body reaches the commenters error below without retry.
                        if (isJSONValid(responseString)) {
                            JSONObject json = new JSONObject(responseString);

                            // Post and account ids are read before the hand-off so the background
                            // job never touches media or helper.account.
                            final String helperMediaId = media.realmGet$pk();
                            final String helperAccountId = helper.account.realmGet$pk();

                            AsyncJob.OnBackgroundJob backgroundJob = new AsyncJob.OnBackgroundJob() {
                                @Override
                                public void doOnBackground() {

                                    try {

                                        // If edge_media_to_comment is absent the cast throws
                                        // ClassCastException and the job ends with a commenters
                                        // error.
                                        JSONObject jsonEdge = (JSONObject) InstagramClient.getObjectForKey(json, "edge_media_to_comment");
                                        if (jsonEdge != null && jsonEdge.length() > 0) {
                                            if (jsonEdge.has("edges")) {
                                                JSONArray jsonArrayEdges = jsonEdge.getJSONArray("edges");

                                                Realm realm = Realm.getDefaultInstance();

                                                // Relationships of the account are loaded once per
                                                // page for all commenter upserts.
                                                RealmResults<Relationship> relationshipsBulk = realm.where(Relationship.class)
                                                        .equalTo("accountId", helperAccountId)
                                                        .findAll();

                                                // An empty page writes nothing and leaves the post's
                                                // scan time unchanged, but paging and completion
                                                // still run.
                                                if (jsonArrayEdges.length() > 0) {

                                                    realm.beginTransaction();

                                                    // The post is looked up again through the executor
                                                    // thread's Realm before its scan time is written.
                                                    Media realmMedia = RealmClient.getMediaById(helperMediaId, realm);
                                                    realmMedia.realmSet$timeScannedCommenters(refreshTime);

                                                    for (int i = 0; i < jsonArrayEdges.length(); i++) {
                                                        JSONObject jsonItem = jsonArrayEdges.getJSONObject(i);
                                                        if (jsonItem.has("node")) {
                                                            // Commenter identity sits under the comment node's
                                                            // owner object, unlike likers whose node is the
                                                            // account itself.
                                                            JSONObject jsonNode = jsonItem.getJSONObject("node").getJSONObject("owner");
                                                            final String accountId = jsonNode.getString("id");
                                                            // The account's own comments are skipped so it is
                                                            // not stored as its own commenter.
                                                            if (!accountId.equals(helperAccountId)) {
                                                                Bundle bundleAccount = new Bundle();
                                                                bundleAccount.putString("id", accountId);
                                                                bundleAccount.putString("accountId", helperAccountId);
                                                                bundleAccount.putString("username", jsonNode.get("username").toString());
                                                                bundleAccount.putString("picture", jsonNode.get("profile_pic_url").toString());

                                                                // Each commenter is upserted with the refresh time
                                                                // into the shared result set.
                                                                RealmClient.updateRelationshipMediaCommentedBulk(realm, bundleAccount, relationshipsBulk, refreshTime);
                                                            }
                                                        }
                                                    }

                                                    realm.commitTransaction();
                                                }

                                                // Paging comes first: while this post has more
                                                // comments, the same offset is called again with the
                                                // next cursor.
                                                if (jsonEdge.has("page_info")) {
                                                    JSONObject jsonPageInfo = jsonEdge.getJSONObject("page_info");
                                                    if (jsonPageInfo.has("has_next_page")) {
                                                        if (jsonPageInfo.getBoolean("has_next_page")) {
                                                            if (jsonPageInfo.has("end_cursor")) {
                                                                final String endCursor = jsonPageInfo.getString("end_cursor");
                                                                if (endCursor.length() > 0) {
                                                                    java.util.Timer timer1 = new java.util.Timer();
                                                                    timer1.schedule(
                                                                            new java.util.TimerTask() {
                                                                                @Override
                                                                                public void run() {

                                                                                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                                                                        @Override
                                                                                        public void doInUIThread() {
                                                                                            // Same offset with the new cursor after 3000 ms,
                                                                                            // with a fresh retry budget.
                                                                                            InstagramClient.getAccountMediaCommenters(helper, endCursor, refreshTime, offsetMediaCurrent, 0);
                                                                                        }
                                                                                    });
                                                                                }
                                                                            },
                                                                            3000
                                                                    );
                                                                    // Returns so the completion logic below does not
                                                                    // also run for this page.
                                                                    return;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                // The post just handled was the last one;
                                                // commented-by data is finished for this refresh.
                                                if (offsetMediaCurrent + 1 == countMediaTotal) {

                                                    RealmClient.updateRelationshipMediaCommentedBulkFinish(realm, relationshipsBulk, refreshTime);

                                                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaCommentersSuccess;
                                                    new MainThreadBus().post(busDataAlertInstagram);
                                                    return;
                                                }

                                                // Not the last post: progress with the refresh time
                                                // is posted before the next post is scheduled.
                                                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaCommentersProgress;
                                                busDataAlertInstagram.time = refreshTime;
                                                new MainThreadBus().post(busDataAlertInstagram);
                                                java.util.Timer timer = new java.util.Timer();
                                                timer.schedule(
                                                        new java.util.TimerTask() {
                                                            @Override
                                                            public void run() {

                                                                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                                                    @Override
                                                                    public void doInUIThread() {
                                                                        // Next post with a null cursor so its comments start
                                                                        // from the first page, after 3000 ms and with
                                                                        // retryCount 0.
                                                                        InstagramClient.getAccountMediaCommenters(helper, null, refreshTime, offsetMediaCurrent + 1, 0);
                                                                    }
                                                                });
                                                            }
                                                        },
                                                        3000
                                                );

                                                return;
                                            }
                                        }
                                    }
                                    catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Runs after any exception in the job, including those thrown
                                    // while the commenters transaction was open.
                                    RealmClient.cancelTransaction();

                                    // Job failures end the scan with an error event and are not
                                    // retried.
                                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaCommentersError;
                                    new MainThreadBus().post(busDataAlertInstagram);
                                }
                            };

                            try {
                                // A rejected job is reported as an error here and then also
                                // reaches the error event after the try block, since this catch
                                // does not return.
                                AsyncJob.doInBackground(backgroundJob, helper.executorService);
                                return;
                            }
                            catch (RejectedExecutionException e) {
                                e.printStackTrace();

                                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaCommentersError;
                                new MainThreadBus().post(busDataAlertInstagram);
                            }

                        }

                    } catch (UnsupportedEncodingException e) {
                        Log.w(TAG, "UnsupportedEncodingException: " + e.getLocalizedMessage());
                    } catch (JSONException e) {
                        Log.w(TAG, "JSONException: " + e.getLocalizedMessage());
                    }

                    // Decode and parse failures end with a commenters error rather than a retry.
                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaCommentersError;
                    new MainThreadBus().post(busDataAlertInstagram);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    if (error instanceof HttpResponseException) {
                        HttpResponseException errorHttp = (HttpResponseException)error;
                        if (errorHttp.getStatusCode() == 429) {
                            BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                            // Rate limiting ends the commenters scan with the engagement-specific
                            // event and no retry.
                            busDataAlertInstagram.type = BusDataAlertInstagram.kTypeRateLimitEngagement;
                            new MainThreadBus().post(busDataAlertInstagram);
                            return;
                        }
                    }

                    // Retries wait 3000 ms times retryCount with the same cursor and offset.
                    if (retryCount < kEndpointRetryCount) {
                        java.util.Timer timer1 = new java.util.Timer();
                        timer1.schedule(
                                new java.util.TimerTask() {
                                    @Override
                                    public void run() {

                                        // Runs on the timer thread; an IllegalStateException from
                                        // reading helper.account there is handled by the
                                        // main-thread replay at the top.
                                        InstagramClient.getAccountMediaCommenters(helper, cursor, refreshTime, offsetMediaCurrent, retryCount + 1);
                                    }
                                },
                                3000 * retryCount
                        );
                    }
                    else {
                        // Final transport failure is reported as kTypeAccountMediaCommentersFail.
                        BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                        busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountMediaCommentersFail;
                        new MainThreadBus().post(busDataAlertInstagram);
                    }
                }

            });
        }
    }


    //
    // getAccountInfo
    //
    public static void getAccountInfo(final Helper helper, final int retryCount) {
        // First step of refreshing account details: loads the home page to learn the logged-in
        // username, then hands off to getAccountInfoFromProfile, which fetches the profile page
        // and stores counts and tokenGIS.
        Log.w(TAG, "getAccountInfo");

        // helper is not null-checked here; its cookie is put on the shared client and stays there
        // for the profile request that follows.
        httpClient.addHeader("Cookie", helper.account.realmGet$cookie());
        // Removes the signature and Referer that graph and engagement requests leave on the shared
        // client, so the page loads send neither.
        httpClient.removeHeader("X-Instagram-GIS");
        httpClient.removeHeader("Referer");
        httpClient.get(getEndpointHost(), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    String responseString = new String(responseBody, "UTF-8");

                    // An empty result from jsonFromHtml fails the validity check and goes to the
                    // retry logic.
                    final String jsonString = InstagramClient.jsonFromHtml(responseString);
                    if (isJSONValid(jsonString)) {
                        JSONObject json = new JSONObject(jsonString);

                        // An empty top-level object posts kTypeAccountInfoFail without retry.
                        if (json != null && json.length() > 0) {

                            // viewer is searched at any depth in the extracted page data.
                            Object objViewer = getObjectForKey(json, "viewer");
                            // Only a JSONObject is accepted; the sentinel, null values and scalars
                            // all count as a missing viewer.
                            if (objViewer != null && !objViewer.equals("null") && objViewer.getClass() == JSONObject.class) {
                                JSONObject jsonViewer = (JSONObject)objViewer;
                                if (jsonViewer.get("username") != null) {
                                    // Chains to the profile page with a fresh retry budget; no
                                    // event is posted from here on success.
                                    InstagramClient.getAccountInfoFromProfile(helper, jsonViewer.get("username").toString(), 0);
                                }
                                else {
                                    InstagramClient.getAccountInfoFromProfile(helper, helper.account.realmGet$username(), 0);
                                }
                                return;
                            }
                            else {
                                // The page loaded but held no usable viewer, reported as
                                // kTypeAccountInfoError and not retried.
                                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountInfoError;
                                new MainThreadBus().post(busDataAlertInstagram);
                                return;
                            }
                        }

                        BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                        busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountInfoFail;
                        new MainThreadBus().post(busDataAlertInstagram);
                        return;
                    }

                } catch (UnsupportedEncodingException e) {
                    Log.w(TAG, "UnsupportedEncodingException: " + e.getLocalizedMessage());
                } catch (JSONException e) {
                    Log.w(TAG, "JSONException: " + e.getLocalizedMessage());
                }

                // Decode errors, parse errors and pages without valid embedded JSON are retried
                // immediately.
                if (retryCount < kEndpointRetryCount) {
                    InstagramClient.getAccountInfo(helper, retryCount + 1);
                    return;
                }

                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountInfoFail;
                new MainThreadBus().post(busDataAlertInstagram);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // Transport failures are logged and retried after a fixed 2000 ms delay.
                Log.w(TAG, "onFailure: " + error);

                if (retryCount < kEndpointRetryCount) {
                    java.util.Timer timer = new java.util.Timer();
                    timer.schedule(
                            new java.util.TimerTask() {
                                @Override
                                public void run() {

                                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                        @Override
                                        public void doInUIThread() {
                                            // Retries run on the main thread, where helper.account
                                            // can be read.
                                            InstagramClient.getAccountInfo(helper, retryCount + 1);
                                        }
                                    });
                                }
                            },
                            2000
                    );
                }
                else {
                    // Final failure is reported as kTypeAccountInfoFail.
                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountInfoFail;
                    new MainThreadBus().post(busDataAlertInstagram);
                }
            }

        });
    }


    //
    // getAccountInfoFromProfile
    //
    public static void getAccountInfoFromProfile(final Helper helper, final String username, final int retryCount) {
        // Loads the public profile page of username, reads the user object from its embedded JSON,
        // and stores post, follower and following counts, username, picture and the rhx_gis
        // signing token on helper.account in one transaction.
        Log.w(TAG, "getAccountInfoFromProfile: " + username);
        String url;
        try {
            // The profile URL is the host followed by the username and a slash, with no encoding
            // of the username.
            url = kAPIEndpointHost + username + "/";
        }
        catch (final IllegalStateException e) {
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    InstagramClient.getAccountInfoFromProfile(helper, username, retryCount);
                }
            });
            return;
        }

        // No headers are set here; the request reuses whatever Cookie, signature or Referer
        // headers are currently on the shared client.
        httpClient.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    String responseString = new String(responseBody, "UTF-8");

                    // The profile page is parsed the same way as the home page: the last large
                    // JSON object in its script tags.
                    final String jsonString = InstagramClient.jsonFromHtml(responseString);
                    if (isJSONValid(jsonString)) {
                        JSONObject json = new JSONObject(jsonString);

                        if (json != null && json.length() > 0) {
                            // user is searched at any depth; anything other than a JSONObject is
                            // turned into null by the instanceof test.
                            Object objUser = getObjectForKey(json, "user");
                            JSONObject jsonUser = objUser instanceof JSONObject ? (JSONObject) objUser : null;
                            if (jsonUser != null && jsonUser.length() > 0) {

                                // The account fields below are written in one transaction so a
                                // failed parse leaves none of them half-updated once the
                                // transaction is cancelled.
                                Realm realm = Realm.getDefaultInstance();
                                realm.beginTransaction();

                                // These writes happen inside a transaction that is already open. A
                                // missing key or a parse error throws out of the block, and the
                                // transaction is cancelled after the handlers below.
                                helper.account.realmSet$count_posts(Integer.parseInt(((JSONObject) jsonUser.get("edge_owner_to_timeline_media")).get("count").toString()));
                                // Each count is read from the count field of its edge object and
                                // parsed as int.
                                helper.account.realmSet$count_followers(Integer.parseInt(((JSONObject) jsonUser.get("edge_followed_by")).get("count").toString()));
                                helper.account.realmSet$count_following(Integer.parseInt(((JSONObject) jsonUser.get("edge_follow")).get("count").toString()));

                                // Access token
                                Object jsonAccessToken;

                                if (jsonUser != null && jsonUser.length() > 0) {
                                    // rhx_gis is searched across the whole page data, not just the
                                    // user object; it is the token the graph scans combine with
                                    // their variables to sign requests.
                                    jsonAccessToken = getObjectForKey(json, "rhx_gis");
                                    if (jsonAccessToken != null) {
                                        // The token is stored only when it is a string; otherwise
                                        // the previously stored tokenGIS is kept.
                                        if (jsonAccessToken.getClass() == String.class) {
                                            helper.account.realmSet$tokenGIS((String)jsonAccessToken);
                                        }
                                    }
                                }

                                // Username and picture are overwritten with the values from the
                                // profile page.
                                helper.account.realmSet$username(jsonUser.get("username").toString());
                                helper.account.realmSet$profile_pic_url(jsonUser.get("profile_pic_url").toString());

                                realm.commitTransaction();

                                // Success is posted only after the commit.
                                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountInfoSuccess;
                                new MainThreadBus().post(busDataAlertInstagram);

                                return;
                            }
                        }

                        // Valid JSON without a usable user object is reported as
                        // kTypeAccountInfoFail without retry.
                        BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                        busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountInfoFail;
                        new MainThreadBus().post(busDataAlertInstagram);
                        return;
                    }

                } catch (UnsupportedEncodingException e) {
                    Log.w(TAG, "UnsupportedEncodingException: " + e.getLocalizedMessage());
                } catch (JSONException | NumberFormatException e) {
                    Log.w(TAG, "JSONException: " + e.getLocalizedMessage());
                }

                // Cancels the transaction a parse failure may have left open before any retry
                // begins another.
                RealmClient.cancelTransaction();

                // Immediate retry of the same username.
                if (retryCount < kEndpointRetryCount) {
                    InstagramClient.getAccountInfoFromProfile(helper, username, retryCount + 1);
                    return;
                }

                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountInfoFail;
                new MainThreadBus().post(busDataAlertInstagram);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                Log.w(TAG, "onFailure 2: " + error);
                // A redirect loop is treated as a final answer for this profile and is not
                // retried.
                if (error instanceof ClientProtocolException) {
                    ClientProtocolException errorClientProtocol = (ClientProtocolException)error;
                    if (errorClientProtocol.getCause() instanceof CircularRedirectException) {
                        CircularRedirectException errorCircularRedirect = (CircularRedirectException)errorClientProtocol.getCause();
                        if (errorCircularRedirect.getMessage() != null && errorCircularRedirect.getMessage().length() > 0) {
                            // The exception message is split on single quotes; when that yields at
                            // least one piece the result is reported as kTypeAccountInfoError.
                            String[] username = errorCircularRedirect.getMessage().split("'");
                            if (username.length > 0) {
                                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountInfoError;
                                new MainThreadBus().post(busDataAlertInstagram);
                            }
                        }
                        else {
                            // A redirect loop without a message is reported as
                            // kTypeAccountInfoFail.
                            BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                            busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountInfoFail;
                            new MainThreadBus().post(busDataAlertInstagram);
                        }
                        return;
                    }
                }

                // Other failures retry after a fixed 2000 ms on the main thread.
                if (retryCount < kEndpointRetryCount) {
                    java.util.Timer timer = new java.util.Timer();
                    timer.schedule(
                            new java.util.TimerTask() {
                                @Override
                                public void run() {

                                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                        @Override
                                        public void doInUIThread() {
                                            InstagramClient.getAccountInfoFromProfile(helper, username, retryCount + 1);
                                        }
                                    });
                                }
                            },
                            2000
                    );
                }
                else {
                    // Final failure is reported as kTypeAccountInfoFail.
                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountInfoFail;
                    new MainThreadBus().post(busDataAlertInstagram);
                }
            }

        });
    }


    //
    // getAccountInfoFromApi
    //
    private static void getAccountInfoFromApi(final Helper helper, final int retryCount) {
        String url;
        try {
            url = "https://i.instagram.com/api/v1/users/" + helper.account.realmGet$pk() + "/info/";
        }
        catch (final IllegalStateException e) {
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    InstagramClient.getAccountInfoFromApi(helper, retryCount);
                }
            });
            return;
        }

        httpClient.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {

                    String responseString = new String(responseBody, "UTF-8");
                    if (isJSONValid(responseString)) {
                        JSONObject json = new JSONObject(responseString);
                        String status = json.getString("status");
                        if (status != null && status.equals("ok")) {
                            JSONObject jsonUser = json.getJSONObject("user");

                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();

                            helper.account.realmSet$count_posts(Integer.parseInt(jsonUser.get("media_count").toString()));
                            helper.account.realmSet$count_followers(Integer.parseInt(jsonUser.get("follower_count").toString()));
                            helper.account.realmSet$count_following(Integer.parseInt(jsonUser.get("following_count").toString()));
                            helper.account.realmSet$username(jsonUser.get("username").toString());
                            helper.account.realmSet$profile_pic_url(jsonUser.get("profile_pic_url").toString());

                            realm.commitTransaction();

                            BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                            busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountInfoSuccess;
                            new MainThreadBus().post(busDataAlertInstagram);
                            return;
                        }

                        BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                        busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountInfoError;
                        new MainThreadBus().post(busDataAlertInstagram);
                        return;
                    }

                } catch (UnsupportedEncodingException e) {
                    Log.w(TAG, "UnsupportedEncodingException: " + e.getLocalizedMessage());
                } catch (JSONException e) {
                    Log.w(TAG, "JSONException: " + e.getLocalizedMessage());
                }

                RealmClient.cancelTransaction();

                if (retryCount < kEndpointRetryCount) {
                    InstagramClient.getAccountInfoFromApi(helper, retryCount + 1);
                    return;
                }

                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountInfoError;
                new MainThreadBus().post(busDataAlertInstagram);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                if (retryCount < kEndpointRetryCount) {
                    java.util.Timer timer = new java.util.Timer();
                    timer.schedule(
                            new java.util.TimerTask() {
                                @Override
                                public void run() {

                                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                        @Override
                                        public void doInUIThread() {
                                            InstagramClient.getAccountInfoFromApi(helper, retryCount + 1);
                                        }
                                    });
                                }
                            },
                            2000
                    );
                }
                else {
                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeAccountInfoFail;
                    new MainThreadBus().post(busDataAlertInstagram);
                }
            }

        });
    }

    //
    // updateRelationship
    //
    public static void updateRelationship(final Helper helper,
                                          Relationship relationship,
                                          final Button button,
                                          final int retryCount) {

        // Sends a follow or unfollow for one relationship and mirrors the outcome into Realm,
        // posting a kTypeRelationship event that carries the button the user pressed so the screen
        // can update it.
        String urlBase = kAPIEndpointRelationshipUnfollow;

        // Follow is sent only when the account is neither followed nor requested; a pending
        // request is undone with the unfollow endpoint.
        if (!relationship.realmGet$following() && !relationship.realmGet$requested()) {
            urlBase = kAPIEndpointRelationshipFollow;
        }

        // The {account} placeholder becomes the relationship's id, e.g. id 123 yields the host
        // followed by web/friendships/123/follow/.
        String url = getAbsoluteUrl(urlBase).replace("{account}", relationship.realmGet$id());
        httpClient.addHeader("Cookie", helper.account.realmGet$cookie());
        // The AJAX header and the CSRF token from the account are added to the shared client and
        // stay there for later requests.
        httpClient.addHeader("X-Instagram-AJAX", "1");
        httpClient.addHeader("X-CSRFToken", helper.account.realmGet$tokenInstagram());

        if (tag == 0) {
            httpClient.addHeader("Referer", "https://www.instagram.com/");
        }
        else {
            httpClient.addHeader("Referer", "https://www.instagram.com/" + helper.account.realmGet$username() + "/following/");
        }

        // POST without parameters; everything the endpoint needs is in the URL and headers.
        httpClient.post(url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    String responseString = new String(responseBody, "UTF-8");
                    // A non-JSON body skips the Realm update and reports "error" below.
                    if (isJSONValid(responseString)) {
                        JSONObject json = new JSONObject(responseString);

                        // The account id is read here for relationships that are not yet stored.
                        String accountId = helper.account.realmGet$pk();

                        try {
                            String status = json.getString("status");
                            // Any status other than ok falls out of this block and is reported as
                            // "error" without retry.
                            if (status != null && status.equals("ok")) {
                                Realm realm = Realm.getDefaultInstance();
                                realm.beginTransaction();

                                // Current time in whole seconds, e.g. 5,500 ms becomes 5; it
                                // stamps the update and, depending on the result, the follow or
                                // unfollow time.
                                long unixTime = System.currentTimeMillis() / 1000L;

                                relationship.realmSet$timeUpdated(unixTime);

                                // The result value decides the new state; a response without
                                // result is handled by the else branch below.
                                if (json.has("result")) {
                                    String result = json.getString("result");
                                    // A pending request is stored as requested but not following,
                                    // with no follow time.
                                    if (result.equals("requested")) {
                                        relationship.realmSet$requested(true);
                                        relationship.realmSet$following(false);
                                    }
                                    else if (result.equals("following")) {
                                        relationship.realmSet$requested(false);
                                        relationship.realmSet$following(true);
                                        relationship.realmSet$timeAccountFollow(unixTime);
                                    }
                                    else {
                                        relationship.realmSet$requested(false);
                                        relationship.realmSet$following(false);
                                        relationship.realmSet$timeAccountUnfollow(unixTime);
                                    }

                                    // A relationship without an accountId is taken as not yet
                                    // stored: it is tied to this account, given a creation time
                                    // and copied into Realm.
                                    if (relationship.realmGet$accountId() == null) {
                                        relationship.realmSet$accountId(accountId);

                                        relationship.realmSet$timeCreated(unixTime);

                                        realm.copyToRealm(relationship);
                                    }

                                    // The committed state is what the events below ask the screens
                                    // to show.
                                    realm.commitTransaction();

                                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeRelationship;
                                    busDataAlertInstagram.relationshipUsername = relationship.realmGet$username();
                                    busDataAlertInstagram.relationshipButton = button;
                                    // The raw result value is passed on so the listener can update
                                    // the button's label.
                                    busDataAlertInstagram.relationshipResult = result;

                                    MainThreadBus bus = new MainThreadBus();
                                    bus.post(busDataAlertInstagram);

                                    // The three action events ask the dashboard, engagement and
                                    // second screens to reload their data.
                                    BusDataAlertAction busDataAlertAction = new BusDataAlertAction();
                                    busDataAlertAction.type = BusDataAlertAction.typeDashUpdateData;
                                    bus.post(busDataAlertAction);

                                    busDataAlertAction = new BusDataAlertAction();
                                    busDataAlertAction.type = BusDataAlertAction.typeEngagementUpdateData;
                                    bus.post(busDataAlertAction);

                                    busDataAlertAction = new BusDataAlertAction();
                                    busDataAlertAction.type = BusDataAlertAction.typeSecondUpdateData;
                                    bus.post(busDataAlertAction);

                                    return;
                                }
                                else {
                                    // An ok status without a result is stored as not following and
                                    // not requested, with the unfollow time set.
                                    relationship.realmSet$requested(false);
                                    relationship.realmSet$following(false);
                                    relationship.realmSet$timeAccountUnfollow(unixTime);

                                    if (relationship.realmGet$accountId() == null) {
                                        relationship.realmSet$accountId(accountId);

                                        relationship.realmSet$timeCreated(unixTime);

                                        realm.copyToRealm(relationship);
                                    }

                                    realm.commitTransaction();

                                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeRelationship;
                                    busDataAlertInstagram.relationshipUsername = relationship.realmGet$username();
                                    busDataAlertInstagram.relationshipButton = button;
                                    // An empty result string, rather than "error", tells the
                                    // listener the call succeeded without a result value.
                                    busDataAlertInstagram.relationshipResult = "";

                                    MainThreadBus bus = new MainThreadBus();
                                    bus.post(busDataAlertInstagram);

                                    // Only the dashboard and engagement reload events are posted
                                    // in this branch.
                                    BusDataAlertAction busDataAlertAction = new BusDataAlertAction();
                                    busDataAlertAction.type = BusDataAlertAction.typeDashUpdateData;
                                    bus.post(busDataAlertAction);

                                    busDataAlertAction = new BusDataAlertAction();
                                    busDataAlertAction.type = BusDataAlertAction.typeEngagementUpdateData;
                                    bus.post(busDataAlertAction);

                                    return;
                                }
                            }
                        }
                        catch (NumberFormatException e) {
                            // Exceptions while reading the response or writing Realm are printed
                            // and reported as "error" below.
                            e.printStackTrace();
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Error
                    }

                } catch (UnsupportedEncodingException e) {
                    Log.w(TAG, "UnsupportedEncodingException: " + e.getLocalizedMessage());
                } catch (JSONException e) {
                    Log.w(TAG, "JSONException: " + e.getLocalizedMessage());
                }

                // Shared error report for non-JSON bodies, non-ok statuses and caught exceptions;
                // none of these is retried.
                BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                busDataAlertInstagram.type = BusDataAlertInstagram.kTypeRelationship;
                busDataAlertInstagram.relationshipUsername = relationship.realmGet$username();
                busDataAlertInstagram.relationshipButton = button;
                busDataAlertInstagram.relationshipResult = "error";
                new MainThreadBus().post(busDataAlertInstagram);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // Logs the failure body decoded with the platform charset, or an empty string when
                // there is none.
                Log.w(TAG, "updateRelationship: onFailure: " + (responseBody != null ? new String(responseBody) : ""));

                // Transport failures repeat the same follow or unfollow immediately, up to
                // kEndpointRetryCount retries.
                if (retryCount < kEndpointRetryCount) {
                    InstagramClient.updateRelationship(helper, relationship, button, retryCount + 1);
                }
                else {
                    // After the last retry the button receives the "error" result.
                    BusDataAlertInstagram busDataAlertInstagram = new BusDataAlertInstagram();
                    busDataAlertInstagram.type = BusDataAlertInstagram.kTypeRelationship;
                    busDataAlertInstagram.relationshipUsername = relationship.realmGet$username();
                    busDataAlertInstagram.relationshipButton = button;
                    busDataAlertInstagram.relationshipResult = "error";
                    new MainThreadBus().post(busDataAlertInstagram);
                }
            }

        });
    }

}
