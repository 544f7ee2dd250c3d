/*
 * Builds the ProgressDialog on the first show and reuses it afterwards. dismiss and fail both just
 * hide it, so a failed run shows nothing more. The constructors resolve the message to a string up
 * front, defaulting to common_loading.
 */
package com.eagletsoft.mobi.common.service.progress;

import android.app.ProgressDialog;
import android.content.Context;

import com.eagletsoft.mobi.common.R;

/**
 * A progress dialog with a message.
 */
public class DefaultProgressIndicator implements IProgressIndicator {
	private Context context;
	private String message;
	private ProgressDialog dialog;
	private boolean inProgress;

	public DefaultProgressIndicator(Context context) {
		this(context, context.getString(R.string.common_loading));
	}

	public DefaultProgressIndicator(Context context, int messageId) {
		this(context, context.getString(messageId));
	}

	public DefaultProgressIndicator(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	@Override
	public void show() {
		inProgress = true;
		if (dialog == null) {
			dialog = new ProgressDialog(context);
			dialog.setMessage(message);
			dialog.setCanceledOnTouchOutside(false);
		}
		dialog.show();
	}

	@Override
	public void dismiss() {
		inProgress = false;
		// The isShowing check lets dismiss run before any show, or twice, without touching a
		// missing or hidden dialog.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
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
