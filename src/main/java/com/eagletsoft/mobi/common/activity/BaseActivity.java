package com.eagletsoft.mobi.common.activity;

import android.os.Bundle;
import android.view.MenuItem;

/**
 * A StatefulActivity that knows the city it was opened for (the "cityId" extra), is kept by the
 * ActivityManager while open, and sends the back key and Up to onBack.
 */
public class BaseActivity extends StatefulActivity {

	protected String cityId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cityId = getIntent().getStringExtra("cityId");
		ActivityManager.getInstance().addActivity(this);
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
	 * Leaves the screen. Subclasses override it to ask first or to do something else.
	 */
	protected boolean onBack() {
		finish();
		return true;
	}

	/**
	 * Closes every open screen of the app.
	 */
	protected boolean exitApp() {
		ActivityManager.getInstance().finishAll();
		return true;
	}
}
