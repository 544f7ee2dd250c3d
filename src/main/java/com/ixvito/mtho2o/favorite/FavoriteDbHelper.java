package com.ixvito.mtho2o.favorite;

import android.content.Context;

/**
 * The listings and new homes each user saved, as the device knows them (insert after the server
 * took a favourite, remove after it dropped one).
 */
public class FavoriteDbHelper extends PropertyRecDbHelper {

	public FavoriteDbHelper(Context context) {
		super(context, "favorite.db", "favorite");
	}

	/**
	 * @param saleType "S", "R", or "N" for a new home
	 */
	public boolean isFavorite(String userId, String propId, String saleType) {
		return !find("user_id = ? AND prop_id = ? AND sale_type = ?", new String[] { userId, propId, saleType }).isEmpty();
	}
}
