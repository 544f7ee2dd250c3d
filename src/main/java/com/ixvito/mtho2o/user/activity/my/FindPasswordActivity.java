/*
 * Resets a password from a mobile number and a check code, without loading any user record first,
 * so the phone field stays editable. onConfirm validates the form, then runs verifyCode and
 * updatePassword in order on one XServiceTaskManager. The manager's onFinished shows a success
 * toast and closes the screen. The same layout serves a "change" mode, which only switches the
 * title.
 */
package com.ixvito.mtho2o.user.activity.my;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cndemoz.avalidations.EditTextValidator;
import com.cndemoz.avalidations.ValidationModel;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.code.Input4VerifyCode;
import com.ixvito.mtho2o.model.user.Input4UpdatePassword;
import com.ixvito.mtho2o.user.service.ServiceUsages;
import com.ixvito.mtho2o.user.validator.CellPhoneNumberValidation;
import com.ixvito.mtho2o.user.validator.NotEmptyValidation;
import com.ixvito.mtho2o.user.validator.PasswordValidation;
import com.ixvito.mtho2o.user.validator.ValidateCodeValidation;

import java.util.Map;

public class FindPasswordActivity extends RegisterBaseActivity {

	private EditTextValidator editTextValidator;
	
	@SuppressLint("InflateParams") @Override
	public View getCustomActionBarView() {
		View view = getLayoutInflater().inflate(R.layout.actionbar_title_second, null);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		// A true "change" extra shows the change-password title; a false or missing extra shows
		// the find-password title.
		if(getIntent().getBooleanExtra("change", false)) {
			tv_title.setText(R.string.change_password);
		} else {
			tv_title.setText(R.string.find_password);
		}
		return view;
	}
	
	public void onConfirm(View view) {
		// Only the phone, code and password models registered in initValidator take part here.
		if(editTextValidator.validate()) {
			new XServiceTaskManager(new DefaultProgressIndicator(this, getString(R.string.loading_title))) {
				@SuppressLint("ShowToast")
				public void onFinished(Map<String, Object> context) {
					super.onFinished(context);
					Toast.makeText(FindPasswordActivity.this, R.string.update_password_success, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			.addTask(new XServiceTask("verifyCode") {
	
			@Override
			protected RequestHandle doInBackground() {
				Input4VerifyCode verifyCodeParameter = new Input4VerifyCode();
				verifyCodeParameter.setCheckcode(validateCodeInputEt.getText().toString());
				verifyCodeParameter.setMobile(phoneNumberEt.getText().toString());
				return ServiceUsages.verifyCode("verifyCode", this,
						verifyCodeParameter);
			}
	
			@Override
			public void onFinished(String tag, ServiceResult result) {
				if (result.isError()) {
					// A rejected check code is cleared so the user re-enters it.
					validateCodeInputEt.setText(null);
					StandardErrorHandler.handle(FindPasswordActivity.this, result);
				}
			}
			})
			.addTask(new XServiceTask("updatePassword") {

				@Override
				protected RequestHandle doInBackground() {
					Input4UpdatePassword parameter = new Input4UpdatePassword();
					parameter.setPassWord(passwordEt.getText().toString());
					// This mobile is whatever the user typed, the same value sent with the check
					// code.
					parameter.setMobile(phoneNumberEt.getText().toString());
					return ServiceUsages.updatePassword("updatePassword", this,
							parameter);
				}
	
				@Override
				public void onFinished(String tag, ServiceResult result) {
					if (result.isError()) {
						StandardErrorHandler.handle(
								FindPasswordActivity.this, result);
					}
				}
			}).start();
		}
	}
	
	@Override
	protected void initValidator() {
		// The user-name validator is set but never added to editTextValidator, and changeView
		// hides that row.
		userNameEt.setValidator(new NotEmptyValidation());
		validateCodeInputEt.setValidator(new ValidateCodeValidation());
		passwordEt.setValidator(new PasswordValidation());
		phoneNumberEt.setValidator(new CellPhoneNumberValidation());
		editTextValidator = new EditTextValidator(this)
				.setButton(registerBtn)
				.add(new ValidationModel(phoneNumberEt, phoneNumberEt
						.getValidator()))
				.add(new ValidationModel(validateCodeInputEt,
						validateCodeInputEt.getValidator()))
				.add(new ValidationModel(passwordEt, passwordEt.getValidator()))
				.execute();
	}
	
	@Override
	protected void changeView() {
		// Hides the invite-code and user-name rows and relabels the button with confirmLabel.
		inviteCodeLayout.setVisibility(View.GONE);
		userNameLalyout.setVisibility(View.GONE);
		registerBtn.setText(confirmLabel);
	}
}
