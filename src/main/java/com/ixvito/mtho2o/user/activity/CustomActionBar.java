package com.ixvito.mtho2o.user.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;

import com.eagletsoft.mobi.common.activity.BaseActionBarActivity;

/**
 * A screen whose action bar shows the subclass's own view in place of the title. The view is
 * asked for once the subclass's onCreate has run (so it may depend on the extras read there)
 * and before initActivityViews.
 */
public abstract class CustomActionBar extends BaseActionBarActivity {

	public abstract View getCustomActionBarView();

	/** Whether the action bar shows Up. */
	public abstract boolean showHomeUp();

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(showHomeUp());
		actionBar.setCustomView(getCustomActionBarView(), new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		super.onPostCreate(savedInstanceState);
	}
}
