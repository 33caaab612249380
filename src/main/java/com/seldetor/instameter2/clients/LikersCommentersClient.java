/*
 * Records which users liked or commented on one media item of an account, all in a single
 * asynchronous Realm transaction. Each user entry in the JSON array is upserted into Inf0 and
 * linked to the account through a Friendship keyed "userPk:accountPk". The entry then gets a Like
 * when type is 0, or a Comment when type is 1, keyed "userPk:mediaPk". After the loop the media is
 * flagged as scanned for that type, and the callback reports whether the transaction committed.
 */
package com.seldetor.instameter2.clients;

import android.util.Log;

import com.seldetor.instameter2.realm.Comment;
import com.seldetor.instameter2.realm.Friendship;
import com.seldetor.instameter2.realm.Inf0;
import com.seldetor.instameter2.realm.Like;
import com.seldetor.instameter2.realm.Media;

import io.realm.Realm;
import io.realm.RealmResults;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikersCommentersClient {
    public static void addBulkLikersCommenters(final String accountPk, final String mediaPk, final JSONArray users, final int type, final RealmClient.ResponseBool callback) {
        Realm.getDefaultInstance().executeTransactionAsync(realm -> {
            try {
                // All Inf0 rows are loaded once, and each user is then looked up within these
                // results instead of by a fresh query on the whole table.
                RealmResults<Inf0> inf0Results = realm.where(Inf0.class).findAll();
                // Base timestamp; each accepted user below adds 0.001 ms, so with a base of 1000.0
                // the first user is stamped 1000.001 and the second 1000.002, keeping the array
                // order in the dates.
                double date = System.currentTimeMillis() / 1d;

                // When the media is not stored, users are still saved to Inf0, but no Friendship,
                // Like or Comment is made and the media gets no scanned flag.
                Media media = realm.where(Media.class).equalTo("pk", mediaPk).findFirst();
                JSONObject jsonUser;
                for (int i = 0; i < users.length(); i++) {
                    jsonUser = users.getJSONObject(i);

                    // Comment entries wrap the user under "user", while liker entries are the user
                    // object itself.
                    if (type == 1 && jsonUser.has("user")) {
                        jsonUser = jsonUser.getJSONObject("user");
                    }

                    // Entries missing any of these five keys are skipped silently and do not
                    // advance the timestamp.
                    if (jsonUser.has("pk") && jsonUser.has("username") && jsonUser.has("full_name") && jsonUser.has("profile_pic_url") && jsonUser.has("is_verified")) {
                        String pk = jsonUser.getString("pk");
                        // The account's own pk is skipped, so its own likes and comments are never
                        // recorded.
                        if (!pk.equals(accountPk)) {
                            date += 0.001;

                            Inf0 inf0 = inf0Results.where().equalTo("pk", pk).findFirst();
                            // A user already in Inf0 keeps the stored name, picture and verified
                            // flag; only date_updated changes.
                            if (inf0 == null) {
                                inf0 = realm.createObject(Inf0.class, pk);

                                inf0.realmSet$username(jsonUser.getString("username"));
                                inf0.realmSet$full_name(jsonUser.getString("full_name"));

                                inf0.realmSet$profile_pic_url(jsonUser.getString("profile_pic_url"));
                                inf0.realmSet$is_verified(jsonUser.getBoolean("is_verified"));
                                inf0.realmSet$date_created(date);
                            }

                            inf0.realmSet$date_updated(date);

                            // For user "42" and media "7" the id is "42:7", so a user who appears
                            // twice for the same media gets one Like or Comment, not two.
                            String id = pk + ":" + mediaPk;

                            if (media != null) {
                                Friendship friendship = realm.where(Friendship.class).equalTo("id", pk + ":" + accountPk).findFirst();
                                if (friendship == null) {
                                    // A Friendship created here starts with zero dates and every
                                    // flag false, so it only marks someone who interacted with the
                                    // media, not a follower or followee.
                                    friendship = realm.createObject(Friendship.class, pk + ":" + accountPk);

                                    friendship.realmSet$date_updated(date);
                                    friendship.realmSet$date_created(date);

                                    friendship.realmSet$date_follower(0d);
                                    friendship.realmSet$date_unfollowed(0d);
                                    friendship.realmSet$date_following(0d);
                                    friendship.realmSet$date_blocker(0d);
                                    friendship.realmSet$date_pending(0d);
                                    friendship.realmSet$date_unfollower(0d);

                                    friendship.realmSet$is_follower(false);
                                    friendship.realmSet$is_new_follower(false);
                                    friendship.realmSet$is_following(false);
                                    friendship.realmSet$is_new_following(false);
                                    friendship.realmSet$is_blocker(false);
                                    friendship.realmSet$is_new_blocker(false);
                                    friendship.realmSet$is_unfollower(false);
                                    friendship.realmSet$is_new_unfollower(false);
                                    friendship.realmSet$is_unfollowed(false);
                                    friendship.realmSet$is_new_unfollowed(false);
                                    friendship.realmSet$is_lost(false);
                                    friendship.realmSet$is_pending(false);
                                    friendship.realmSet$is_new_pending(false);
                                    friendship.realmSet$is_requested(false);
                                    friendship.realmSet$is_deactivated(false);
                                }

                                // The account and the Inf0 link are set again on every pass, on
                                // existing friendships as well as new ones.
                                friendship.realmSet$_account(accountPk);
                                friendship.realmSet$info(inf0);

                                if (type == 0) {
                                    Like like = realm.where(Like.class).equalTo("id", id).findFirst();
                                    if (like == null) {
                                        like = realm.createObject(Like.class, id);
                                        like.realmSet$media(media);
                                        like.realmSet$date_created(date);
                                        realm.copyToRealmOrUpdate(like);

                                        friendship.realmGet$likes().add(like);
                                        // Counts are taken from the list sizes and summed. With 2
                                        // likes and 1 comment stored, a new like gives likes_count
                                        // 3 and likes_comments_count 4.
                                        friendship.realmSet$likes_count(friendship.realmGet$likes().size());
                                        friendship.realmSet$likes_comments_count(friendship.realmGet$likes_count() + friendship.realmGet$comments_count());
                                    }
                                } else if (type == 1) {
                                    Comment comment = realm.where(Comment.class).equalTo("id", id).findFirst();
                                    if (comment == null) {
                                        comment = realm.createObject(Comment.class, id);
                                        comment.realmSet$media(media);
                                        comment.realmSet$date_created(date);
                                        realm.copyToRealmOrUpdate(comment);

                                        friendship.realmGet$comments().add(comment);
                                        friendship.realmSet$comments_count(friendship.realmGet$comments().size());
                                        friendship.realmSet$likes_comments_count(friendship.realmGet$likes_count() + friendship.realmGet$comments_count());
                                    }
                                }

                                realm.copyToRealmOrUpdate(friendship);
                            } else {
                                Log.w("TAG", "LIKE / COMMENT NOT ADDED - MEDIA NULL");
                            }
                        }

                    }
                }

                // The scanned flag is set even when the array was empty or every entry was
                // skipped; a type other than 0 or 1 updates friendships but sets no flag.
                if (type == 0) {
                    if (media != null && !media.realmGet$is_likes_scanned()) {
                        media.realmSet$is_likes_scanned(true);
                        realm.copyToRealmOrUpdate(media);
                    }
                } else if (type == 1) {
                    if (media != null && !media.realmGet$is_comments_scanned()) {
                        media.realmSet$is_comments_scanned(true);
                        realm.copyToRealmOrUpdate(media);
                    }
                }

            } catch (JSONException e) {
                Log.w("LikersCommentersClient", "addBulkLikersCommenters2: " + e.getLocalizedMessage());
                // Rethrowing makes Realm cancel the whole transaction, so no part of this batch is
                // kept and the error callback reports false.
                throw new RuntimeException(e);
            }
        }, () -> callback.onResponse(true), error -> {
            Log.w("LikersCommentersClient", "addBulkLikersCommenters: " + error.getLocalizedMessage());
            callback.onResponse(false);
        });
    }
}
