/*
 * Stores an account's media in Realm and reads it back through callbacks. addBulkMedias parses
 * feed JSON into MediaTemp staging rows, one per post, keyed by pk. syncMedias then copies every
 * staged row into Media, deletes the staging rows, and removes media (with their likes and
 * comments) not stamped by this sync, so batches are meant to be fully staged before it runs. The
 * read methods start Realm async queries and answer from the first change notification, removing
 * their listener so the callback fires once. getMedias and getMediasFriendship page their lists 24
 * items at a time.
 */
package com.seldetor.instameter2.clients;

import android.util.Log;

import com.seldetor.instameter2.realm.Account;
import com.seldetor.instameter2.realm.Comment;
import com.seldetor.instameter2.realm.Friendship;
import com.seldetor.instameter2.realm.Like;
import com.seldetor.instameter2.realm.Media;
import com.seldetor.instameter2.realm.MediaTemp;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaClient {

    /**
     * Upserts a MediaTemp for each item that has pk, code, taken_at, comment_count and like_count;
     * items lacking any of them are skipped without error.
     */
    public static void addBulkMedias(final String account_pk, final JSONArray items, final RealmClient.ResponseBool callback) {

        // An empty batch reports success without opening a transaction.
        if (items.length() == 0) {
            callback.onResponse(true);
            return;
        }

        Realm realm = Realm.getDefaultInstance();
        // The transaction runs on a background thread; the callback is reached only through
        // OnSuccess or OnError below.
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm r) {

                try {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);

                        // Starts empty so a post without image data still gets stored, with both
                        // URLs left as empty strings.
                        JSONObject image_versions2 = new JSONObject();
                        // For carousels only the first element's images are used; the class check
                        // skips a carousel_media value that is not an array, and an empty array
                        // makes getJSONObject throw, which cancels the whole batch.
                        if (item.has("carousel_media") && item.get("carousel_media").getClass() == JSONArray.class) {
                            JSONArray carousel_media = item.getJSONArray("carousel_media");
                            JSONObject media = carousel_media.getJSONObject(0);
                            if (media.has("image_versions2"))
                                image_versions2 = media.getJSONObject("image_versions2");
                        } else if (item.has("image_versions2")) {
                            image_versions2 = item.getJSONObject("image_versions2");
                        }

                        if (item.has("pk") && item.has("code") && item.has("taken_at") && item.has("comment_count") && item.has("like_count")) {
                            String _url = "";
                            String _url_small = "";
                            int _max_height = 0;
                            if (image_versions2.has("candidates")) {
                                JSONArray candidates = image_versions2.getJSONArray("candidates");
                                // Picks two candidates: url_small is the first one in array order
                                // with height at most 320, url the tallest, with ties keeping the
                                // earlier one. Heights 1080, 640, 320, 150 give url from 1080 and
                                // url_small from 320; candidates without a height are ignored.
                                for (int x = 0; x < candidates.length(); x++) {
                                    JSONObject candidate = candidates.getJSONObject(x);
                                    if (candidate.has("height")) {
                                        // The cast expects an Integer; any other number type
                                        // throws a ClassCastException, which also cancels the
                                        // transaction and reaches OnError.
                                        int height = (int) candidate.get("height");
                                        if (height <= 320 && _url_small.equals("")) {
                                            _url_small = (String) candidate.get("url");
                                        }
                                        if (height > _max_height) {
                                            _url = (String) candidate.get("url");
                                            _max_height = height;
                                        }
                                    }
                                }
                            }
                            String pk = item.getString("pk");

                            // check if object exists, if so, update, if not, create
                            MediaTemp temp = r.where(MediaTemp.class).equalTo("pk", pk).findFirst();
                            // Looking up by primary key first makes a re-sent post update its
                            // staging row instead of failing on a duplicate pk.
                            if (temp == null) {
                                temp = r.createObject(MediaTemp.class, pk);
                            }
                            temp.realmSet$url(_url);
                            temp.realmSet$url_small(_url_small);
                            temp.realmSet$code((String) item.get("code"));
                            temp.realmSet$_account(account_pk);
                            // Going through toString lets taken_at be parsed whether the JSON
                            // holds an int, long or double; getMedias compares it against seconds.
                            temp.realmSet$date_created(Double.parseDouble(item.get("taken_at").toString()));
                            temp.realmSet$count_likes((int) item.get("like_count"));
                            temp.realmSet$count_comments((int) item.get("comment_count"));
                            r.copyToRealmOrUpdate(temp);
                        }
                    }
                } catch (JSONException e) {
                    Log.w("MediaClient: ", e.getLocalizedMessage());
                    // Rethrowing makes Realm cancel the transaction, so none of this batch is kept
                    // even if earlier items parsed.
                    throw new RuntimeException(e);
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                callback.onResponse(true);
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable e) {
                // Transaction failed and was automatically canceled.
                Log.w("MediaClient: ", e.getLocalizedMessage());
                // Any failure, JSON or otherwise, is reported only as false.
                callback.onResponse(false);
            }
        });
    }

    /**
     * period selects the time span: 1 is last year, 2 is this year, 3 is last month, 4 is this month,
     * and 0 or less means all media. offset pages through the results 24 at a time.
     */
    public static void getMedias(final String account_pk, final int period, final int offset, final RealmClient.ResponseObject callback) {

        Realm realm = Realm.getDefaultInstance();
        // Loads all media of the account; the listener below fires once the async query completes.
        final RealmResults<Media> medias = realm.where(Media.class).equalTo("_account", account_pk).findAllAsync();
        medias.addChangeListener(new RealmChangeListener<RealmResults<Media>>() {
            @Override
            public void onChange(RealmResults<Media> result) {
                // Without this, any later write to Media would rerun the listener and call the
                // callback again.
                medias.removeAllChangeListeners();

                Map<String, Object> report = new HashMap<>();
                RealmResults<Media> media;
                // For period 1 to 4 the range runs from midnight on the first day to 23:59:59.999
                // on the last day, in local time; if now falls in March, period 3 covers February
                // and period 4 covers March.
                if (period > 0) {
                    Calendar c = Calendar.getInstance();
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
                    symbols.setDecimalSeparator('.');
                    symbols.setGroupingSeparator('.');
                    // Formats with '.' as separator so Double.valueOf can parse the two-decimal
                    // seconds value on any device locale.
                    DecimalFormat decimalFormat = new DecimalFormat("####0.00", symbols);

                    // if period is year, show year minus 1
                    if (period == 1) {
                        c.add(Calendar.YEAR, -1);
                    }
                    // if period is month, show month minus 1
                    if (period == 3) {
                        c.add(Calendar.MONTH, -1);
                    } else if (period != 4) {
                        // Periods 1 and 2 start from January; period 1 has already stepped back
                        // one year.
                        c.set(Calendar.MONTH, Calendar.JANUARY);
                    }
                    c.set(Calendar.DATE, 1);
                    // HOUR with AM_PM set to 0 puts the clock at midnight.
                    c.set(Calendar.HOUR, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    c.set(Calendar.AM_PM, 0);
                    double start = Double.valueOf(decimalFormat.format(c.getTimeInMillis() / (double) 1000));

                    // if period is a year, show max month
                    if (period == 1 || period == 2) {
                        // The month is set before the day so the next line takes the last day of
                        // the final month, 31 for December.
                        c.set(Calendar.MONTH, c.getActualMaximum(Calendar.MONTH));
                    }
                    c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
                    c.set(Calendar.HOUR, c.getActualMaximum(Calendar.HOUR));
                    c.set(Calendar.MINUTE, c.getActualMaximum(Calendar.MINUTE));
                    c.set(Calendar.SECOND, c.getActualMaximum(Calendar.SECOND));
                    c.set(Calendar.MILLISECOND, c.getActualMaximum(Calendar.MILLISECOND));
                    // HOUR at its maximum, 11, with AM_PM 1 gives 23:59:59.999.
                    c.set(Calendar.AM_PM, 1);
                    double end = Double.valueOf(decimalFormat.format(c.getTimeInMillis() / (double) 1000));

                    // Both bounds are strict, so a post stamped exactly at start is left out.
                    media = result.where().greaterThan("date_created", start).lessThan("date_created", end).findAll();
                } else {
                    media = result;
                }

                // Pages therefore list the most liked media first, with comments breaking ties.
                media = media.sort("count_likes", Sort.DESCENDING, "count_comments", Sort.DESCENDING);

                List<Map<String, Object>> items = new ArrayList<>();
                // offset must not be negative; past the end both bounds equal the size and the
                // page is empty. With 60 media and offset 48 the page holds items 48 to 59.
                int from = Math.min(offset, media.size());
                int to = Math.min(media.size(), offset + 24);
                for (int i = from; i < to; i++) {
                    Media item = media.get(i);
                    Map<String, Object> mediaData = new HashMap<>();
                    mediaData.put("pk", item.realmGet$pk());
                    mediaData.put("url", item.realmGet$url());
                    mediaData.put("url_small", item.realmGet$url_small());
                    mediaData.put("code", item.realmGet$code());
                    mediaData.put("count_likes", item.realmGet$count_likes());
                    mediaData.put("count_comments", item.realmGet$count_comments());
                    mediaData.put("date_created", item.realmGet$date_created());
                    items.add(mediaData);
                }
                report.put("items", items);

                // prepare report
                Map<String, Object> counts = new HashMap<>();
                // Totals cover every media in the period, not only the page returned.
                counts.put("likes", media.sum("count_likes"));
                counts.put("comments", media.sum("count_comments"));
                counts.put("posts", media.size());
                report.put("counts", counts);

                callback.onResponse(report);
            }
        });
    }

    /**
     * type 0 checks likes, any other value comments. The map holds total, the account's media
     * count; items, how many are not yet scanned; and media, the pk of one unscanned media, absent
     * when none is left.
     */
    public static void getMediaUnscanned(final String account_pk, final int type, final RealmClient.ResponseObject callback) {
        final Realm realm = Realm.getDefaultInstance();
        final RealmResults<Media> media = realm.where(Media.class).equalTo("_account", account_pk).findAllAsync();
        media.addChangeListener(new RealmChangeListener<RealmResults<Media>>() {
            @Override
            public void onChange(RealmResults<Media> result) {

                media.removeAllChangeListeners();
                Map<String, Object> map = new HashMap<>();
                final int total = result.size();
                map.put("total", total);

                RealmResults<Media> unscanned;
                if (type == 0) {
                    // A second async query over the first result; the reply is sent only when it
                    // also completes.
                    unscanned = result.where().equalTo("is_likes_scanned", false).findAllAsync();
                } else {
                    unscanned = result.where().equalTo("is_comments_scanned", false).findAllAsync();
                }
                unscanned.addChangeListener(new RealmChangeListener<RealmResults<Media>>() {
                    @Override
                    public void onChange(RealmResults<Media> result) {

                        unscanned.removeAllChangeListeners();
                        map.put("items", result.size());
                        for (Media item : result) {
                            // Takes the first unscanned media in result order, as no sort is
                            // applied.
                            map.put("media", item.realmGet$pk());
                            break;
                        }

                        callback.onResponse(map);
                    }
                });
            }
        });
    }

    public static void getMediasFriendship(String account_pk, String friend_pk, int days, final int offset, final RealmClient.ResponseObject callback) {
        final Map<String, Object> result = new HashMap<>();

        // Friendship rows are looked up by friend pk and account pk joined by a colon.
        String friendshipid = friend_pk + ":" + account_pk;

        Realm realm = Realm.getDefaultInstance();
        // findFirstAsync returns an object right away whose listener fires once the query has
        // finished.
        final Friendship friendship = realm.where(Friendship.class).equalTo("id", friendshipid).findFirstAsync();
        friendship.addChangeListener(new RealmChangeListener<Friendship>() {
            @Override
            public void onChange(final Friendship friendship) {

                friendship.removeAllChangeListeners();

                // With no friendship row stored the result is not valid: nothing is liked.
                if (!friendship.isValid()) {
                    result.put("total", 0);
                    result.put("items", new ArrayList<>());
                    callback.onResponse(result);
                    return;
                }

                // Lists the friend's likes by the liked media's date, newest first.
                RealmResults<Like> likes = friendship.realmGet$likes().sort("media.date_created", Sort.DESCENDING);
                // total counts all likes, while items holds only the 24 from offset.
                result.put("total", likes.size());

                List<Map<String, Object>> items = new ArrayList<>();
                int from = Math.min(offset, likes.size());
                int to = Math.min(likes.size(), offset + 24);
                for (int i = from; i < to; i++) {
                    Like like = likes.get(i);
                    Map<String, Object> item = new HashMap<>();
                    // Each item is the liked media's fields, with the same keys as getMedias
                    // items.
                    item.put("pk", like.realmGet$media().realmGet$pk());
                    item.put("url", like.realmGet$media().realmGet$url());
                    item.put("url_small", like.realmGet$media().realmGet$url_small());
                    item.put("code", like.realmGet$media().realmGet$code());
                    item.put("count_likes", like.realmGet$media().realmGet$count_likes());
                    item.put("count_comments", like.realmGet$media().realmGet$count_comments());
                    item.put("date_created", like.realmGet$media().realmGet$date_created());
                    items.add(item);
                }
                result.put("items", items);

                callback.onResponse(result);
            }
        });
    }

    public static void getMediaFirst(String account_pk, final RealmClient.ResponseMedia callback) {

        Realm realm = Realm.getDefaultInstance();
        // Looks up the newest media of the account by date_created.
        final Media result = realm.where(Media.class).equalTo("_account", account_pk).sort("date_created", Sort.DESCENDING).findFirstAsync();
        result.addChangeListener(new RealmChangeListener<Media>() {
            @Override
            public void onChange(Media media) {

                result.removeAllChangeListeners();
                // The callback gets the Realm object itself; when the account has no media it is
                // not valid, so callers check isValid before reading fields.
                callback.onResponse(media);
            }
        });
    }

    public static void syncMedias(final String account_pk, final RealmClient.ResponseObject callback) {
        // Filled inside the background transaction and read in OnSuccess or OnError after it ends.
        final Map<String, Object> result = new HashMap<>();

        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm r) {
                // Current time in milliseconds as a double, used as the stamp for this sync.
                double time = System.currentTimeMillis() / ((double) 1);

                RealmResults<Media> media = r.where(Media.class).equalTo("_account", account_pk).findAll();
                RealmResults<MediaTemp> media_temp = r.where(MediaTemp.class).equalTo("_account", account_pk).findAll();
                for (MediaTemp item_temp : media_temp) {
                    // Each staged item gets a stamp 0.001 lower than the previous one; with three
                    // items and start T the stamps are T-0.001, T-0.002 and T-0.003.
                    time -= 0.001;
                    Media item = media.where().equalTo("pk", item_temp.realmGet$pk()).findFirst();
                    // New media start unscanned, and their creation alone marks the result as
                    // changed.
                    if (item == null) {
                        item = r.createObject(Media.class, item_temp.realmGet$pk());
                        item.realmSet$is_likes_scanned(false);
                        item.realmSet$is_comments_scanned(false);
                        if (!result.containsKey("is_changed")) {
                            result.put("is_changed", "true");
                        }
                    }
                    item.realmSet$url(item_temp.realmGet$url());
                    item.realmSet$url_small(item_temp.realmGet$url_small());
                    item.realmSet$code(item_temp.realmGet$code());
                    item.realmSet$_account(item_temp.realmGet$_account());
                    item.realmSet$date_created(item_temp.realmGet$date_created());
                    item.realmSet$date_updated(time);
                    item.realmSet$count_likes(item_temp.realmGet$count_likes());
                    // A media without likes has nothing to scan, so it counts as scanned.
                    if (item.realmGet$count_likes() == 0) {
                        item.realmSet$is_likes_scanned(true);
                    }
                    item.realmSet$count_comments(item_temp.realmGet$count_comments());
                    if (item.realmGet$count_comments() == 0) {
                        item.realmSet$is_comments_scanned(true);
                    }
                    // is_changed is also set when any synced media still waits for a likes or
                    // comments scan.
                    if ((!item.realmGet$is_likes_scanned() || !item.realmGet$is_comments_scanned()) && !result.containsKey("is_changed")) {
                        result.put("is_changed", "true");
                    }
                    r.copyToRealmOrUpdate(item);
                }

                // remove temp media
                media_temp.deleteAllFromRealm();

                // remove old medias and likes/comments
                RealmResults<Media> medias_to_delete = media.where().lessThan("date_updated", time).findAll();
                if (medias_to_delete.size() > 0) {
                    // remove likes and comments
                    for (Media m : medias_to_delete) {
                        // Likes and comments pointing at each media are removed first, while its
                        // pk can still be read.
                        r.where(Like.class).equalTo("media.pk", m.realmGet$pk()).findAll().deleteAllFromRealm();
                        r.where(Comment.class).equalTo("media.pk", m.realmGet$pk()).findAll().deleteAllFromRealm();
                    }

                    // remove medias
                    medias_to_delete.deleteAllFromRealm();
                }

                // valid account exists and scan not yet completed
                Account account = r.where(Account.class).equalTo("pk", account_pk).findFirst();
                // The first sync that reaches this point marks the account's scan as completed;
                // later syncs leave the flag unchanged.
                if (account != null && account.isValid() && !account.realmGet$has_completed_scan()) {
                    // update has_completed_scan
                    account.realmSet$has_completed_scan(true);
                    r.copyToRealmOrUpdate(account);
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // On success the map holds success and, only if something changed, is_changed.
                result.put("success", "true");
                callback.onResponse(result);
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                // Transaction failed and was automatically canceled.
                Log.w("MediaClient", error.getLocalizedMessage());
                // A failed transaction writes nothing, so staged rows remain for a later sync.
                result.put("success", "false");
                callback.onResponse(result);
            }
        });
    }
}
