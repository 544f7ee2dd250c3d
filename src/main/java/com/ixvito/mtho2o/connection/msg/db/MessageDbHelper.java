/*
 * Keeps chat records in one SQLite table and stores each message body as a kind tag plus JSON from
 * MessageConverter, which rebuilds it from the same pair on read. Friend threads are rows with
 * inner_id 0, selected by friend id. Inner threads are selected by inner_id alone. Both finders
 * share one private query that pages by row id: passing the smallest _id of one page as beforeId
 * returns the next older page. insert assigns the row id that update then uses as its only key.
 */
package com.ixvito.mtho2o.connection.msg.db;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvito.mtho2o.connection.chat.MessageConverter;

/**
 * The messages of every conversation on this device; pages are read newest first.
 */
public class MessageDbHelper extends SQLiteOpenHelper {

	/**
	 * Raising this version runs onUpgrade, which drops every stored message.
	 */
	private static final int DB_VERSION = 1;
	private static final String TABLE = "message";

	private MessageConverter converter = new MessageConverter();

	public MessageDbHelper(Context context) {
		super(context, "message.db", null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, friend_id TEXT, "
				+ "inner_id INTEGER, io TEXT, status TEXT, kind TEXT, content TEXT, ref TEXT, time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * Up to limit messages with the friend older than the record beforeId (any, when beforeId is
	 * negative), newest first.
	 */
	public List<MessageRec> find(String userId, String friendId, long beforeId, int limit) {
		// inner_id = 0 keeps inner-thread rows out of friend conversations.
		return find("user_id = ? AND inner_id = 0 AND friend_id = ?", new String[] { userId, friendId }, beforeId, limit);
	}

	/**
	 * As find, for the inner thread (1 feedback, 3 push inbox).
	 */
	public List<MessageRec> findInner(String userId, int innerId, long beforeId, int limit) {
		// No friend filter here, so an inner thread gathers its rows whatever their friend id.
		return find("user_id = ? AND inner_id = ?", new String[] { userId, String.valueOf(innerId) }, beforeId, limit);
	}

	/**
	 * The record gets its new row id.
	 */
	public void insert(MessageRec rec) {
		ContentValues values = new ContentValues();
		values.put("user_id", rec.getUserId());
		values.put("friend_id", rec.getFriendId());
		values.put("inner_id", rec.getInnerId());
		values.put("io", rec.getIo());
		values.put("time", rec.getTime());
		putChanging(values, rec);
		// SQLiteDatabase.insert returns -1 on failure, and that value becomes the record's id.
		rec.setId(getWritableDatabase().insert(TABLE, null, values));
	}

	/**
	 * Keeps the status, the local file and the message (an upload's URL) of the record.
	 */
	public void update(MessageRec rec) {
		ContentValues values = new ContentValues();
		putChanging(values, rec);
		// Rows match by _id only; user, friend, thread, direction and time are never rewritten.
		getWritableDatabase().update(TABLE, values, "_id = ?", new String[] { String.valueOf(rec.getId()) });
	}

	/**
	 * Writes the columns shared by insert and update: status, local file, and the message as kind
	 * and JSON.
	 */
	private void putChanging(ContentValues values, MessageRec rec) {
		values.put("status", rec.getStatus());
		values.put("ref", rec.getRef());
		values.put("kind", converter.getKind(rec.getRaw()));
		values.put("content", converter.toJson(rec.getRaw()));
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private List<MessageRec> find(String selection, String[] args, long beforeId, int limit) {
		// Appends a placeholder and its argument together; {user, friend} with beforeId 42 becomes
		// {user, friend, "42"} with "_id < ?".
		if (beforeId >= 0) {
			selection += " AND _id < ?";
			String[] more = new String[args.length + 1];
			System.arraycopy(args, 0, more, 0, args.length);
			more[args.length] = String.valueOf(beforeId);
			args = more;
		}
		List<MessageRec> list = new ArrayList<MessageRec>();
		// Sorting by _id descending with limit as the SQL LIMIT returns the newest matching rows
		// first.
		Cursor c = getReadableDatabase().query(TABLE, null, selection, args, null, null, "_id DESC", String.valueOf(limit));
		try {
			while (c.moveToNext()) {
				MessageRec rec = new MessageRec();
				rec.setId(c.getLong(c.getColumnIndex("_id")));
				rec.setUserId(c.getString(c.getColumnIndex("user_id")));
				rec.setFriendId(c.getString(c.getColumnIndex("friend_id")));
				rec.setInnerId(c.getInt(c.getColumnIndex("inner_id")));
				rec.setIo(c.getString(c.getColumnIndex("io")));
				rec.setStatus(c.getString(c.getColumnIndex("status")));
				rec.setRef(c.getString(c.getColumnIndex("ref")));
				rec.setTime(c.getLong(c.getColumnIndex("time")));
				// The stored kind tells the converter which message type to rebuild from the JSON.
				rec.setRaw(converter.fromJson(c.getString(c.getColumnIndex("kind")), c.getString(c.getColumnIndex("content"))));
				list.add(rec);
			}
		} finally {
			// Closing in finally releases the cursor even when reading a row throws.
			c.close();
		}
		return list;
	}
}
