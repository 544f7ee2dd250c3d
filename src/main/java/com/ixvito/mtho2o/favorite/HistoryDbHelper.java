package com.ixvito.mtho2o.favorite;

import android.content.Context;

/**
 * The listings and new homes each user looked at, newest first (insert when a detail screen
 * shows one).
 */
public class HistoryDbHelper extends PropertyRecDbHelper {

	public HistoryDbHelper(Context context) {
		super(context, "browse_history.db", "history");
	}

	/**
	 * Forgets every record.
	 */
	public void clearAll() {
		removeAll();
	}
}
