/*
 * Stores CallHistory records in one SQLite table, one row per call. Inserting stamps the time and
 * the new id back onto the object, listing returns one user's rows newest first, and deletes work
 * either by row id or by user. Rows are never merged, so calling the same receiver twice leaves
 * two rows.
 */
package com.ixvito.mtho2o.call;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The calls each user started, newest first. Every call is a row of its own.
 */
public class CallHistoryDbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "call_history.db";
	/**
	 * Raising this runs onUpgrade, which drops the table and every stored call with it.
	 */
	private static final int DB_VERSION = 1;
	private static final String TABLE = "call_history";

	public CallHistoryDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, receiver_id TEXT, "
				+ "district_name TEXT, phone_num TEXT, pic TEXT, created_time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * Records a call made now; the history gets its new row id and time.
	 */
	public void insert(CallHistory history) {
		// The time is stamped before the values are built, so the stored created_time and the
		// object's field hold the same instant.
		history.setCreatedTime(new Date());
		ContentValues values = new ContentValues();
		values.put("user_id", history.getUserId());
		values.put("receiver_id", history.getReceiverId());
		values.put("district_name", history.getDistrictName());
		values.put("phone_num", history.getPhoneNum());
		values.put("pic", history.getPic());
		values.put("created_time", history.getCreatedTime().getTime());
		// SQLiteDatabase.insert returns the new _id, or -1 when the insert fails, and that value
		// becomes the history's id.
		history.setId(getWritableDatabase().insert(TABLE, null, values));
	}

	public List<CallHistory> listHistorys(String userId) {
		ArrayList<CallHistory> list = new ArrayList<CallHistory>();
		// Ordering by the autoincrement _id rather than created_time gives insertion order, newest
		// first; the null projection selects every column, which the getColumnIndex lookups below
		// rely on.
		Cursor c = getReadableDatabase().query(TABLE, null, "user_id = ?", new String[] { userId }, null, null, "_id DESC");
		try {
			while (c.moveToNext()) {
				CallHistory history = new CallHistory();
				history.setId(c.getLong(c.getColumnIndex("_id")));
				history.setUserId(c.getString(c.getColumnIndex("user_id")));
				history.setReceiverId(c.getString(c.getColumnIndex("receiver_id")));
				history.setDistrictName(c.getString(c.getColumnIndex("district_name")));
				history.setPhoneNum(c.getString(c.getColumnIndex("phone_num")));
				history.setPic(c.getString(c.getColumnIndex("pic")));
				history.setCreatedTime(new Date(c.getLong(c.getColumnIndex("created_time"))));
				list.add(history);
			}
		} finally {
			// Closed in finally so a failing read still releases the cursor.
			c.close();
		}
		return list;
	}

	public void remove(long id) {
		getWritableDatabase().delete(TABLE, "_id = ?", new String[] { String.valueOf(id) });
	}

	public void clear(String userId) {
		getWritableDatabase().delete(TABLE, "user_id = ?", new String[] { userId });
	}
}
