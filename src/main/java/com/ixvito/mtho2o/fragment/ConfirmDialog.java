/*
 * Builds confirm dialogs from one layout. Each public factory forwards to create and fixes two
 * choices: whether the no button shows, and whether the message is left-aligned. A null button
 * text keeps the layout's own label. A missing no listener gets one that dismisses the dialog. The
 * dialog comes back unshown, so the caller must call show.
 */
package com.ixvito.mtho2o.fragment;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixvito.mtho2o.R;

/**
 * Dialogs with a title, a message, a yes button (tvYes) and a no button (btnNo). The listeners
 * dismiss the dialog themselves; a no button without a listener just closes it.
 */
public class ConfirmDialog {

	/** yes and no ("确定" / "取消"). */
	public static Dialog createConfirmDialog(Context context, String title, String message,
			View.OnClickListener yesListener) {
		// Both labels come from the layout, and no just closes the dialog.
		return create(context, title, message, null, null, yesListener, null, true, false);
	}

	public static Dialog createConfirmDialog(Context context, String title, String message,
			View.OnClickListener yesListener, View.OnClickListener noListener) {
		return create(context, title, message, null, null, yesListener, noListener, true, false);
	}

	/** One button only. */
	public static Dialog createConfirmDialog(Context context, String title, String message, String yesText,
			View.OnClickListener yesListener) {
		// hasNo false hides the no button, so yes is the only way to act.
		return create(context, title, message, yesText, null, yesListener, null, false, false);
	}

	public static Dialog createConfirmDialog(Context context, String title, String message, String yesText,
			String noText, View.OnClickListener yesListener) {
		// Custom labels on both buttons, with no falling back to a plain dismiss.
		return create(context, title, message, yesText, noText, yesListener, null, true, false);
	}

	public static Dialog createConfirmDialog(Context context, String title, String message, String yesText,
			String noText, View.OnClickListener yesListener, View.OnClickListener noListener) {
		return create(context, title, message, yesText, noText, yesListener, noListener, true, false);
	}

	/** Two buttons, for a longer message (a list of changes) read from its left edge. */
	public static Dialog createSecondConfirmDialog(Context context, String title, String message, String yesText,
			String noText, View.OnClickListener yesListener) {
		// The final flag left-aligns the message; the buttons behave as in createConfirmDialog.
		return create(context, title, message, yesText, noText, yesListener, null, true, true);
	}

	public static Dialog createSecondConfirmDialog(Context context, String title, String message, String yesText,
			String noText, View.OnClickListener yesListener, View.OnClickListener noListener) {
		return create(context, title, message, yesText, noText, yesListener, noListener, true, true);
	}

	private static Dialog create(Context context, String title, String message, String yesText, String noText,
			View.OnClickListener yesListener, View.OnClickListener noListener, boolean hasNo, boolean leftMessage) {
		final Dialog dialog = new Dialog(context);
		// Android requires window features to be requested before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.widget_confirm_dialog);
		((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText(title);
		TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_dialog_message);
		tvMessage.setText(message);
		if (leftMessage) {
			// setGravity replaces whatever gravity the layout gave the message, not only its
			// horizontal part.
			tvMessage.setGravity(Gravity.LEFT);
		}
		TextView tvYes = (TextView) dialog.findViewById(R.id.tvYes);
		if (yesText != null) {
			tvYes.setText(yesText);
		}
		// Yes never dismisses on its own; the given listener must do it, and a null one leaves yes
		// doing nothing.
		tvYes.setOnClickListener(yesListener);
		TextView btnNo = (TextView) dialog.findViewById(R.id.btnNo);
		// The hidden no button still gets its text and listener below.
		if (!hasNo) {
			btnNo.setVisibility(View.GONE);
		}
		if (noText != null) {
			btnNo.setText(noText);
		}
		if (noListener != null) {
			// A custom no listener replaces the default dismiss, so it must close the dialog
			// itself.
			btnNo.setOnClickListener(noListener);
		} else {
			btnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// dialog is final so this anonymous listener can capture it.
					dialog.dismiss();
				}
			});
		}
		return dialog;
	}
}
