/*
 * Signs a user in with a phone number and password, then loads their extended profile and stores
 * both through UserLocal. login chains two tasks on one XServiceTaskManager: "login" puts the
 * returned User into the shared task context under "user", and "getUserInfo" reads it back to
 * build its request. When the manager finishes, the activity returns result 1 and closes. The
 * action_login menu item and forgetPassword dispatch navigation events instead. A child result of
 * 1 under request code 10 also closes this screen.
 */
package com.ixvito.mtho2o.user.activity.my;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.cndemoz.avalidations.EditTextValidator;
import com.cndemoz.avalidations.ValidationModel;
import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultProgressIndicator;
import com.ixvito.mtho2o.user.validator.CellPhoneNumberValidation;
import com.ixvito.mtho2o.user.validator.NotEmptyValidation;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.fragment.ErrorStyleEditText;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.User;
import com.ixvito.mtho2o.model.user.In4GetOtoUserInfo;
import com.ixvito.mtho2o.model.user.M4GetOtoUserInfo;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.CustomActionBar;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LoginActivity extends CustomActionBar {

	private ErrorStyleEditText phoneNumber;
	private ErrorStyleEditText password;

	private EditTextValidator editTextValidator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action_login item starts registration through register(); every other item goes to
		// the base class.
		boolean handled = false;
		if (item.getItemId() == R.id.action_login) {
			register();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The login menu is inflated before the base call, and the base call's return value is
		// passed on.
		getMenuInflater().inflate(R.menu.login, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void initActivityViews() {
		super.initActivityViews();
		
		phoneNumber = (ErrorStyleEditText) findViewById(R.id.phone_number);
		password = (ErrorStyleEditText) findViewById(R.id.password);

		password.setErrorHint(getResources().getString(R.string.login_password_error_hint));
		phoneNumber.setErrorHint(getResources().getString(R.string.register_phone_error_hint));
		password.setValidator(new NotEmptyValidation());
		phoneNumber.setValidator(new CellPhoneNumberValidation());
		// Phone is validated first, then password, both with the error hints set just above.
		editTextValidator = new EditTextValidator(this).add(
				new ValidationModel(phoneNumber, phoneNumber.getValidator()))
				.add(new ValidationModel(password, password.getValidator()))
				.execute();
		
		// 自动填入上一次登录的用户名
		String lastLogin = UserLocal.getInstance().getLastLoginName();
		// Only a non-empty saved login name is pre-filled; null or "" leaves the field blank.
		if(!StringUtils.isEmpty(lastLogin)) {
			phoneNumber.setText(lastLogin);
		}
	}

	@SuppressLint("InflateParams") @Override
	public View getCustomActionBarView() {
		View view = getLayoutInflater().inflate(R.layout.actionbar_title_second, null);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setText(R.string.login);
		return view;
	}

	@Override
	public boolean showHomeUp() {
		return true;
	}

	public void login(View view) {
		if (editTextValidator.validate()) {
			new XServiceTaskManager(
					new DefaultProgressIndicator(this, getString(R.string.loading_title))) {

				public void onFinished(Map<String, Object> context) {
					super.onFinished(context);
					// Result 1 tells the caller that sign-in completed.
					setResult(1);
					finish();
				}
			}
			.addTask(new XServiceTask("login") {

				@Override
				protected RequestHandle doInBackground() {
					// The third argument is always an empty string.
					return ServiceUsages.login("login", this,
							phoneNumber.getText().toString(),
							password.getText().toString(),"");
				}

				@Override
				public void onFinished(String tag, ServiceResult result) {
					if (result.isError()) {
						StandardErrorHandler.handle(LoginActivity.this, result);
					} else {
						User user = (User) result.getData();
						// This stores the User in the manager's shared context so the next task
						// can read its user id.
						getContext().put("user", user);
					}
				}
			})
			.addTask(new XServiceTask("getUserInfo") {

				@Override
				protected RequestHandle doInBackground() {
					User user = (User) getContext().get("user");
					In4GetOtoUserInfo parameters = new In4GetOtoUserInfo();
					// The numeric user id becomes a string with String.valueOf, because the
					// request takes a string.
					parameters.setUserId(String.valueOf(user.getUserId()));
					// The request tag is "loadUserInfo", while the task itself is named
					// "getUserInfo".
					return ServiceUsages.getOtoUserInfo("loadUserInfo", this, parameters);
				}

				@Override
				public void onFinished(String tag, ServiceResult result) {
					if (result.isError()) {
						StandardErrorHandler.handle(LoginActivity.this, result);
					} else {
						User user = (User)getContext().get("user");
						// Session state is saved only when both calls succeed, combining the login
						// User with the fetched profile.
						UserLocal.getInstance().login(user, (M4GetOtoUserInfo) result.getData());
					}
				}
			})
			.start();
		}
	}

	public void register() {
		Bundle bundle = new Bundle();
		ThisApp.defaultDispatcher.dispatch(Event.make("GO_REGISTER",
				this, bundle));
	}

	public void forgetPassword(View view) {
		Bundle bundle = new Bundle();
		ThisApp.defaultDispatcher.dispatch(Event.make("GO_FIND_PASSWORD",
				this, bundle));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 10 with result 1 propagates result 1 and closes this screen; any other
		// result is ignored, and the base method is not called.
		if(requestCode == 10 && resultCode == 1) {
			setResult(1);
			finish();
		}
	}
}
