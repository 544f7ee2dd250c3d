/*
 * Holds the history list in memory. init loads it from the JSON string under "history", and save
 * rewrites the whole list after each add or clean. init must run first, because it sets the prefs
 * that add and clean write through. Adding first drops label rows, then removes every stored entry
 * that isSame treats as equal, then puts the new item at the front.
 */
package com.ixvito.mtho2o.local;

import java.util.ArrayList;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvito.mtho2o.model.estate.EstateItem;

/**
 * The estates picked in estate searches, newest first and each once, kept across starts in
 * SharedPreferences. Label rows of the search lists are no estates and are not kept.
 */
public class EstateSearchHistoryLocal {

	private static final String PREFS = "estate_search_history";

	private static EstateSearchHistoryLocal instance = new EstateSearchHistoryLocal();

	private SharedPreferences prefs;
	private Gson gson = new Gson();
	/**
	 * Empty until init loads what the last run kept.
	 */
	private ArrayList<EstateItem> history = new ArrayList<EstateItem>();

	public static EstateSearchHistoryLocal getInstance() {
		return instance;
	}

	private EstateSearchHistoryLocal() {
	}

	public void init(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String json = prefs.getString("history", null);
		history = json == null ? new ArrayList<EstateItem>()
				: gson.<ArrayList<EstateItem>>fromJson(json, new TypeToken<ArrayList<EstateItem>>() {}.getType());
	}

	public void addEstateHsitory(EstateItem item) {
		if ("SEARCH_LABEL".equals(item.getItemType()) || "LIST_LABEL".equals(item.getItemType())
				|| "CLEAR_HISTORY_LABEL".equals(item.getItemType())) {
			return;
		}
		// Walks backward so that a removal does not shift entries not yet checked.
		for (int i = history.size() - 1; i >= 0; i--) {
			if (isSame(history.get(i), item)) {
				history.remove(i);
			}
		}
		// Index 0 is the newest entry.
		history.add(0, item);
		save();
	}

	/**
	 * @return a copy of the history, newest first
	 */
	public ArrayList<EstateItem> getEstateHistory() {
		return new ArrayList<EstateItem>(history);
	}

	public void cleanHistory() {
		history.clear();
		save();
	}

	private boolean isSame(EstateItem a, EstateItem b) {
		// If either side has an id, only the ids decide: an item with an id and one without never
		// match, even with the same name. Names count only when both ids are empty.
		if (!TextUtils.isEmpty(a.getESTATE_ID()) || !TextUtils.isEmpty(b.getESTATE_ID())) {
			return TextUtils.equals(a.getESTATE_ID(), b.getESTATE_ID());
		}
		return TextUtils.equals(a.getESTATE_NAME(), b.getESTATE_NAME());
	}

	private void save() {
		// commit writes the whole list synchronously.
		prefs.edit().putString("history", gson.toJson(history)).commit();
	}
}
