/*
 * Keeps Connection records in one SQLite table, each row tagged with its owning user_id so several
 * users' conversations live side by side. Every lookup runs through find, which maps rows back to
 * Connection objects sorted newest update first, and the single-row lookups take the first of that
 * list or null. insert hands the new row id back to the object, and update rewrites every column
 * of the row with that id, so callers change a loaded Connection and save it whole.
 */
package com.ixvito.mtho2o.connection.db;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The conversations each user has on this device.
 */
public class ConnectionDbHelper extends SQLiteOpenHelper {

	/**
	 * Changing this drops the table in onUpgrade, losing every stored conversation.
	 */
	private static final int DB_VERSION = 1;
	private static final String TABLE = "connection";

	public ConnectionDbHelper(Context context) {
		super(context, "connection.db", null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, friend_id TEXT, "
				+ "friend_name TEXT, friend_pic TEXT, inner_id INTEGER, message TEXT, update_time INTEGER, unreads INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * @return the user's conversations, newest first
	 */
	public List<Connection> findAll(String userId) {
		return find("user_id = ?", new String[] { userId });
	}

	public Connection findByFriend(String userId, String friendId) {
		// inner_id = 0 keeps the app's own threads out even if one carries the same friend_id.
		List<Connection> list = find("user_id = ? AND inner_id = 0 AND friend_id = ?", new String[] { userId, friendId });
		return list.isEmpty() ? null : list.get(0);
	}

	public Connection findByInnerId(String userId, int innerId) {
		// When several rows match, the most recently updated one is returned.
		List<Connection> list = find("user_id = ? AND inner_id = ?", new String[] { userId, String.valueOf(innerId) });
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The connection gets its new row id.
	 */
	public long insert(Connection conn) {
		// The id returned by SQLiteDatabase.insert, -1 on failure, is written onto the connection
		// before being returned.
		conn.setId(getWritableDatabase().insert(TABLE, null, toValues(conn)));
		return conn.getId();
	}

	public void update(Connection conn) {
		// Matches on _id only; an autoincrement table never uses _id 0, so a connection that was
		// never inserted updates no row.
		getWritableDatabase().update(TABLE, toValues(conn), "_id = ?", new String[] { String.valueOf(conn.getId()) });
	}

	private ContentValues toValues(Connection conn) {
		ContentValues values = new ContentValues();
		values.put("user_id", conn.getUserId());
		values.put("friend_id", conn.getFriendId());
		values.put("friend_name", conn.getFriendName());
		values.put("friend_pic", conn.getFriendPic());
		values.put("inner_id", conn.getInnerId());
		values.put("message", conn.getMessage());
		values.put("update_time", conn.getUpdateTime());
		values.put("unreads", conn.getUnreads());
		return values;
	}

	private List<Connection> find(String selection, String[] selectionArgs) {
		List<Connection> list = new ArrayList<Connection>();
		// Same order as Connection.compareTo, so lists from here need no further sorting.
		Cursor c = getReadableDatabase().query(TABLE, null, selection, selectionArgs, null, null, "update_time DESC, _id DESC");
		try {
			while (c.moveToNext()) {
				Connection conn = new Connection();
				conn.setId(c.getLong(c.getColumnIndex("_id")));
				conn.setUserId(c.getString(c.getColumnIndex("user_id")));
				conn.setFriendId(c.getString(c.getColumnIndex("friend_id")));
				conn.setFriendName(c.getString(c.getColumnIndex("friend_name")));
				conn.setFriendPic(c.getString(c.getColumnIndex("friend_pic")));
				conn.setInnerId(c.getInt(c.getColumnIndex("inner_id")));
				conn.setMessage(c.getString(c.getColumnIndex("message")));
				conn.setUpdateTime(c.getLong(c.getColumnIndex("update_time")));
				conn.setUnreads(c.getInt(c.getColumnIndex("unreads")));
				list.add(conn);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
