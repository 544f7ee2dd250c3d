/*
 * Only toggles the view's visibility. dismiss and fail both set it GONE, so the view takes no
 * layout space afterwards, and inProgress follows the last show or dismiss.
 */
package com.eagletsoft.mobi.common.service.progress;

import android.view.View;

/**
 * Shows the given view while in progress and hides it afterwards.
 */
public class ViewProgressIndicator implements IProgressIndicator {
	private View view;
	private boolean inProgress;

	public ViewProgressIndicator(View view) {
		this.view = view;
	}

	@Override
	public void show() {
		inProgress = true;
		view.setVisibility(View.VISIBLE);
	}

	@Override
	public void dismiss() {
		inProgress = false;
		view.setVisibility(View.GONE);
	}

	@Override
	public void fail() {
		dismiss();
	}

	@Override
	public boolean isInProgress() {
		return inProgress;
	}
}
