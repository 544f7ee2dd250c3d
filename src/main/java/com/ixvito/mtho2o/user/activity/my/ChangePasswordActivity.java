/*
 * Lets a signed-in user set a new password after confirming a check code sent to their mobile
 * number, reusing the form fields and button from RegisterBaseActivity. prepareActivityData
 * fetches the current user's info, and updateActivityViews then fills in the phone field and locks
 * it. onConfirm validates the form and queues two tasks in order, verifyCode then updatePassword,
 * on one XServiceTaskManager. The manager's own onFinished shows a success toast and closes the
 * screen. changeView hides the invite-code and user-name rows.
 */
package com.ixvito.mtho2o.user.activity.my;

import android.annotation.SuppressLint;
import android.os.Bundle;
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
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.code.Input4VerifyCode;
import com.ixvito.mtho2o.model.user.In4GetOtoUserInfo;
import com.ixvito.mtho2o.model.user.Input4UpdatePassword;
import com.ixvito.mtho2o.model.user.M4GetOtoUserInfo;
import com.ixvito.mtho2o.user.service.ServiceUsages;
import com.ixvito.mtho2o.user.validator.CellPhoneNumberValidation;
import com.ixvito.mtho2o.user.validator.NotEmptyValidation;
import com.ixvito.mtho2o.user.validator.PasswordValidation;
import com.ixvito.mtho2o.user.validator.ValidateCodeValidation;

import java.util.Map;

public class ChangePasswordActivity extends RegisterBaseActivity {

	/**
	 * Stays null until the getOtoUserInfo call succeeds; it is kept across instance state because
	 * updateActivityViews reads from it.
	 */
	private M4GetOtoUserInfo otoUserInfo;
	private EditTextValidator editTextValidator;

	@SuppressLint("InflateParams")
	@Override
	public View getCustomActionBarView() {
		View view = getLayoutInflater().inflate(R.layout.actionbar_title_second, null);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setText(R.string.change_password);
		return view;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("otoUserInfo", otoUserInfo);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		otoUserInfo = (M4GetOtoUserInfo) savedInstanceState.getSerializable("otoUserInfo");
	}

	@Override
	protected void prepareActivityData() {
		super.prepareActivityData();

		// The progress indicator shows the loading title while the single user-info task runs.
		new XServiceTaskManager(
				new DefaultProgressIndicator(this, getString(R.string.loading_title)))
				.addTask(new XServiceTask("getOtoUserInfo") {

					@Override
					protected RequestHandle doInBackground() {
						In4GetOtoUserInfo input = new In4GetOtoUserInfo();
						input.setUserId(UserLocal.getInstance().getCurrentUserId());
						return ServiceUsages.getOtoUserInfo(
								"getOtoUserInfo", this, input);
					}

					@Override
					public void onFinished(String tag, ServiceResult result) {
						if (result.isError()) {
							StandardErrorHandler
									.handle(ChangePasswordActivity.this, result);
						} else {
							otoUserInfo = (M4GetOtoUserInfo) result
									.getData();
							// Views refresh only on success; after an error the handler reports it
							// and the phone field keeps its contents.
							updateActivityViews();
						}
					}
				}).start();
	}
	
	@Override
	protected void updateActivityViews() {
		super.updateActivityViews();

		// The phone number comes from the server record, and the field is disabled so both later
		// requests send that number.
		phoneNumberEt.setText(otoUserInfo.getUserInfo().getMobile());
		phoneNumberEt.setEnabled(false);
	}
	
	public void onConfirm(View view) {
		// Checks only the phone, code and password models added in initValidator.
		if (editTextValidator.validate()) {
			new XServiceTaskManager(
					new DefaultProgressIndicator(this, getString(R.string.loading_title))) {

				@SuppressLint("ShowToast")
				public void onFinished(Map<String, Object> context) {
					super.onFinished(context);
					Toast.makeText(ChangePasswordActivity.this, R.string.update_password_success, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			.addTask(new XServiceTask("verifyCode") {

				@Override
				protected RequestHandle doInBackground() {
					Input4VerifyCode verifyCodeParameter = new Input4VerifyCode();
					verifyCodeParameter.setCheckcode(validateCodeInputEt.getText()
							.toString());
					verifyCodeParameter.setMobile(phoneNumberEt.getText()
							.toString());
					return ServiceUsages.verifyCode("verifyCode", this,
							verifyCodeParameter);
				}

				@Override
				public void onFinished(String tag, ServiceResult result) {
					if (result.isError()) {
						// A rejected check code is wiped so the user must type it again.
						validateCodeInputEt.setText(null);
						StandardErrorHandler.handle(
								ChangePasswordActivity.this, result);
					}
				}
			})
			.addTask(new XServiceTask("updatePassword") {

				@Override
				protected RequestHandle doInBackground() {
					Input4UpdatePassword parameter = new Input4UpdatePassword();
					// The new password is paired with the same locked mobile number that was used
					// for verification.
					parameter.setPassWord(passwordEt.getText().toString());
					parameter.setMobile(phoneNumberEt.getText().toString());
					return ServiceUsages.updatePassword("updatePassword", this,
							parameter);
				}

				@Override
				public void onFinished(String tag, ServiceResult result) {
					if (result.isError()) {
						StandardErrorHandler.handle(
								ChangePasswordActivity.this, result);
					}
				}
			}).start();
		}
	}
	
	@Override
	protected void initValidator() {
		// userNameEt gets a validator but is not added to editTextValidator, so it does not gate
		// onConfirm; changeView also hides its row.
		userNameEt.setValidator(new NotEmptyValidation());
		validateCodeInputEt.setValidator(new ValidateCodeValidation());
		passwordEt.setValidator(new PasswordValidation());
		phoneNumberEt.setValidator(new CellPhoneNumberValidation());
		// Registers the phone, code and password fields, in that order, against registerBtn.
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
		// Hides the invite-code and user-name rows and relabels the shared button with
		// confirmLabel.
		inviteCodeLayout.setVisibility(View.GONE);
		userNameLalyout.setVisibility(View.GONE);
		registerBtn.setText(confirmLabel);
	}

}
