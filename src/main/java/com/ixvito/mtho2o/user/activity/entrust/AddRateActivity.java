/*
 * Lets the user give three scores and an optional remark of up to 160 characters for the entrust
 * held in data, or shows an existing comment read-only. data comes from the intent extra "data"
 * and survives recreation under the same key. updateStatus picks the editable or read-only layout
 * by whether data has a comment object, and updateActivityViews fills in the stored scores. submit
 * sends the scores through ServiceUsages.rateOurService; on success it writes a matching Comment
 * into data, notifies ENTRUST_DETAIL_CHANGE and shows a one-button dialog whose confirm re-renders
 * the page read-only.
 */
package com.ixvito.mtho2o.user.activity.entrust;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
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
import com.ixvito.mtho2o.fragment.score.ScoreView;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.entrust.Comment;
import com.ixvito.mtho2o.model.entrust.Intput4RateOurService;
import com.ixvito.mtho2o.model.entrust.M4GetEntrustDetail;
import com.ixvito.mtho2o.user.activity.ThirdActionBarActivity;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import org.apache.commons.lang3.StringUtils;

/**
 * 评分界面
 */
public class AddRateActivity extends ThirdActionBarActivity {

	private EditText etContent;
	private TextView tvCounter;
	private ScoreView svApp;
	private ScoreView svService;
	private ScoreView svShikan;
	private Button btnSubmit;
	private TextView tvRemark;
	private View divider;

	private M4GetEntrustDetail data;

