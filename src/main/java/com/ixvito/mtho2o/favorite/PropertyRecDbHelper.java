/*
 * Shared base for per-user property lists; each subclass supplies its own database file and table
 * name for one common schema. insert first deletes any row with the same user, property id and
 * sale type, so a property added through insert appears once per user and its latest insert has
 * the highest _id. Reads order by _id descending, which gives newest first. find is
 * package-visible so subclasses can query other columns.
 */
package com.ixvito.mtho2o.favorite;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A table of PropertyRec per user, newest first, each property (id and sale type) once per user.
 */
abstract class PropertyRecDbHelper extends SQLiteOpenHelper {

	/**
	 * Raising this version runs onUpgrade, which drops all saved rows.
	 */
	private static final int DB_VERSION = 1;
	/**
	 * Sale type is part of the key, so the same property id under "S" and "R" makes two rows.
	 */
	private static final String KEY = "user_id = ? AND prop_id = ? AND sale_type = ?";

	private final String table;

	PropertyRecDbHelper(Context context, String dbName, String table) {
		super(context, dbName, null, DB_VERSION);
		this.table = table;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, prop_id TEXT, "
				+ "property_type TEXT, sale_type TEXT, city_id TEXT, dic_name TEXT, pic TEXT, price TEXT, "
				+ "built_area TEXT, room_count TEXT, district_name TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + table);
		onCreate(db);
	}

	/**
	 * Keeps the record as the user's newest, in place of an older one of the same property; the
	 * record gets its new row id.
	 */
	public void insert(PropertyRec rec) {
		SQLiteDatabase db = getWritableDatabase();
		// Deleting first moves a re-added property to the top: with rows 3 (A) and 5 (B),
		// inserting A again deletes 3 and adds 6, so A now sorts before B.
		db.delete(table, KEY, new String[] { rec.getUserId(), rec.getPropId(), rec.getSaleType() });
		ContentValues values = new ContentValues();
		values.put("user_id", rec.getUserId());
		values.put("prop_id", rec.getPropId());
		values.put("property_type", rec.getPropertyType());
		values.put("sale_type", rec.getSaleType());
		values.put("city_id", rec.getCityId());
		values.put("dic_name", rec.getDicName());
		values.put("pic", rec.getPic());
		values.put("price", rec.getPrice());
		values.put("built_area", rec.getBuiltArea());
		values.put("room_count", rec.getRoomCount());
		values.put("district_name", rec.getDistrictName());
		// The record takes the new row id, or -1 if the insert failed.
		rec.setId(db.insert(table, null, values));
	}

	/**
	 * @return the user's records, newest first
	 */
	public List<PropertyRec> findAll(String userId) {
		return find("user_id = ?", new String[] { userId });
	}

	List<PropertyRec> find(String selection, String[] selectionArgs) {
		List<PropertyRec> list = new ArrayList<PropertyRec>();
		// No limit is applied, so every matching row is read.
		Cursor c = getReadableDatabase().query(table, null, selection, selectionArgs, null, null, "_id DESC");
		try {
			while (c.moveToNext()) {
				PropertyRec rec = new PropertyRec();
				rec.setId(c.getLong(c.getColumnIndex("_id")));
				rec.setUserId(c.getString(c.getColumnIndex("user_id")));
				rec.setPropId(c.getString(c.getColumnIndex("prop_id")));
				rec.setPropertyType(c.getString(c.getColumnIndex("property_type")));
				rec.setSaleType(c.getString(c.getColumnIndex("sale_type")));
				rec.setCityId(c.getString(c.getColumnIndex("city_id")));
				rec.setDicName(c.getString(c.getColumnIndex("dic_name")));
				rec.setPic(c.getString(c.getColumnIndex("pic")));
				rec.setPrice(c.getString(c.getColumnIndex("price")));
				rec.setBuiltArea(c.getString(c.getColumnIndex("built_area")));
				rec.setRoomCount(c.getString(c.getColumnIndex("room_count")));
				rec.setDistrictName(c.getString(c.getColumnIndex("district_name")));
				list.add(rec);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * @param saleType "S", "R", or "N" for a new home
	 */
	public void remove(String userId, String propId, String saleType) {
		// A key matching no row deletes nothing.
		getWritableDatabase().delete(table, KEY, new String[] { userId, propId, saleType });
	}

	void removeAll() {
		// A null where clause deletes every row, for every user.
		getWritableDatabase().delete(table, null, null);
	}
}
