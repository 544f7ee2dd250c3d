/*
 * Inflates common_page_loading lazily, once, on the first show or fail, and reuses it after that.
 * Its container is the activity's content view, or the fragment's own view when that view is a
 * suitable layout. show puts up the spinner and hides the retry view. fail swaps them when a
 * refresh listener is set and only dismisses otherwise. dismiss hides the overlay but never
 * removes it. For a fragment, getActivity() is read at that first show, so the fragment must be
 * attached by then.
 */
package com.eagletsoft.mobi.common.service.progress;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eagletsoft.mobi.common.R;

/**
 * A loading view laid over the page (the activity's content, or a fragment's view) while it
 * loads. After a failed load it offers a retry tap when a refresh listener is set.
 */
public class DefaultPageLoadingProgressIndicator implements IProgressIndicator {
	/**
	 * Exactly one of activity and fragment is set, depending on the constructor used.
	 */
	private Activity activity;
	private Fragment fragment;
	private String message;
	private View.OnClickListener refreshListener;
	private View view;
	private boolean inProgress;
	/**
	 * Gates the overlay's click: taps reach the refresh listener only after fail().
	 */
	private boolean failed;

	public DefaultPageLoadingProgressIndicator(Activity activity) {
		this(activity, null);
	}

	public DefaultPageLoadingProgressIndicator(Activity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	/**
	 * The message stays null here, so the layout's own text is shown.
	 */
	public DefaultPageLoadingProgressIndicator(Fragment fragment) {
		this.fragment = fragment;
	}

	public void setOnRefreshListner(View.OnClickListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	@Override
	public void show() {
		inProgress = true;
		failed = false;
		View v = getView();
		v.findViewById(R.id.common_page_loading_progress).setVisibility(View.VISIBLE);
		v.findViewById(R.id.common_page_loading_retry).setVisibility(View.GONE);
		v.setVisibility(View.VISIBLE);
	}

	@Override
	public void dismiss() {
		inProgress = false;
		// Before any show the overlay doesn't exist yet, so nothing is inflated just to hide it.
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void fail() {
		// Without a listener a retry view would do nothing, so a failure looks like a plain
		// dismiss.
		if (refreshListener == null) {
			dismiss();
			return;
		}
		inProgress = false;
		failed = true;
		View v = getView();
		v.findViewById(R.id.common_page_loading_progress).setVisibility(View.GONE);
		v.findViewById(R.id.common_page_loading_retry).setVisibility(View.VISIBLE);
		v.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean isInProgress() {
		return inProgress;
	}

	private View getView() {
		if (view != null) {
			return view;
		}
		Activity a = fragment != null ? fragment.getActivity() : activity;
		ViewGroup container = (ViewGroup) a.findViewById(android.R.id.content);
		// a ScrollView (a FrameLayout too) holds only its one child
		if (fragment != null && (fragment.getView() instanceof FrameLayout && !(fragment.getView() instanceof ScrollView)
				|| fragment.getView() instanceof RelativeLayout)) {
			// Reached for a FrameLayout other than a ScrollView, or for a RelativeLayout. Their
			// children can overlap, so the overlay covers only the fragment. Any other fragment
			// view, such as a LinearLayout, keeps the overlay on the whole activity content.
			container = (ViewGroup) fragment.getView();
		}
		// Passing the container with false builds layout params for it but returns the inflated
		// view; addView below attaches it once.
		view = LayoutInflater.from(a).inflate(R.layout.common_page_loading, container, false);
		if (message != null) {
			((TextView) view.findViewById(R.id.common_page_loading_message)).setText(message);
		}
		// Setting a listener makes the overlay clickable, so it takes taps while loading too.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (failed && refreshListener != null) {
					refreshListener.onClick(v);
				}
			}
		});
		container.addView(view);
		return view;
	}
}
