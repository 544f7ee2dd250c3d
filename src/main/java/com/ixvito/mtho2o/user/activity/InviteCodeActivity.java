/*
 * Takes an invitation code, checks it with the checkCoupon service, and shows the returned message
 * in a confirm dialog. Confirming sets result code 1 with the code under "inviteCode" and closes
 * the activity. A not-empty validator is bound to the field and the confirm button, and onConfirm
 * checks it again before making any request.
 */
package com.ixvito.mtho2o.user.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cndemoz.avalidations.EditTextValidator;
import com.cndemoz.avalidations.ValidationModel;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.ServiceTask;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultProgressIndicator;
import com.ixvito.mtho2o.user.validator.NotEmptyValidation;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.fragment.ConfirmDialog;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.M4CheckCoupon;
import com.ixvito.mtho2o.user.service.ServiceUsages;

/**
 * Suppresses the lint warning for inflating the action bar layout without a parent view.
 */
@SuppressLint("InflateParams")
public class InviteCodeActivity extends CustomActionBar {

	private EditText inviteCode;
	private Button confirmBtn;
	private EditTextValidator editTextValidator;
	private Dialog dialog;


	@Override
	public View getCustomActionBarView() {
		// A null root means the layout's root attributes are not applied from any parent.
		View view = getLayoutInflater().inflate(R.layout.actionbar_title_second, null);
		TextView tv = (TextView) view.findViewById(R.id.tv_title);
		tv.setText(R.string.invite_code_title);
		
		return view;
	}
	
	@Override
	public boolean showHomeUp() {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_code);
		
		initView();
	}

	private void initView() {
		inviteCode = (EditText)findViewById(R.id.invite_code);
		confirmBtn = (Button)findViewById(R.id.confirm_btn);
		editTextValidator = new EditTextValidator(this)
							.setButton(confirmBtn)
							.add(new ValidationModel(inviteCode, new NotEmptyValidation()))
							.execute();
	}

	public void onConfirm(View view){
		// When validation fails, no request is made.
		if(editTextValidator.validate()){
			ServiceTask bt = new ServiceTask(new DefaultProgressIndicator(this,
					getString(R.string.loading_title))) {
				protected RequestHandle doInBackground() {
					// The request uses the field text as it is when the task runs.
					return ServiceUsages.checkCoupon("checkCoupon",
							this, inviteCode.getText().toString());
				}

				public void onFinished(ServiceResult result) {
					if (result.isError()) {
						StandardErrorHandler.handle(InviteCodeActivity.this,
								result);
					} else {
						// The data is expected to be an M4CheckCoupon; its message is the dialog
						// body.
						final M4CheckCoupon item = (M4CheckCoupon) result.getData();
						dialog = ConfirmDialog.createConfirmDialog(InviteCodeActivity.this, "优惠信息",
								item.getMsg(),
								getString(com.ixvito.mtho2o.R.string.confirm),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Bundle bundle = new Bundle();
										// The code is read from the field again at click time, not
										// taken from the request.
										bundle.putString("inviteCode", inviteCode.getText().toString());
										Intent goIntent = new Intent();
										goIntent.putExtras(bundle);
										// Result code 1 with the "inviteCode" extra is what the
										// caller receives; closing the dialog any other way sets
										// no result here.
										setResult(1, goIntent);
										
										dialog.dismiss();
										// The dialog is dismissed before finish() so its window
										// does not outlive the activity.
										finish();
									}
								});
						dialog.show();
					}
				}
			};
			bt.start();
		}
	}
}
