package com.eagletsoft.mobi.common.fragment;

import java.io.Serializable;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A fragment built in steps once its view exists: onRestoreInstanceState with the saved state
 * when it is recreated, initViews, then prepareData on a fresh start or updateViews on a
 * recreation. whenVisible runs each time the fragment is shown again (as a page becoming the
 * visible one, or after hide and show).
 */
public class StatefulFragment extends Fragment {

	/** Set once prepareData has run. */
	protected boolean isPreparedData = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			onRestoreInstanceState(savedInstanceState);
		}
		initViews();
		if (savedInstanceState == null) {
			prepareData();
		} else {
			updateViews();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && isResumed()) {
			whenVisible();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			whenVisible();
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	protected void initViews() {
	}

	protected void prepareData() {
		isPreparedData = true;
	}

	protected void updateViews() {
	}

	protected void whenVisible() {
	}

	protected void saveState(Bundle outState, String key, Object value) {
		outState.putSerializable(key, (Serializable) value);
	}

	@SuppressWarnings("unchecked")
	protected <T> T restoreState(Bundle savedInstanceState, String key) {
		return (T) savedInstanceState.get(key);
	}
}
