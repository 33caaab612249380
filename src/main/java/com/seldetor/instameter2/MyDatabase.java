/*
 * Keeps one SQLite database, shipped as an app asset and opened through SQLiteAssetHelper, and
 * exposes reads and writes for several accounts side by side: account rows in u, dashboard rows in
 * ud, relationship rows in us and usm, posts in up, notifications in un, messages in um, and a
 * shared list in ud2. Relationship rows use the key "friend:account", and the column u holds the
 * account id. A scan writes relationship rows through the insert and update methods, all stamped
 * with one timestamp. updateActivity then turns timestamp differences into notification rows and
 * calls refreshEngagement, which recounts the ud row and returns the figures. All methods share
 * the handle opened in the constructor, and startTransaction/endTransaction bracket batches on it.
 */
package com.seldetor.instameter2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;

/**
 * All methods go through one cached handle, so they share one connection and one open transaction.
 */
public class MyDatabase extends SQLiteAssetHelper {

	/**
	 * Shared handle: null before open() and after close(). Many writers skip their work when it is
	 * null, but queries, startTransaction, clearNotifs and the boolean insert methods use it
	 * directly and need open() to have run.
	 */
	private SQLiteDatabase db;

	public MyDatabase(Context context) {
		// Opens the packaged asset database "ndb3.db" at schema version 1; the helper library
		// copies the asset into place on first open.
		super(context, "ndb3.db", null, 1);
		this.open();
	}

	public void open() {
		if (this.db == null) {
			// In the usual case the helper's getReadableDatabase hands back a writable handle,
			// which the inserts and updates here depend on.
			this.db = getReadableDatabase();
		}
	}

	@Override
	public void close() {
		if (this.db != null) {
			this.db.close();
		}
		// Nulling the field lets a later open() reopen, and turns the null-guarded writers into
		// no-ops in the meantime.
		this.db = null;
	}

	/**
	 * Must be balanced by endTransaction on the same open handle.
	 */
	public void startTransaction() {
		this.db.beginTransaction();
	}

	/**
	 * Turns one finished scan, identified by timeStamp, into notifications and flag changes, then
	 * returns refreshEngagement's figures. It relies on the scan having already stamped fbt
	 * (followers) and t (follows) with the same timeStamp. Rows with that fbt and fb still 0 are
	 * the ones counted as new. Rows with fb=1 and any other fbt were not refreshed and are counted
	 * as gone.
	 */
	public ArrayList<String> updateActivity(String id, String timeStamp, Activity activity) {
		ArrayList<String> unDataType = new ArrayList<String>();
		ArrayList<String> unData = new ArrayList<String>();
		ArrayList<String> unName = new ArrayList<String>();
		String q = "SELECT COUNT(id) FROM us WHERE fbt = ? AND fb = 0 AND u = ?";
		Cursor cursor = this.db.rawQuery(q,  new String[] {timeStamp, id});
		cursor.moveToFirst();
		int nfCount = cursor.getInt(0);
		cursor.close();
		// Up to three matches each get their own row (ty "1", d from p, d2 from n). Four or more
		// collapse into one ty "3" row whose d2 is the count. For example, 2 matches give 2 rows,
		// and 7 matches give one row with d2=7.
		if (nfCount < 4) {
			q = "SELECT u,fbt,fb,p,n FROM us WHERE fbt = ? AND fb = 0 AND u = ?";
			cursor = this.db.rawQuery(q, new String[] {timeStamp, id});
			while (cursor.moveToNext()) {
				unDataType.add("1");
				// Columns are looked up by name, so the extra selected columns do not affect which
				// values are read.
				unData.add(cursor.getString(cursor.getColumnIndex("p")));
				unName.add(cursor.getString(cursor.getColumnIndex("n")));
			}
			cursor.close();
			for (int i=0; i < unDataType.size(); i++) {
				ContentValues values = new ContentValues();
				values.put("u", id);
				values.put("ty", unDataType.get(i));
				values.put("d", unData.get(i));
				values.put("d2", unName.get(i));
				values.put("t", timeStamp);
				this.db.insert("un", null, values);
			}
		} else {
			ContentValues values = new ContentValues();
			values.put("u", id);
			values.put("ty", "3");
			values.put("d", "");
			values.put("d2", nfCount);
			values.put("t", timeStamp);
			this.db.insert("un", null, values);
		}
		// clear arrays for re-use
		unDataType.clear();
		unData.clear();
		unName.clear();
		// mark followers first seen in this scan as new followers
		ContentValues values = new ContentValues();
		values.put("nf", 1);
		values.put("uf", 0);
		q = "fbt=? AND fb = 0 AND u=?";
		this.db.update("us", values, q,  new String[] {timeStamp, id});
		values.clear();
		values.put("fb", 1);
		q = "fbt=? AND u=?";
		this.db.update("us", values, q,  new String[] {timeStamp, id});

		// Same threshold as above, with ty "0" for each row or a single ty "2" summary row
		// carrying the count.
		q = "SELECT COUNT(id) FROM us WHERE fb=1 AND fbt != ? AND u = ?";
		cursor = this.db.rawQuery(q,  new String[] {timeStamp, id});
		cursor.moveToFirst();
		int unCount = cursor.getInt(0);
		cursor.close();
		if (unCount < 4) {
			q = "SELECT fb,fbt,u,n,p FROM us WHERE fb=1 AND fbt != ? AND u=?";
			cursor = this.db.rawQuery(q, new String[] {timeStamp, id});
			while (cursor.moveToNext()) {
				unDataType.add("0");
				unData.add(cursor.getString(cursor.getColumnIndex("p")));
				unName.add(cursor.getString(cursor.getColumnIndex("n")));
			}
			cursor.close();
			for (int i=0; i < unDataType.size(); i++) {
				values.clear();
				values.put("u", id);
				values.put("ty", unDataType.get(i));
				values.put("d", unData.get(i));
				values.put("d2", unName.get(i));
				values.put("t", timeStamp);
				this.db.insert("un", null, values);
			}
		} else {
			values.clear();
			values.put("u", id);
			values.put("ty", "2");
			values.put("d", "");
			values.put("d2", unCount);
			values.put("t", timeStamp);
			this.db.insert("un", null, values);
		}
		// clear arrays for re-use
		unDataType.clear();
		unData.clear();
		unName.clear();
		// followers not seen in this scan become unfollowers
		values.clear();
		values.put("nf", 0);
		values.put("uf", 1);
		// Stamping fbt with this scan lets getUnfollowers order by the scan that detected the
		// change. Setting fb=0 keeps these rows out of the next scan's unfollower count.
		values.put("fbt", timeStamp);
		values.put("fb", 0);
		q = "fb=1 AND fbt != ? AND u = ?";
		this.db.update("us", values, q,  new String[] {timeStamp, id});
		// follows not seen in this scan are no longer followed
		values.clear();
		values.put("f", 0);
		values.put("t", timeStamp);
		q = "f=1 AND t != ? AND u = ?";
		this.db.update("us", values, q,  new String[] {timeStamp, id});
		values.clear();
		// Both counts were taken before the flag updates, so they describe this scan only.
		// activity must be a MainActivity, or the cast throws ClassCastException.
		if (nfCount > 0 || unCount > 0) {
			((MainActivity)activity).newNotification();
		}
		//refresh dashboard data about follows and following
		return refreshEngagement(id, false, activity);
	}