	private Menu menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entrust_rate);

		// Callers must put an M4GetEntrustDetail under "data". updateStatus and
		// updateActivityViews dereference it with no null check.
		data = (M4GetEntrustDetail) this.getIntent().getSerializableExtra(
				"data");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same "data" key that onRestoreInstanceState reads back, so the entrust,
		// including a comment added by submit, survives recreation.
		saveState(outState, "data", data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		data = (M4GetEntrustDetail) restoreState(savedInstanceState, "data");
	}

	@Override
	protected void initActivityViews() {
		super.initActivityViews();
		updateTitle(getString(R.string.entrust_addrate));

		etContent = (EditText) findViewById(R.id.et_content);
		tvCounter = (TextView) findViewById(R.id.tv_counter);
		// The starting value "160" must match maxLength in the watcher below, or the counter jumps on
		// the first keystroke.
		tvCounter.setText(getString(com.ixvito.mtho2o.R.string.input_left, "160"));
		// The three score views keep their order everywhere: app maps to ability, service to
		// attitude, and shikan to satisfact points.
		svApp = (ScoreView) findViewById(R.id.sv_app);
		svService = (ScoreView) findViewById(R.id.sv_service);
		svShikan = (ScoreView) findViewById(R.id.sv_shikan);

		// A score of 0 means "not rated". submit refuses to send until all three are nonzero.
		svApp.setScore(getString(R.string.entrust_rate_app), 0);
		svService.setScore(getString(R.string.entrust_rate_service), 0);
		svShikan.setScore(getString(R.string.entrust_rate_shikan), 0);

		divider = findViewById(R.id.tv_divider);
		tvRemark = (TextView) findViewById(R.id.tv_remark);
		btnSubmit = (Button) findViewById(R.id.btn_submit);

		// 感应文字长度
		TextWatcher tw = new TextWatcher() {

			private CharSequence text;// 监听前的文本
			private int selectionStart;
			private int selectionEnd;
			private int maxLength = 160;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// onTextChanged runs before afterTextChanged on every edit, so text is set before
				// afterTextChanged reads its length.
				text = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 光标选区起点
				selectionStart = etContent.getSelectionStart();
				// 光标选区终点
				selectionEnd = etContent.getSelectionEnd();
				// 大于160个字，截取
				if (text.length() > maxLength) {
					// Over 160 characters, the excess characters before the cursor are removed, up
					// to the selection end. For example, a paste that reaches 163 loses the last
					// three characters pasted before the cursor.
					int tempSelection = selectionStart - (text.length() - maxLength);
					s.delete(tempSelection, selectionEnd);
					// setText moves the caret, so setSelection puts it where the removed span
					// began. For example, with 163 characters and the caret at 100, tempSelection
					// is 97 and delete(97, 100) removes the three characters typed just before the
					// caret.
					etContent.setText(s);
					etContent.setSelection(tempSelection);
				}
				// The counter shows what is left of 160. For example, 150 characters gives "10".
				int number = maxLength - s.length();
				tvCounter.setText(getString(com.ixvito.mtho2o.R.string.input_left, "" + number));
			}

		};
		// The watcher is attached only after the counter has its starting text, so the first edit
		// refreshes an already shown label.
		etContent.addTextChangedListener(tw);
	}

	private void updateStatus() {
		// A non-null comment object means the entrust is already rated. The input, counter, send
		// item and submit button are hidden, and the saved remark is shown in their place.
		if (data.getCommentObj() != null) {
			// 不显示输入框、发送按钮、提交按钮
			// 显示分工线、备注
			// 设置评分为不可评分

			etContent.setVisibility(View.GONE);
			tvCounter.setVisibility(View.GONE);
			// The send item is toggled only while menu is non-null. Otherwise this step is
			// skipped.
			if (menu != null)
				menu.findItem(R.id.action_send).setVisible(false);

			divider.setVisibility(View.VISIBLE);
			tvRemark.setVisibility(View.VISIBLE);
			svApp.setEnabled(false);
			svService.setEnabled(false);
			svShikan.setEnabled(false);
			btnSubmit.setVisibility(View.GONE);
		} else {
			// 显示输入框、发送按钮、提交按钮
			// 不显示分工线、备注
			// 设置评分为可评分

			etContent.setVisibility(View.VISIBLE);
			tvCounter.setVisibility(View.VISIBLE);
			if (menu != null)
				menu.findItem(R.id.action_send).setVisible(true);

			divider.setVisibility(View.GONE);
			tvRemark.setVisibility(View.GONE);
			svApp.setEnabled(true);
			svService.setEnabled(true);
			svShikan.setEnabled(true);
			btnSubmit.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void prepareActivityData() {
		super.prepareActivityData();
		// Renders straight from data, so the layout state and any stored scores appear as soon as
		// the data step runs.
		updateActivityViews();
	}

	@Override
	protected void updateActivityViews() {
		super.updateActivityViews();
		updateStatus();

		if (data.getCommentObj() != null) {
			// The points are strings and are parsed with Integer.parseInt, so a non-numeric value
			// throws NumberFormatException. Values written by submit, such as "4", always parse
			// back.
			svApp.setScore(getString(R.string.entrust_rate_app),
					Integer.parseInt(data.getCommentObj().getAbilityPoint()));
			svService.setScore(getString(R.string.entrust_rate_service),
					Integer.parseInt(data.getCommentObj().getAttitudePoint()));
			svShikan.setScore(getString(R.string.entrust_rate_shikan),
					Integer.parseInt(data.getCommentObj().getSatisfactPoint()));
			tvRemark.setText(data.getCommentObj().getRemark());
		}
	}

	public void submit(View v) {
		// All three scores must be nonzero. Otherwise only a rate_empty toast is shown and nothing
		// is sent.
		if (svApp.getScore() != 0 && svService.getScore() != 0
				&& svShikan.getScore() != 0) {
			final Intput4RateOurService change = new Intput4RateOurService();
			change.setWitId(data.getWitId());
			// agentId is copied only when it is non-empty. For an empty or null id the request
			// field stays unset.
			if (!StringUtils.isEmpty(data.getAgentId())) {
				change.setAgentId(data.getAgentId());
			}
			change.setType("2");
			// Scores are sent as decimal strings. For example, a score of 4 becomes "4".
			change.setAbilityPoint(svApp.getScore() + "");
			change.setAttitudePoint(svService.getScore() + "");
			change.setSatisfactPoint(svShikan.getScore() + "");
			change.setUserComment(etContent.getText().toString());
			// The progress indicator with loading_title is shown while the task tagged "rate"
			// runs.
			new XServiceTaskManager(new DefaultProgressIndicator(this,
					R.string.loading_title)).addTask(new XServiceTask("rate") {

				@Override
				protected RequestHandle doInBackground() {
					return ServiceUsages.rateOurService("rate", this, change,
							data.getCityId());
				}

				@Override
				public void onFinished(String tag, ServiceResult result) {
					// On error data is left untouched, so the page stays editable and the user can
					// resubmit.
					if (result.isError()) {
						StandardErrorHandler.handle(AddRateActivity.this,
								result);
					} else {
						// 刷新原页面
						Comment comment = new Comment();
						comment.setAbilityPoint(change.getAbilityPoint());
						comment.setAttitudePoint(change.getAttitudePoint());
						comment.setSatisfactPoint(change.getSatisfactPoint());
						comment.setRemark(change.getUserComment());
						data.setCommentObj(comment);

						Intent intent = new Intent();
						intent.putExtra("data", data);
						// Listeners registered for ENTRUST_DETAIL_CHANGE receive the updated data
						// object itself.
						ActivityManager.getInstance().notifyDataChange(
								"ENTRUST_DETAIL_CHANGE", data);
						confirmFinish();
					}
				}
			}).start();
		} else {
			Toast.makeText(this, com.ixvito.mtho2o.R.string.rate_empty, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Confirming does not finish the activity. It re-renders from data, which now holds a comment,
	 * so the page switches to read-only.
	 */
	View.OnClickListener yesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			updateActivityViews();
			dialog.dismiss();
		}
	};

	private Dialog dialog;

	public void confirmFinish() {
		// Result code 1 is set before the dialog is shown, so the caller gets it whenever this
		// activity later finishes.
		this.setResult(1);
		dialog = ConfirmDialog.createConfirmDialog(this,
				getString(com.ixvito.mtho2o.R.string.save_confirm),
				getString(com.ixvito.mtho2o.R.string.rate_success), yesClickListener);
		// Only the confirm button stays visible, so the dialog can be closed only through
		// yesClickListener.
		dialog.findViewById(R.id.btnNo).setVisibility(View.GONE);
		TextView tvYes = (TextView) dialog.findViewById(R.id.tvYes);
		tvYes.setText(getString(com.ixvito.mtho2o.R.string.save_confirm_sure));
		dialog.show();
	}
}
