/*
 * Shows a login dialog that checks a phone number and password, then signs the user in through two
 * chained service calls and closes. When the login button passes validation, a task manager runs a
 * login task, which puts the returned User into the manager's shared context. A second task reads
 * that User back, fetches the user's info and hands both to UserLocal. When the manager finishes,
 * the dialog sets result code 1, dispatches an event under the caller's key with the caller's
 * extras, and finishes, while the cancel button just finishes it.
 */
package com.ixvito.mtho2o.user.activity.my;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.User;
import com.ixvito.mtho2o.model.user.In4GetOtoUserInfo;
import com.ixvito.mtho2o.model.user.M4GetOtoUserInfo;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.util.Map;

/**
 * Login dialog.
 */
public class LoginDialogActivity extends Activity {
    
    private EditText phoneNumber, password;
    private Button loginButton;
    private Button btnCancel;
    /**
     * Holds the rules built in initActivityViews; the login click rechecks them through validate()
     * before any request is sent.
     */
    private EditTextValidator editTextValidator;
    
    /**
     * Key supplied by the starting intent; the manager's completion step dispatches an event under
     * this key so the caller can react.
     */
    private String eventKey;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_login);
        
        // The activity must be started with an extras bundle, since getExtras() returns null
        // otherwise and this line would throw.
        this.eventKey = this.getIntent().getExtras().getString("eventKey");
        
        initActivityViews();
    }
    
    private void initActivityViews() {
        phoneNumber = (EditText) findViewById(R.id.phone_number);
        password = (EditText) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.login_btn);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        
        // The password must be non-empty and the phone number must pass the cell-phone rule;
        // setButton links the validator to the login button.
        editTextValidator = new EditTextValidator(this)
                .setButton(loginButton)
                .add(new ValidationModel(password, new NotEmptyValidation()))
                .add(new ValidationModel(phoneNumber, new CellPhoneNumberValidation()))
                .execute();
        
        btnCancel.setOnClickListener(closeDialogListener);
        loginButton.setOnClickListener(loginClickListener);
    }
    
    
    View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is sent unless both fields pass their rules.
            if (editTextValidator.validate()) {
                // 登录
                XServiceTaskManager m = new XServiceTaskManager(
                        new DefaultProgressIndicator(LoginDialogActivity.this, getString(R.string.loading_title))) {
                    @Override
                    public void onFinished(Map<String, Object> context) {
                        super.onFinished(context);
    
                        // Result code 1 is what a caller using startActivityForResult receives;
                        // the event carries this activity and the same extras that started it, and
                        // only then does the dialog close.
                        LoginDialogActivity.this.setResult(1);
                        ThisApp.defaultDispatcher.dispatch(Event.make(eventKey, LoginDialogActivity.this, LoginDialogActivity.this.getIntent().getExtras()));
                        
                        LoginDialogActivity.this.finish();
                    }
                };
                // Order matters: login comes first because getUserInfo reads the "user" entry that
                // only this task's success branch stores.
                m.addTask(new XServiceTask("login") {
                    @Override
                    protected RequestHandle doInBackground() {
                        // Sends the typed phone number and password with an empty third argument,
                        // tagged "login".
                        return ServiceUsages.login("login", this,
                                phoneNumber.getText().toString(),
                                password.getText().toString(),
                                "");
                    }
                    
                    @Override
                    public void onFinished(String tag, ServiceResult result) {
                        // On error the standard handler reports to this activity and no user is
                        // put into the context.
                        if (result.isError()) {
                            StandardErrorHandler.handle(LoginDialogActivity.this, result);
                        } else {
                            User user = (User) result.getData();
                            // The shared context is how the next task gets the logged-in User.
                            getContext().put("user", user);
                        }
                    }
                }).addTask(new XServiceTask("getUserInfo") {

                    @Override
                    protected RequestHandle doInBackground() {
                        User user = (User) getContext().get("user");
                        In4GetOtoUserInfo parameters = new In4GetOtoUserInfo();
                        // The numeric id is sent as a string, e.g. 42 becomes "42".
                        parameters.setUserId(String.valueOf(user.getUserId()));
                        return ServiceUsages.getOtoUserInfo("loadUserInfo", this, parameters);
                    }

                    @Override
                    public void onFinished(String tag, ServiceResult result) {
                        if (result.isError()) {
                            StandardErrorHandler.handle(LoginDialogActivity.this, result);
                        } else {
                            User user = (User) getContext().get("user");
                            // Both the login User and the fetched info are passed together to
                            // UserLocal.login.
                            UserLocal.getInstance().login(user, (M4GetOtoUserInfo) result.getData());
                        }
                    }
                }).start();
            }
        }
    };
    
    View.OnClickListener closeDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes without setting a result or dispatching the event.
            finish();
        }
    };
    
}