	/**
	 * Recounts eight figures for account id from us and usm, writes them to its ud row, and
	 * returns them in the order u, nf, fyb, nfb, mt, b, ghosts, admirers. That order differs from
	 * the order of the columns written. When notify is true it also adds summary notifications for
	 * ghosts, admirers and blocks. updateActivity passes false, so a scan never adds them.
	 */
	public ArrayList<String> refreshEngagement(String id, boolean notify, Activity activity) {
		// get new follower count
		String q = "SELECT COUNT(id) FROM us WHERE nf=1 AND u=?";
		Cursor cursor = this.db.rawQuery(q, new String[] {id});
		cursor.moveToFirst();
		int nf = cursor.getInt(0);
		cursor.close();
		// get unfollower count
		q = "SELECT COUNT(id) FROM us WHERE uf=1 AND u=?";
		cursor = this.db.rawQuery(q, new String[] {id});
		cursor.moveToFirst();
		int u = cursor.getInt(0);
		cursor.close();
		// get fyb
		q = "SELECT COUNT(id) FROM us WHERE f=1 AND fb=0 AND u=?";
		cursor = this.db.rawQuery(q, new String[] {id});
		cursor.moveToFirst();
		int fyb = cursor.getInt(0);
		cursor.close();
		// get nfb
		q = "SELECT COUNT(id) FROM us WHERE (f=0 OR f=2) AND fb=1 AND u=?";
		cursor = this.db.rawQuery(q, new String[] {id});
		cursor.moveToFirst();
		int nfb = cursor.getInt(0);
		cursor.close();
		// get ghosts
		long secAct = System.currentTimeMillis() / 1000;
		q = "SELECT COUNT(id) FROM us WHERE l=0 AND c=0 AND fb=1 AND u=?";
		cursor = this.db.rawQuery(q, new String[] {id});
		cursor.moveToFirst();
		int ghosts = cursor.getInt(0);
		cursor.close();
		if (ghosts > 0 && notify) {
			secAct += 1;
			// add to notifications
			ContentValues values = new ContentValues();
			values.put("ty", 9);
			values.put("d2", ghosts);
			values.put("t", secAct);
			values.put("u", id);
			this.db.insert("un", null, values);
		}
		// get secret admirers
		q = "SELECT COUNT(id) FROM us WHERE (l>0 OR c>0) AND fb=0 AND fbt=0 AND u=?";
		cursor = this.db.rawQuery(q, new String[] {id});
		cursor.moveToFirst();
		int admirers = cursor.getInt(0);
		cursor.close();
		if (admirers > 0 && notify) {
			secAct += 1;
			// add to notifications
			ContentValues values = new ContentValues();
			values.put("ty", 10);
			values.put("d2", admirers);
			values.put("t", secAct);
			values.put("u", id);
			this.db.insert("un", null, values);
		}
		// get blocks
		q = "SELECT COUNT(id) FROM us WHERE f=0 AND fb=0 AND b=1 AND u=?";
		cursor = this.db.rawQuery(q, new String[] {id});
		cursor.moveToFirst();
		int b = cursor.getInt(0);
		cursor.close();
		if (b > 0 && notify) {
			secAct += 1;
			// add to notifications
			ContentValues values = new ContentValues();
			values.put("ty", 8);
			values.put("d2", b);
			values.put("t", secAct);
			values.put("u", id);
			this.db.insert("un", null, values);
		}
		// get mutual count
		q = "SELECT COUNT(id) FROM usm WHERE (f = 0 OR f = 2) AND m>5 AND u=?";
		cursor = this.db.rawQuery(q, new String[] {id});
		cursor.moveToFirst();
		int mt = cursor.getInt(0);
		cursor.close();
		if (notify && (b > 0 || ghosts > 0 || admirers > 0)) {
			((MainActivity)activity).newNotification();
		}
		// update dashboard info
		ContentValues values = new ContentValues();
		values.put("nf", nf);
		values.put("u", u);
		values.put("fyb", fyb);
		values.put("nfb", nfb);
		values.put("g", ghosts);
		values.put("s", admirers);
		values.put("b", b);
		values.put("mt", mt);
		// Only updates. If insertUser never created a ud row for id, nothing is stored, but the
		// list is still returned.
		this.db.update("ud", values, "id=?", new String[] {id});
		// return all the dashboard info
		ArrayList<String> d = new ArrayList<String>();
		d.add("" + u);
		d.add("" + nf);
		d.add("" + fyb);
		d.add("" + nfb);
		d.add("" + mt);
		d.add("" + b);
		d.add("" + ghosts);
		d.add("" + admirers);
		return d;
	}

