/*
 * Lets the user write or edit their own comment on an entrusted property, with the property
 * details arriving as the "data" intent extra. The views are set up from onCreateOptionsMenu, and
 * a text watcher keeps the comment at 160 characters or fewer while updating a
 * remaining-characters counter. The send menu item posts the text through
 * ServiceUsages.rateEntrustProp, and success shows a confirmation dialog that closes the screen.
 * Going back with text that differs from the saved comment opens a save-or-discard dialog instead
 * of leaving.
 */
package com.ixvito.mtho2o.user.activity.entrust;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.eagletsoft.mobi.common.activity.ActivityManager;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.fragment.ConfirmDialog;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.entrust.M4GetEntrustDetail;
import com.ixvito.mtho2o.user.activity.ThirdActionBarActivity;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import org.apache.commons.lang3.StringUtils;

public class AddCommentActivity extends ThirdActionBarActivity {

	/**
	 * Saved and restored with the instance state because initActivityViews, checkUpdate and submit
	 * all read it after the activity is recreated.
	 */
	private M4GetEntrustDetail data;
	private EditText etContent;
	private TextView tvCounter;
	private Menu menu;
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entrust_comment);
		data = (M4GetEntrustDetail) getIntent().getSerializableExtra("data");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState, "data", data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		data = (M4GetEntrustDetail) restoreState(savedInstanceState, "data");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Views are first looked up here, so etContent and tvCounter stay null until the options
		// menu is created.
		initActivityViews();
		this.getMenuInflater().inflate(R.menu.finish, menu);
		this.menu = menu;
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if (item.getItemId() == android.R.id.home) {
			onBack();
			handled = true;
		} else {
			// After submitting, the item is still passed to the superclass, whose return value
			// becomes the result.
			if (item.getItemId() == R.id.action_send) {
				submit();
			}
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void initActivityViews() {
		super.initActivityViews();

		updateTitle(getString(R.string.entrust_comment_house));
		etContent = (EditText) findViewById(R.id.et_content);
		tvCounter = (TextView) findViewById(R.id.tv_counter);

		tvCounter.setText(getString(com.ixvito.mtho2o.R.string.input_left, "160"));
		// A null or empty saved comment leaves the field empty; otherwise the field starts with
		// the saved text.
		if (data.getOwnComment() == null || data.getOwnComment().length() == 0) {
			etContent.setText(null);
		} else {
			etContent.setText(data.getOwnComment());
		}
		TextWatcher tw = new TextWatcher() {
			private CharSequence text;
			private int selectionStart;
			private int selectionEnd;
			// Upper limit on the comment length. The counter shows maxLength minus the current length,
			// so 30 characters shows 130.
			private int maxLength = 160;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				text = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = etContent.getSelectionStart();
				selectionEnd = etContent.getSelectionEnd();
				// When an insertion goes past 160 characters, this deletes the excess characters
				// before the caret, up to the selection end. The text is then reset, which calls
				// this watcher again with the shortened text, and the caret put where the cut began.
				if (text.length() > maxLength) {
					// Example: pasting 5 characters at the end of 160 gives length 165 with the
					// caret at 165, so tempSelection is 160. Deleting from 160 to 165 restores 160
					// characters, and the caret goes to 160.
					int tempSelection = selectionStart - (text.length() - maxLength);
					s.delete(tempSelection, selectionEnd);
					etContent.setText(s);
					etContent.setSelection(tempSelection);
				}
				int number = maxLength - s.length();
				tvCounter.setText(getString(com.ixvito.mtho2o.R.string.input_left, number + ""));
			}
		};
		etContent.addTextChangedListener(tw);
	}

	@Override
	protected void prepareActivityData() {
		super.prepareActivityData();
	}

	@Override
	protected void updateActivityViews() {
		super.updateActivityViews();
	}

	private void submit() {
		// Whitespace-only text counts as blank and only shows a toast, so no request is sent.
		if (StringUtils.isBlank(etContent.getText().toString())) {
			Toast.makeText(this, com.ixvito.mtho2o.R.string.submit_string_empty, Toast.LENGTH_SHORT).show();
		} else {
			new XServiceTaskManager(new DefaultProgressIndicator(this, R.string.loading_title))
					.addTask(new XServiceTask("addComment") {
				@Override
				protected RequestHandle doInBackground() {
					// An empty string is sent when the editor text is null.
					return ServiceUsages.rateEntrustProp("addComment", this, data.getCityId(), data.getSaleId(),
							data.getPropId(), "1",
							etContent.getText() == null ? "" : etContent.getText().toString());
				}

				@Override
				public void onFinished(String tag, ServiceResult result) {
					if (result.isError()) {
						StandardErrorHandler.handle(AddCommentActivity.this, result);
					} else {
						confirmFinish();
					}
				}
			}).start();
		}
	}

	@Override
	protected boolean onBack() {
		boolean handled;
		// super.onBack runs only when the text matches the saved comment. Otherwise the dialog's
		// buttons decide whether to save or finish.
		if (checkUpdate()) {
			alertUpdate();
			handled = false;
		} else {
			handled = super.onBack();
		}
		return handled;
	}

	private boolean checkUpdate() {
		String savedValue;
		String currentValue;

		// Null on either side is treated as an empty string, so a missing saved comment and an
		// empty field count as unchanged.
		if (data.getOwnComment() == null) {
			savedValue = "";
		} else {
			savedValue = data.getOwnComment();
		}
		if (etContent.getText() == null) {
			currentValue = "";
		} else {
			currentValue = etContent.getText().toString();
		}
		return !savedValue.equals(currentValue);
	}

	public void alertUpdate() {
		dialog = ConfirmDialog.createConfirmDialog(this, getString(com.ixvito.mtho2o.R.string.save_or_not),
				getString(com.ixvito.mtho2o.R.string.save_message), yesClickListener, noClickListener);
		dialog.show();
	}

	/**
	 * The ENTRUST_DETAIL_CHANGE notice is sent before the dialog is shown. The dialog gets only
	 * the listener that finishes the activity, hides btnNo and relabels tvYes, leaving one way
	 * out.
	 */
	public void confirmFinish() {
		ActivityManager.getInstance().notifyDataChange("ENTRUST_DETAIL_CHANGE", null);
		dialog = ConfirmDialog.createConfirmDialog(this, getString(com.ixvito.mtho2o.R.string.save_confirm),
				getString(com.ixvito.mtho2o.R.string.save_confirm_message), noClickListener);
		dialog.findViewById(R.id.btnNo).setVisibility(View.GONE);
		TextView tvYes = (TextView) dialog.findViewById(R.id.tvYes);
		tvYes.setText(getString(R.string.entrust_comment_sumbit_success_yes_btn));
		dialog.show();
	}

	View.OnClickListener yesClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// dismiss runs before the request completes. It closes the save prompt, not the
			// confirmation dialog that confirmFinish later stores in the same field. With blank
			// text, submit only shows its toast and the screen stays open.
			submit();
			dialog.dismiss();
		}
	};

	View.OnClickListener noClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Closes the screen without saving. Both the save prompt and the success confirmation
			// use this listener.
			finish();
			dialog.dismiss();
		}
	};

}
