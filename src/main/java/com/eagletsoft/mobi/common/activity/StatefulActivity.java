package com.eagletsoft.mobi.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * A screen built in steps once the subclass's onCreate, with its setContentView, has run:
 * initActivityViews binds the views, then prepareActivityData loads the data on a fresh start,
 * or updateActivityViews shows the data the subclass restored when the screen is recreated.
 */
public class StatefulActivity extends FragmentActivity {

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		initActivityViews();
		if (savedInstanceState == null) {
			prepareActivityData();
		} else {
			updateActivityViews();
		}
	}

	protected void initActivityViews() {
	}

	protected void prepareActivityData() {
	}

	protected void updateActivityViews() {
	}
}
