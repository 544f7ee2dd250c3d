package com.eagletsoft.mobi.common.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment that shows the layout given with setViewResource. The layout id is kept in the
 * arguments, so a fragment the system recreates shows it again.
 */
public class GeneralFragment extends Fragment {

	private static final String VIEW_RESOURCE = "viewResource";

	public void setViewResource(int viewResource) {
		Bundle args = new Bundle();
		args.putInt(VIEW_RESOURCE, viewResource);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getArguments().getInt(VIEW_RESOURCE), container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	/**
	 * Runs once the view exists.
	 */
	protected void initViews() {
	}
}
