/*
 * Lets the user pick one of three pause reasons for the entrust passed in the intent under "data"
 * and sends a pause request with status "2". takeReason keeps a single reason selected and shows
 * the text box only for the third, while updateStatus enables submit only when reason 1 or 2 is
 * chosen or reason 3 has non-blank text. On success a confirm dialog appears, and its button
 * broadcasts ENTRUST_DETAIL_CHANGE, which EntrustListActivity uses to reload, then closes this
 * screen.
 */
package com.ixvito.mtho2o.user.activity.entrust;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.ixvito.mtho2o.model.entrust.Input4StopEntrust;
import com.ixvito.mtho2o.model.entrust.M4GetEntrustDetail;
import com.ixvito.mtho2o.user.activity.ThirdActionBarActivity;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import org.apache.commons.lang3.StringUtils;

/**
 * 暂停委托
 */
public class PauseEntrustActivity extends ThirdActionBarActivity {
	/**
	 * The entrust being paused; it supplies the city, sale and property ids for the request and is
	 * kept across recreation by the saved state.
	 */
	private M4GetEntrustDetail data;
	private View pause1;
	private View pause2;
	private View pause3;
	private Button btnSubmit;
	private EditText etContent;
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entrust_pause);

		data = (M4GetEntrustDetail) this.getIntent().getSerializableExtra(
				"data");
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		saveState(bundle, "data", data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		data = (M4GetEntrustDetail) restoreState(savedInstanceState, "data");
	}

	@Override
	protected void initActivityViews() {
		super.initActivityViews();

		updateTitle(R.string.entrust_pauseentrust_apply);

		pause1 = findViewById(R.id.button_pause1);
		pause2 = findViewById(R.id.button_pause2);
		pause3 = findViewById(R.id.button_pause3);

		btnSubmit = (Button) findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		etContent = (EditText) findViewById(R.id.et_content);
		
		TextWatcher tw = new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateStatus();
			}
			
		};
		etContent.addTextChangedListener(tw);

		// Runs once at setup so the submit button matches the starting selection before any typing
		// or reason tap.
		updateStatus();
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
		// Repeats the reason 3 blank-text rule from updateStatus at submit time; a blank entry
		// shows a toast and sends nothing.
		if(pause3.isSelected() && StringUtils.isBlank(etContent.getText().toString())) {
			Toast.makeText(PauseEntrustActivity.this, com.ixvito.mtho2o.R.string.submit_string_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		
		final Input4StopEntrust change = new Input4StopEntrust();
		change.setCityId(data.getCityId());
		change.setSaleId(data.getSaleId());
		// The raw text is only a default; the selected reason overwrites the remark below.
		change.setRemark(etContent.getText().toString());
		change.setStatus("2");
		change.setPropId(data.getPropId());
		
		// With reason 3 the remark is the trimmed text, so "  moving " is sent as "moving";
		// reasons 1 and 2 send their fixed string resource instead of any typed text.
		if(pause3.isSelected()) {
			change.setRemark(StringUtils.trim(etContent.getText().toString()));
		}
		
		if(pause1.isSelected()) {
			change.setRemark(this.getResources().getString(R.string.entrust_pause1));
		}
		
		if(pause2.isSelected()) {
			change.setRemark(this.getResources().getString(R.string.entrust_pause2));
		}
		
		new XServiceTaskManager(new DefaultProgressIndicator(this, R.string.loading_title))
				.addTask(new XServiceTask("pause") {
			@Override
			protected RequestHandle doInBackground() {
				//调用暂停委托接口
				return ServiceUsages.pauseEntrust("pause", this, change, data.getCityId());
			}

			@Override
			public void onFinished(String tag, ServiceResult result) {
				if (result.isError()) {
					//失败 走默认处理
					StandardErrorHandler.handle(PauseEntrustActivity.this, result);
				} else {
					//成功，弹框提示
					confirmFinish();
				}
			}
		}).start();
	}
	
	private void confirmFinish() {
		dialog = ConfirmDialog.createConfirmDialog(this,
				getString(com.ixvito.mtho2o.R.string.save_confirm),
				getString(R.string.entrust_pause_success),
				getString(com.ixvito.mtho2o.R.string.save_confirm_sure), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The change is broadcast before finishing, so the list has dataChange set
						// by the time it resumes.
						ActivityManager.getInstance().notifyDataChange("ENTRUST_DETAIL_CHANGE",null);
						finish();
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * Clears all three reasons and then selects the tapped view, so afterwards exactly one reason
	 * is selected.
	 */
	public void takeReason(View v) {
		pause1.setSelected(false);
		pause2.setSelected(false);
		pause3.setSelected(false);
		v.setSelected(true);
		// Text typed for reason 3 stays in the box when it is hidden, but submit ignores it for
		// reasons 1 and 2.
		if (v.getId() == R.id.button_pause3) {
			etContent.setVisibility(View.VISIBLE);
		} else {
			etContent.setVisibility(View.GONE);
		}
		etContent.refreshDrawableState();
		updateStatus();
	}

	public void cancelIt(View v) {
		finish();
	}

	/**
	 * Enables submit for reason 1 or 2 right away, for reason 3 only with non-blank text, and
	 * disables it when nothing is selected.
	 */
	private void updateStatus() {
		boolean pass = false;
		if (pause1.isSelected() || pause2.isSelected()) {
			pass = true;
		}else if (pause3.isSelected()) {
			if(!StringUtils.isBlank(etContent.getText().toString())) {
				pass = true;
			}
		}
		
		btnSubmit.setEnabled(pass);
		btnSubmit.refreshDrawableState();
	}
}