	/**
	 * Puts the string "-" into every count column, so a dashboard read from getDashboard shows
	 * placeholders until the next refreshEngagement. Unlike most writers, it does not check the
	 * handle for null.
	 */
	public void clearAllDashInfo(String id) {
		ContentValues udVal = new ContentValues();
		udVal.put("nf", "-");
		udVal.put("u", "-");
		udVal.put("fyb", "-");
		udVal.put("nfb", "-");
		udVal.put("g", "-");
		udVal.put("s", "-");
		udVal.put("b", "-");
		udVal.put("mt", "-");
		this.db.update("ud", udVal,
				"id=?", new String[] {id});
	}

	/**
	 * Clears the b flag on all of the account's rows. refreshEngagement's block count and
	 * getBlocked both drop to zero.
	 */
	public void clearBlocked(String id) {
		ContentValues val = new ContentValues();
		val.put("b", 0);
		if (this.db != null) {
			this.db.update("us", val,
					"u=? AND b=1", new String[] {id});
		}
	}

	public void updateFriendUnBlocked(String id, String friend_id) {
		// mark user unblocked
		ContentValues val = new ContentValues();
		// Rows are addressed by the composite key friend_id + ":" + id, the same format the insert
		// methods build.
		val.put("b", 0);
		if (this.db != null) {
			this.db.update("us", val,
					"id=?", new String[] {friend_id + ":" + id});
		}
	}

	public void updateFriendBlocked(String id, String friend_id) {
		// mark user blocked
		ContentValues val = new ContentValues();
		val.put("b", 1);
		if (this.db != null) {
			this.db.update("us", val,
					"id=?", new String[] {friend_id + ":" + id});
		}
	}

	/**
	 * Returns the f value of the friend's row, or 0 when no row exists. Callers can see values
	 * other than 0 and 1, such as 2, which other queries also test for.
	 */
	public int checkIfUserIsFollowingFriend(String id, String friend_id) {
		int following = 0;
		String q = "SELECT id,u,f FROM us WHERE id = ?";
		Cursor cursor = this.db.rawQuery(q, new String[] {friend_id + ":" + id});
		if (cursor.moveToFirst()) {
			following = cursor.getInt(cursor.getColumnIndex("f"));
		}
		cursor.close();
		return following;
	}

	/**
	 * Replaces the account row, which sets l=1 and resets score s to 0 and rank s2 to empty on
	 * every call. It creates the ud row only if missing. The welcome message and its notification
	 * depend on that ud insert succeeding, so they happen only the first time an account is added.
	 */
	public void insertUser(String id, String t, String t2, String n, String p) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("t", t);
		values.put("t2", t2);
		values.put("n", n);
		values.put("p", p);
		values.put("l", 1);
		values.put("s", 0);
		values.put("s2", "");
		if (this.db != null) {
			this.db.insertWithOnConflict("u", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			values.clear();
			values.put("id", id);
			// CONFLICT_IGNORE returns -1 when a ud row for this id already exists, which is how a
			// returning account is detected.
			long dashRowId = this.db.insertWithOnConflict("ud", null, values,
					SQLiteDatabase.CONFLICT_IGNORE);
			// Insert a welcome message for the user the very first time they login.
			values.clear();
			long timestamp = System.currentTimeMillis() / 1000;
			if (dashRowId != -1) {
				// insert welcome message as a chat message
				insertMessage(id, "Thank you for downloading Instameter! If you have any questions or want to submit a bug report you can do it here.\n\nBefore submitting a bug report please read these FAQS:\n\nQuestion: My friends have less followers but a better popularity rank. Why?\nAnswer: Your popularity is calculated by many factors, not only follower amount. We look at how engaged your followers are with your account.\n\nQuestion: How do I become more popular?\nAnswer: Click on the meter to see what you need to improve on to get a better rank.\n\nQuestion: I got a notification that someone unfollowed me but when I checked it does not show anything.\nAnswer: Please tap refresh button under the meter. This should update all the information and show you who unfollowed you.\n\nQuestion: Why does Instameter cost money?\nAnswer: When you buy the full features it helps the Instameter team build more awesome features for you in the future. It also helps us pay for the servers that allow Instameter to work!\n\nIf you have any more questions or issues with the app please let us know!\nThank you and enjoy!",
						"" + timestamp, 1);
			}
			// Long.parseLong throws NumberFormatException for a non-numeric id. Using the
			// account id as the row id means the "New message" row from insertMessage replaces
			// this one instead of adding another.
			values.put("id", Long.parseLong(id));
			values.put("ty", "4");
			values.put("t", "" + timestamp);
			values.put("u", id);
			values.put("d2", "New message");
			if (dashRowId != -1) {
				this.db.insertWithOnConflict("un", null, values,
						SQLiteDatabase.CONFLICT_IGNORE);
			}
		}
	}

	public void insertNotif(String id, String type, String time, String details) {
		ContentValues values = new ContentValues();
		values.put("u", id);
		values.put("ty", type);
		values.put("d", "");
		values.put("d2", details);
		values.put("t", time);
		if (this.db != null) {
			this.db.insert("un", null, values);
		}
	}

