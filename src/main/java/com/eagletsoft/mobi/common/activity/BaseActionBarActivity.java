package com.eagletsoft.mobi.common.activity;

import java.io.Serializable;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The action-bar screen of the library, with the steps of StatefulActivity: initActivityViews,
 * then prepareActivityData on a fresh start or updateActivityViews on a recreation. They run
 * once, after the subclass's onCreate, or, when isMenuFirst says so, once the options menu has
 * been created. The screen knows the city it was opened for (the "cityId" extra) and sends the
 * back key and Up to onBack.
 */
public class BaseActionBarActivity extends AppCompatActivity {

	protected String cityId;

	/** Set once prepareActivityData has run. */
	protected boolean isPreparedData = false;

	private boolean isRecreated;
	private boolean isBuilt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isRecreated = savedInstanceState != null;
		cityId = getIntent().getStringExtra("cityId");
		ActivityManager.getInstance().addActivity(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (!isMenuFirst()) {
			build();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean show = super.onCreateOptionsMenu(menu);
		if (isMenuFirst() && !isBuilt) {
			build();
		}
		return show;
	}

	private void build() {
		isBuilt = true;
		initActivityViews();
		if (isRecreated) {
			updateActivityViews();
		} else {
			prepareActivityData();
		}
	}

	@Override
	protected void onDestroy() {
		ActivityManager.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			return onBack();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Whether the screen is built only after its options menu exists (for screens whose steps
	 * use the menu items).
	 */
	protected boolean isMenuFirst() {
		return false;
	}

	protected void initActivityViews() {
	}

	protected void prepareActivityData() {
		isPreparedData = true;
	}

	protected void updateActivityViews() {
	}

	/**
	 * Leaves the screen. Subclasses override it to ask first or to do something else.
	 */
	protected boolean onBack() {
		finish();
		return true;
	}

	protected void saveState(Bundle outState, String key, Object value) {
		outState.putSerializable(key, (Serializable) value);
	}

	/**
	 * The value kept under the key, also one put there with putString, putLong and the like.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T restoreState(Bundle savedInstanceState, String key) {
		return (T) savedInstanceState.get(key);
	}
}
