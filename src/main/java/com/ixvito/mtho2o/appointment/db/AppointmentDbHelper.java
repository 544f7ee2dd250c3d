package com.ixvito.mtho2o.appointment.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * When a user last hurried the agents of a viewing appointment (shook the phone), per user and
 * appointment. Every call opens the database again if close() was called before, as
 * WaitResponseHandler inserts after closing.
 */
public class AppointmentDbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "appointment.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "shake";

	public AppointmentDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, wit_id TEXT, last_shake INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * @return the time in milliseconds of the last shake, or -1 when there was none
	 */
	public long getLastSharkeTime(String userId, String witId) {
		Cursor c = getReadableDatabase().query(TABLE, new String[] { "last_shake" }, "user_id = ? AND wit_id = ?",
				new String[] { userId, witId }, null, null, "last_shake DESC", "1");
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	/**
	 * Records a first shake, now.
	 */
	public void insert(String userId, String witId) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("wit_id", witId);
		values.put("last_shake", System.currentTimeMillis());
		getWritableDatabase().insert(TABLE, null, values);
	}

	public void updateLastSharke(String userId, String witId) {
		ContentValues values = new ContentValues();
		values.put("last_shake", System.currentTimeMillis());
		getWritableDatabase().update(TABLE, values, "user_id = ? AND wit_id = ?", new String[] { userId, witId });
	}

	public void clear(String userId, String witId) {
		getWritableDatabase().delete(TABLE, "user_id = ? AND wit_id = ?", new String[] { userId, witId });
	}
}