	/**
	 * Stores a chat row; the um insert is skipped on a constraint conflict. For from == 1 it also
	 * writes the "New message" notification. That row's id is the numeric account id and is
	 * written with REPLACE, so each account keeps at most one such row and its time moves to the
	 * latest message. Long.parseLong throws NumberFormatException for a non-numeric id.
	 */
	public void insertMessage(String id, String msg, String time, int from) {
		ContentValues values = new ContentValues();
		values.put("u", id);
		values.put("m", msg);
		values.put("t", time);
		values.put("ty", from);
		if (this.db != null) {
			this.db.insertWithOnConflict("um", null, values,
					SQLiteDatabase.CONFLICT_IGNORE);
			if (from == 1) {
				// we received a new message so insert a new message notification
				values.clear();
				values.put("id", Long.parseLong(id));
				values.put("ty", "4");
				values.put("t", "" + time);
				values.put("u", id);
				values.put("d2", "New message");
				this.db.insertWithOnConflict("un", null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
		}
	}

	/**
	 * Changes only n and p. The login flag, score and timestamps stay as they are.
	 */
	public void updateUser(String id, String n, String p) {
		ContentValues vals = new ContentValues();
		vals.put("n", n);
		vals.put("p", p);
		if (this.db != null) {
			this.db.update("u", vals, "id=?", new String[] {id});
		}
	}

	/**
	 * Stores the account's own score and rank text; getRank produces the rank string in
	 * "rank/total" form.
	 */
	public void updateUserScore(String id, float score, String rank) {
		ContentValues vals = new ContentValues();
		vals.put("s", score);
		vals.put("s2", rank);
		if (this.db != null) {
			this.db.update("u", vals, "id=?", new String[] {id});
		}
	}

	/**
	 * A COUNT query always returns one row, so moveToFirst succeeds and the result is 0 for an
	 * account with no posts.
	 */
	public int getTotalPicsCount(String id) {
		String q = "SELECT COUNT(id) FROM up "
				+ "WHERE u = ?";
		Cursor cursor = this.db.rawQuery(q, new String[] { id });
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * Returns true only when a new row was created with l=1. On a key conflict nothing changes and
	 * false comes back, so the caller can use incrementFriendLiked for the existing row.
	 */
	public boolean insertFriendLikes(String id, String friend, String n, String p) {
		ContentValues vals = new ContentValues();
		vals.put("id", friend + ":" + id);
		vals.put("u", id);
		vals.put("n", n);
		vals.put("p", p);
		vals.put("l", 1);
		return (this.db.insertWithOnConflict("us", null, vals,
				SQLiteDatabase.CONFLICT_IGNORE) != -1);
	}

	/**
	 * Matches both the composite id and u. Since the key already contains the account id, a row
	 * that does not exist is simply left alone.
	 */
	public void incrementFriendLiked(String id, String friend) {
		if (this.db != null) {
			this.db.execSQL("UPDATE us SET l=l+1 "
					+ "WHERE id = ? AND "
					+ "u=?", new String[] {friend+":"+id, id});
		}
	}

	public boolean insertFriendComments(String id, String friend, String n, String p) {
		ContentValues vals = new ContentValues();
		vals.put("id", friend + ":" + id);
		vals.put("u", id);
		vals.put("n", n);
		vals.put("p", p);
		vals.put("c", 1);
		return (this.db.insertWithOnConflict("us", null, vals,
				SQLiteDatabase.CONFLICT_IGNORE) != -1);
	}

	/**
	 * Setting st moves the friend out of getNextUser's pool (st=0) and into the rows getRank and
	 * getRanks consider (st != 0).
	 */
	public void updateFriendScore(String id, String friend_id, String time, float score) {
		ContentValues vals = new ContentValues();
		vals.put("s", score);
		vals.put("st", time);
		if (db != null) {
			this.db.update("us", vals,
					"id=?", new String[] {friend_id + ":" + id});
		}
	}

	/**
	 * Picks one random followed friend not yet scored. The cursor is empty once every followed
	 * friend has an st value, and the caller must close it.
	 */
	public Cursor getNextUser(String id) {
		String q = "SELECT id,u,s,n,f "
				+ "FROM us "
				+ "WHERE u=? AND f=1 AND st=0 "
				+ "ORDER BY RANDOM() LIMIT 1";
		return this.db.rawQuery(q, new String[] {id});
	}

	public void incrementFriendCommented(String id, String friend) {
		if (this.db != null) {
			this.db.execSQL("UPDATE us SET c=c+1 "
					+ "WHERE id = ? AND "
					+ "u=?", new String[] {friend+":"+id, id});
		}
	}

	/**
	 * Same pattern as incrementFriendLiked, but it counts into ld instead of l.
	 */
	public void incrementUserLiked(String id, String friend) {
		if (this.db != null) {
			this.db.execSQL("UPDATE us SET ld=ld+1 "
					+ "WHERE id = ? AND "
					+ "u=?", new String[] {friend+":"+id, id});
		}
	}

	/**
	 * Resets l to 0 on all of the account's rows, for example before likes are recounted from
	 * scratch.
	 */
	public void clearFriendLiked(String id) {
		if (this.db != null) {
			this.db.execSQL("UPDATE us SET l=0 "
					+ "WHERE u = ?", new String[] {id});
		}
	}

	/**
	 * Resets c on all of the account's rows, so getTopCommenters returns nothing until the counts
	 * are rebuilt.
	 */
	public void clearFriendCommented(String id) {
		if (this.db != null) {
			this.db.execSQL("UPDATE us SET c=0 "
					+ "WHERE u = ?", new String[] {id});
		}
	}

	/**
	 * Resets ld on all of the account's rows, so getTopLiked and getTopLiked2 are empty until the
	 * counts are rebuilt.
	 */
	public void clearUserLiked(String id) {
		if (this.db != null) {
			this.db.execSQL("UPDATE us SET ld=0 "
					+ "WHERE u = ?", new String[] {id});
		}
	}

	/**
	 * A non-zero ms removes the friend from getFollowingMutual's pool, which only picks rows with
	 * ms=0.
	 */
	public void updateUserMutualScanned(String id, String friend_id, String time) {
		ContentValues vals = new ContentValues();
		vals.put("ms", time);
		if (this.db != null) {
			this.db.update("us", vals,
					"id=?", new String[] {friend_id + ":" + id});
		}
	}

	/**
	 * The caller must close the cursor. The row holds both numbers and "-" placeholders, depending
	 * on whether clearAllDashInfo or refreshEngagement ran last.
	 */
	public Cursor getDashboard(String id) {
		String q = "SELECT * FROM ud WHERE id = ?";
		return this.db.rawQuery(q, new String[] {id});
	}

	/**
	 * The counts are stored as the strings given. A missing ud row means nothing is written.
	 */
	public void updateDashboard(String id, String media, String followed_by, String follows) {
		ContentValues udVal = new ContentValues();
		udVal.put("m", media);
		udVal.put("fb", followed_by);
		udVal.put("f", follows);
		if (this.db != null) {
			this.db.update("ud", udVal,
					"id=?", new String[] {id});
		}
	}

	/**
	 * Totals and averages arrive precomputed as longs; this only stores them on the ud row.
	 */
	public void updateDashboardLikes(String id, long likes, long comments, long avgLikes, long avgComments) {
		ContentValues udVal = new ContentValues();
		udVal.put("l", likes);
		udVal.put("c", comments);
		udVal.put("avl", avgLikes);
		udVal.put("avc", avgComments);
		if (this.db != null) {
			this.db.update("ud", udVal,
					"id=?", new String[] {id});
		}
	}

	/**
	 * CONFLICT_IGNORE leaves an existing row, and all its flags and counters, untouched.
	 */
	public void insertFriend(String id, String friend, String n, String p, String time) {
		ContentValues vals = new ContentValues();
		vals.put("id", friend + ":" + id);
		vals.put("u", id);
		vals.put("n", n);
		vals.put("p", p);
		vals.put("t", time);
		if (this.db != null) {
			this.db.insertWithOnConflict("us", null, vals,
					SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	/**
	 * When isNewFollower is 1, the row starts with fb=0 and nf=1, so updateActivity counts it as
	 * new for this scan and then flips fb to 1. Any other value stores fb=1 right away, so no
	 * new-follower notification follows. For example, isNewFollower=0 gives fb=1 and nf=0.
	 */
	public void insertFriendFollowedBy(String id, String friend, String n, String p, String time, int isNewFollower) {
		ContentValues vals = new ContentValues();
		vals.put("id", friend + ":" + id);
		vals.put("u", id);
		vals.put("n", n);
		vals.put("p", p);
		vals.put("fb", isNewFollower == 1 ? 0 : 1);
		vals.put("t", time);
		vals.put("fbt", time);
		vals.put("nf", isNewFollower);
		if (this.db != null) {
			this.db.insertWithOnConflict("us", null, vals,
					SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	/**
	 * Refreshing fbt to the current scan's time keeps an existing follower out of updateActivity's
	 * unfollower query. Call it before updateActivity with the same time, or the follower is
	 * reported as gone.
	 */
	public void updateFriendFollowedBy(String id, String friend_id, String n, String p, String time) {
		ContentValues values = new ContentValues();
		values.put("n", n);
		values.put("p", p);
		values.put("t", time);
		values.put("fbt", time);
		values.put("uf", 0);
		if (this.db != null) {
			this.db.update("us", values,
					"id=?", new String[] {friend_id + ":" + id});
		}
	}

	/**
	 * A mutual row starts with m=1, and each updateFriendMutual adds one. getMutual lists only
	 * m>5, so a friend appears after six sightings: the insert plus five updates.
	 */
	public void insertFriendMutual(String id, String friend, String n, String p) {
		ContentValues vals = new ContentValues();
		vals.put("id", friend + ":" + id);
		vals.put("u", id);
		vals.put("n", n);
		vals.put("p", p);
		vals.put("m", 1);
		vals.put("f", 0);
		if (this.db != null) {
			this.db.insertWithOnConflict("usm", null, vals,
					SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	/**
	 * Affects only an existing row with m>0. For a missing row it does nothing, so
	 * insertFriendMutual has to create the row first.
	 */
	public void updateFriendMutual(String id, String friend, String n, String p) {
		if (this.db != null) {
			this.db.execSQL("UPDATE usm SET m=m+1, "
					+ "n=?, "
					+ "p=? "
					+ "WHERE m>0 AND "
					+ "id = ? AND "
					+ "u=?", new String[] {n, p, friend + ":" + id, id});
		}
	}

	/**
	 * Sets f on the usm row. getMutual and the mutual count look only at rows where f is 0 or 2.
	 */
	public void updateFriendFollowsToggleMutual(String id, String friend_id, int isFollows) {
		ContentValues values = new ContentValues();
		values.put("f", isFollows);
		if (this.db != null) {
			this.db.update("usm", values,
					"id=?", new String[] {friend_id + ":" + id});
		}
	}

	/**
	 * Sets f on the us row under the same composite key.
	 */
	public void updateFriendFollowsToggle(String id, String friend_id, int isFollows) {
		ContentValues values = new ContentValues();
		values.put("f", isFollows);
		if (this.db != null) {
			this.db.update("us", values,
					"id=?", new String[] {friend_id + ":" + id});
		}
	}

	public void insertFriendFollows(String id, String friend, String n, String p, String time) {
		ContentValues vals = new ContentValues();
		vals.put("id", friend + ":" + id);
		vals.put("u", id);
		vals.put("n", n);
		vals.put("p", p);
		vals.put("f", 1);
		vals.put("t", time);
		if (this.db != null) {
			this.db.insertWithOnConflict("us", null, vals,
					SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	/**
	 * Like insertFriendLikes, but it seeds ld=1. It returns false when the row already exists.
	 */
	public boolean insertFriendLiked(String id, String friend, String n, String p) {
		ContentValues vals = new ContentValues();
		vals.put("id", friend + ":" + id);
		vals.put("u", id);
		vals.put("n", n);
		vals.put("p", p);
		vals.put("ld", 1);
		return (this.db.insertWithOnConflict("us", null, vals,
				SQLiteDatabase.CONFLICT_IGNORE) != -1);
	}

	/**
	 * Stamping t with the scan time keeps this row out of updateActivity's "f=1 AND t != ?"
	 * clean-up, which would otherwise reset f to 0.
	 */
	public void updateFriendFollows(String id, String friend_id, String n, String p, String time) {
		ContentValues values = new ContentValues();
		values.put("n", n);
		values.put("p", p);
		values.put("t", time);
		values.put("f", 1);
		if (this.db != null) {
			this.db.update("us", values,
					"id=?", new String[] {friend_id + ":" + id});
		}
	}

	/**
	 * Deletes every post of the account not stamped with this scan. It belongs after all
	 * insertUserPics calls for that timeStamp; called earlier, it removes posts that are about to
	 * be re-added.
	 */
	public void cleanUserPics(String id, String timeStamp) {
		if (this.db != null) {
			this.db.delete("up",
					"u=? AND "
					+ "t != ?", new String[] {id, timeStamp});
		}
	}

	/**
	 * REPLACE keyed on the photo id overwrites counts and stamps t, which is what cleanUserPics
	 * uses to keep the post.
	 */
	public void insertUserPics(String user, String photoId, String likes, String comments, String photoUrl, String link, String timestamp) {
		// content values for storing user picture data
		ContentValues vals = new ContentValues();
		vals.put("id", photoId);
		vals.put("u", user);
		vals.put("l", likes);
		vals.put("c", comments);
		vals.put("p", photoUrl);
		vals.put("l2", link);
		vals.put("t", timestamp);
		if (this.db != null) {
			this.db.insertWithOnConflict("up", null, vals,
					SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * ud2 has no account column, so these rows are shared by every account. REPLACE keyed on id
	 * keeps one row per entry.
	 */
	public void insertDiscover(String id, String name, String img, String follows, String followed_by, String message, int pops, String timestamp, int plus) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("n", name);
		values.put("p", img);
		values.put("f", follows);
		values.put("fb", followed_by);
		values.put("m", message);
		values.put("r", pops);
		values.put("t", timestamp);
		values.put("pl", plus);
		if (this.db != null) {
			this.db.insertWithOnConflict("ud2", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * Deletes rows older than a day, then returns up to 98 of the rest, rows with higher pl first
	 * and newest next. For example, with now=100000, dayAgo is 13600: a row with t=13600 is
	 * deleted and t=13601 is kept. The caller must close the returned cursor.
	 */
	public Cursor getDiscover() {
		long timestamp = System.currentTimeMillis() / 1000;
		long dayAgo = timestamp - (60*60*24);
		// first delete all entries older than 1 day
		this.db.delete("ud2",
				"CAST(? AS UNSIGNED) >= CAST(t AS UNSIGNED)",
				new String[] {"" + dayAgo});
		// now get the entries that are in our 1 day range, plus entries first.
		return this.db.rawQuery("SELECT * FROM ud2"
				+ " WHERE CAST(? AS UNSIGNED) < CAST(t AS UNSIGNED)"
				+ " ORDER BY pl DESC, t DESC"
				+ " LIMIT 98", new String[] {"" + dayAgo});
	}

	/**
	 * Walks scored, followed friends by descending score. Rank starts at 1 and goes up for each
	 * friend whose score is not below the given one, stopping at the first lower score. For scores
	 * 9, 7, 5 and score 6, it returns "3/4". Ties place the friend ahead: with 7 against 7, rank
	 * still increases. Float.parseFloat throws if s is not numeric.
	 */
	public String getRank(String id, float score) {
		long rank = 1;
		String ranksQuery = "SELECT u,s,n,f "
				+ "FROM us "
				+ "WHERE u = ? AND "
				+ "f = 1 AND "
				+ "st != 0 "
				+ "ORDER BY s DESC, "
				+ "n ASC";
		Cursor cursors = this.db.rawQuery(ranksQuery, new String[] {id});
		while (cursors.moveToNext()) {
			float rankScore = Float.parseFloat(cursors.getString(cursors.getColumnIndex("s")));
			if (score > rankScore) {
				break;
			}
			rank = rank + 1;
		}
		cursors.close();
		return rank + "/" + (cursors.getCount() + 1);
	}

	/**
	 * Always marks the transaction successful before ending it, so every change since
	 * startTransaction commits; no rollback path exists.
	 */
	public void endTransaction() {
		if (this.db != null) {
			this.db.setTransactionSuccessful();
			this.db.endTransaction();
		}
	}

	/**
	 * Deletes the account's rows from all seven per-account tables. The shared ud2 table is left
	 * as it is.
	 */
	public void removeUser(String id) {
		if (this.db != null) {
			this.db.delete("u", "id=?", new String[] {id});
			this.db.delete("ud", "id=?", new String[] {id});
			this.db.delete("um", "u=?", new String[] {id});
			this.db.delete("un", "u=?", new String[] {id});
			this.db.delete("up", "u=?", new String[] {id});
			this.db.delete("us", "u=?", new String[] {id});
			this.db.delete("usm", "u=?", new String[] {id});
		}
	}

	/**
	 * logout clears l on every account before this one is set, so only the chosen account ends up
	 * with l=1.
	 */
	public void switchUser(String id) {
		logout();
		ContentValues values = new ContentValues();
		values.put("l", 1);
		if (this.db != null) {
			this.db.update("u", values, "id=?", new String[] {id});
		}
	}

	/**
	 * No account filter: every account with l=1 is set to 0.
	 */
	public void logout() {
		ContentValues values = new ContentValues();
		values.put("l", 0);
		if (this.db != null) {
			this.db.update("u", values,
					"l=1", null);
		}
	}

	/**
	 * Deletes all notifications of the account, including the single "New message" row. It does
	 * not check the handle for null.
	 */
	public void clearNotifs(String id) {
		this.db.delete("un", "u=?", new String[] {id});
	}

	/**
	 * After this, getUnfollowers is empty and refreshEngagement's unfollower count becomes 0.
	 */
	public void clearUnfollowers(String id) {
		ContentValues values = new ContentValues();
		values.put("uf", 0);
		if (this.db != null) {
			this.db.update("us", values,
					"uf=1 AND u=?", new String[] {id});
		}
	}

	/**
	 * After this, getNewFollowers is empty and refreshEngagement's new-follower count becomes 0.
	 */
	public void clearFollowers(String id) {
		ContentValues values = new ContentValues();
		values.put("nf", 0);
		if (this.db != null) {
			this.db.update("us", values,
					"nf=1 AND u=?", new String[] {id});
		}
	}

	/**
	 * Sorting l DESC puts logged-in accounts first.
	 */
	public Cursor getAccounts() {
		String q = "SELECT * FROM u ORDER BY l DESC";
		return this.db.rawQuery(q, null);
	}

	public Cursor getAccountById(String id) {
		String q = "SELECT * FROM u WHERE id = ?";
		return this.db.rawQuery(q, new String[] {id});
	}

	/**
	 * Returns every relationship row of the account, unfiltered and unordered.
	 */
	public Cursor getUsersById(String id) {
		String q = "SELECT * FROM us WHERE u = ?";
		return this.db.rawQuery(q, new String[] {id});
	}

	/**
	 * One random followed friend whose ms is still 0; updateUserMutualScanned takes the friend out
	 * of this pool.
	 */
	public Cursor getFollowingMutual(String id) {
		String q = "SELECT * FROM us WHERE "
				+ "f=1 AND "
				+ "ms=0 AND "
				+ "u = ? "
				+ "ORDER BY RANDOM() LIMIT 1";
		return this.db.rawQuery(q, new String[] {id});
	}

	/**
	 * offset counts rows, not pages: offset 100 returns rows 101–200 of the m DESC, n ASC order.
	 */
	public Cursor getMutual(String id, int offset) {
		String query = "SELECT * FROM "
				+ "usm WHERE ("
				+ "f = 0 OR "
				+ "f = 2) AND "
				+ "m> 5 AND "
				+ "u = ? "
				+ "ORDER BY "
				+ "m DESC, "
				+ "n ASC LIMIT ?,100";
		return this.db.rawQuery(query, new String[] {id, "" + offset});
	}

	/**
	 * The filter matches refreshEngagement's block count: b=1 with neither f nor fb set.
	 */
	public Cursor getBlocked(String id, int offset) {
		String query = "SELECT * FROM "
				+ "us WHERE "
				+ "f=0 AND "
				+ "fb=0 AND "
				+ "b=1 AND "
				+ "u = ? "
				+ "ORDER BY "
				+ "n ASC LIMIT ?,100";
		return this.db.rawQuery(query, new String[] {id, "" + offset});
	}

	/**
	 * Rows with neither f nor fb set, paged by offset and count. With no ORDER BY, the order
	 * between pages is whatever SQLite returns.
	 */
	public Cursor getAnons2(String id, int offset, int count) {
		String query = "SELECT * FROM "
				+ "us WHERE "
				+ "f=0 AND "
				+ "fb=0 AND "
				+ "u = ? "
				+ "LIMIT ?,?";
		return this.db.rawQuery(query, new String[] {id, "" + offset, "" + count});
	}

	/**
	 * The single row exposes the total under the column name "count".
	 */
	public Cursor getAnons2Count(String id) {
		String query = "SELECT COUNT(*) AS count FROM "
				+ "us WHERE "
				+ "f=0 AND "
				+ "fb=0 AND "
				+ "u = ?";
		return this.db.rawQuery(query, new String[] {id});
	}

	/**
	 * Pages the account's posts by descending photo id, with offset and count given in rows.
	 */
	public Cursor getPicIds(String id, int offset, int count) {
		String query = "SELECT * FROM "
				+ "up WHERE "
				+ "u = ? "
				+ "ORDER BY "
				+ "id DESC LIMIT ?,?";
		return this.db.rawQuery(query, new String[] {id, "" + offset, "" + count});
	}

	/**
	 * Orders by fbt, which updateActivity sets to the scan that detected the unfollow, so the most
	 * recent losses come first.
	 */
	public Cursor getUnfollowers(String id, int offset) {
		String query = "SELECT * FROM "
				+ "us WHERE "
				+ "uf=1 AND "
				+ "u=? "
				+ "ORDER BY CAST("
				+ "fbt AS UNSIGNED) DESC "
				+ "LIMIT ?,100";
		return this.db.rawQuery(query, new String[] {id, "" + offset});
	}

	/**
	 * Newest first by t, in pages of 100 rows starting at offset.
	 */
	public Cursor getNewFollowers(String id, int offset) {
		String query = "SELECT * FROM "
				+ "us WHERE "
				+ "nf=1 AND "
				+ "u=? "
				+ "ORDER BY CAST("
				+ "t AS UNSIGNED) DESC "
				+ "LIMIT ?,100";
		return this.db.rawQuery(query, new String[] {id, "" + offset});
	}

	/**
	 * Same f=1, fb=0 filter as refreshEngagement's fyb count.
	 */
	public Cursor getFYB(String id, int offset) {
		String query = "SELECT * FROM "
				+ "us WHERE "
				+ "f=1 AND "
				+ "fb=0 AND "
				+ "u=? "
				+ "ORDER BY CAST("
				+ "t AS UNSIGNED) DESC "
				+ "LIMIT ?,100";
		return this.db.rawQuery(query, new String[] {id, "" + offset});
	}

	/**
	 * Same filter as the nfb count: f 0 or 2 with fb=1.
	 */
	public Cursor getNFB(String id, int offset) {
		String query = "SELECT * FROM "
				+ "us WHERE ("
				+ "f=0 OR "
				+ "f=2) AND "
				+ "fb=1 AND "
				+ "u=? "
				+ "ORDER BY CAST("
				+ "t AS UNSIGNED) DESC "
				+ "LIMIT ?,100";
		return this.db.rawQuery(query, new String[] {id, "" + offset});
	}

	/**
	 * If several accounts have l=1, the one with the largest t wins.
	 */
	public Cursor getLoggedUser() {
		String q = "SELECT * FROM u WHERE "
				+ "l=1 ORDER BY CAST("
				+ "t AS UNSIGNED) DESC LIMIT 1";
		return this.db.rawQuery(q, null);
	}

	/**
	 * Rows with any likes, most likes first and ties by name.
	 */
	public Cursor getTopLikers(String id, int offset) {
		String query = "SELECT * FROM "
				+ "us WHERE "
				+ "l > 0 AND "
				+ "u = ? "
				+ "ORDER BY l"
				+ " DESC, n"
				+ " ASC LIMIT ?,100";
		return this.db.rawQuery(query, new String[] {id, "" + offset});
	}

	/**
	 * Same filter and ordering as getRank, so row positions here match the ranks it computes.
	 */
	public Cursor getRanks(String id, int offset) {
		String ranksQuery = "SELECT u,s,p,n,f "
				+ "FROM us "
				+ "WHERE u = ? AND "
				+ "f=1 AND "
				+ "st != 0 "
				+ "ORDER BY s DESC, "
				+ "n ASC LIMIT ?,100";
		return this.db.rawQuery(ranksQuery, new String[] {id, "" + offset});
	}

	/**
	 * The like and comment counts are stored from strings, and the casts make the order numeric.
	 * Pages hold 33 rows.
	 */
	public Cursor getTopPosts(String id, int offset) {
		String query = "SELECT * FROM "
				+ "up WHERE "
				+ "u=? ORDER BY CAST("
				+ "l AS UNSIGNED) DESC, CAST("
				+ "c AS UNSIGNED) DESC LIMIT ?,33";
		return this.db.rawQuery(query, new String[] {id, "" + offset});
	}

	/**
	 * Like getTopLiked2, but only for followed friends (f=1).
	 */
	public Cursor getTopLiked(String id, int offset) {
		String query = "SELECT * FROM "
				+ "us WHERE "
				+ "ld > 0 AND "
				+ "f=1 AND "
				+ "u = ? "
				+ "ORDER BY ld"
				+ " DESC, n"
				+ " ASC LIMIT ?,100";
		return this.db.rawQuery(query, new String[] {id, "" + offset});
	}

	/**
	 * Like getTopLiked, but only for rows with f=0.
	 */
	public Cursor getTopLiked2(String id, int offset) {
		String query = "SELECT * FROM "
				+ "us WHERE "
				+ "ld > 0 AND "
				+ "f=0 AND "
				+ "u = ? "
				+ "ORDER BY ld"
				+ " DESC, n"
				+ " ASC LIMIT ?,100";
		return this.db.rawQuery(query, new String[] {id, "" + offset});
	}

	/**
	 * Rows with any comments, most comments first and ties by name.
	 */
	public Cursor getTopCommenters(String id, int offset) {
		String query = "SELECT * FROM "
				+ "us WHERE "
				+ "c > 0 AND "
				+ "u = ? "
				+ "ORDER BY c"
				+ " DESC, n"
				+ " ASC LIMIT ?,100";
		return this.db.rawQuery(query, new String[] {id, "" + offset});
	}

	/**
	 * Same filter as refreshEngagement's admirer count, so this list matches that figure.
	 */
	public Cursor getSecretAdmirers(String id, int offset) {
		String query = "SELECT * FROM "
				+ "us WHERE ("
				+ "l>0 OR "
				+ "c>0) AND "
				+ "fb=0 AND "
				+ "fbt=0 AND "
				+ "u=? "
				+ "ORDER BY "
				+ "l DESC, "
				+ "c DESC, "
				+ "n ASC "
				+ "LIMIT ?,100";
		return this.db.rawQuery(query, new String[] {id, "" + offset});
	}

	/**
	 * Same filter as the ghost count: followers with no likes and no comments.
	 */
	public Cursor getGhosts(String id, int offset) {
		String query = "SELECT * FROM "
				+ "us WHERE "
				+ "l=0 AND "
				+ "c=0 AND "
				+ "fb=1 AND "
				+ "u=? "
				+ "ORDER BY "
				+ "n ASC "
				+ "LIMIT ?,100";
		return this.db.rawQuery(query, new String[] {id, "" + offset});
	}

	/**
	 * pagesLoaded is used directly as the row offset, so the caller passes the number of rows
	 * already shown; each call returns up to 25.
	 */
	public Cursor getNotifs(String id, int pagesLoaded) {
		String query = "SELECT * FROM "
				+ "un "
				+ "WHERE u = ? "
				+ "ORDER BY "
				+ "t DESC LIMIT ?,25";
		String offset = "" + pagesLoaded;
		return this.db.rawQuery(query, new String[] {id, offset});
	}

	/**
	 * Oldest first, so a conversation reads top to bottom.
	 */
	public Cursor getMessages(String id) {
		String query = "SELECT * FROM "
				+ "um "
				+ "WHERE u = ? "
				+ "ORDER BY "
				+ "t ASC";
		return this.db.rawQuery(query, new String[] {id});
	}

}
