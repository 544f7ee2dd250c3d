/*
 * Runs the registration screen set up by RegisterBaseActivity, adding an optional invite code and
 * an agreement checkbox. onConfirm submits the form as two chained tasks that share one context
 * map. The "regist" task sends the name, mobile number, verification code, password and invite
 * code, and stores the returned User under "user". The "getUserDetail" task reads that User back,
 * fetches its profile, and on success records both in UserLocal. The invite code comes back
 * through onActivityResult, and the register button is enabled only while the agreement box is
 * checked.
 */
package com.ixvito.mtho2o.user.activity.my;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cndemoz.avalidations.EditTextValidator;
import com.cndemoz.avalidations.ValidationModel;
import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.User;
import com.ixvito.mtho2o.model.user.In4GetOtoUserInfo;
import com.ixvito.mtho2o.model.user.Input4UserRegister;
import com.ixvito.mtho2o.model.user.M4GetOtoUserInfo;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.service.ServiceUsages;
import com.ixvito.mtho2o.user.validator.CellPhoneNumberValidation;
import com.ixvito.mtho2o.user.validator.NotEmptyValidation;
import com.ixvito.mtho2o.user.validator.PasswordValidation;
import com.ixvito.mtho2o.user.validator.ValidateCodeValidation;

import java.util.Map;

public class RegisterActivity extends RegisterBaseActivity {
    private EditTextValidator editTextValidator;
    /**
     * Stays null unless onActivityResult receives request code 6 with result code 1 and a bundle
     * of extras, and it is sent in the request as it is, null included.
     */
    private String inviteCode = null;
    /**
     * Arrow on the invite-code row, looked up in changeView and hidden once an invite code has
     * been accepted.
     */
    protected View invideCodeRight;
    private LinearLayout llAgreement;

    @SuppressLint("InflateParams")
    @Override
    public View getCustomActionBarView() {
        View view = getLayoutInflater().inflate(R.layout.actionbar_title_second, null);
        TextView textView = (TextView) view.findViewById(R.id.tv_title);
        textView.setText(R.string.register);
        return view;
    }

    public void onConfirm(View view) {
        // Nothing is sent unless all four fields added in initValidator pass.
        if (editTextValidator.validate()) {
            new XServiceTaskManager(new DefaultProgressIndicator(RegisterActivity.this, getString(R.string.loading_title))) {
                @SuppressLint("ShowToast")
                @Override
                public void onFinished(Map<String, Object> context) {
                    // When the manager's onFinished runs, this override shows the success toast,
                    // reports result 1 to the activity that started this one for a result, and
                    // closes the screen.
                    super.onFinished(context);
                    Toast.makeText(RegisterActivity.this, R.string.regist_success, Toast.LENGTH_SHORT).show();
                    setResult(1);
                    finish();
                }
            }.addTask(new XServiceTask("regist") {
                @Override
                protected RequestHandle doInBackground() {
                    Input4UserRegister parameter = new Input4UserRegister();
                    // The field texts are read when the task runs, not when the button is clicked.
                    parameter.setCheckcode(validateCodeInputEt.getText().toString());
                    parameter.setDisplayName(userNameEt.getText().toString());
                    parameter.setMobile(phoneNumberEt.getText().toString());
                    parameter.setPassword(passwordEt.getText().toString());
                    parameter.setInviteCode(inviteCode);

                    return ServiceUsages.registerUser("register", this, parameter);
                }

                @Override
                public void onFinished(String tag, ServiceResult result) {
                    if (result.isError()) {
                        StandardErrorHandler.handle(RegisterActivity.this, result);
                    } else {
                        User user = (User) result.getData();
                        // The User is stored only when registration succeeds, so "user" is absent
                        // from the context after an error.
                        getContext().put("user", user);
                    }
                }
            }).addTask(new XServiceTask("getUserDetail") {

                @Override
                protected RequestHandle doInBackground() {
                    User user = (User) getContext().get("user");

                    In4GetOtoUserInfo parameters = new In4GetOtoUserInfo();
                    // The id is sent as a string, so an id of 42 becomes "42".
                    parameters.setUserId(String.valueOf(user.getUserId()));
                    return ServiceUsages.getOtoUserInfo("loadUserInfo", this, parameters);
                }

                @Override
                public void onFinished(String tag, ServiceResult result) {
                    if (result.isError()) {
                        StandardErrorHandler.handle(RegisterActivity.this, result);
                    } else {
                        User user = (User) getContext().get("user");
                        // Local login state is built from both the registration User and the
                        // profile returned by this second call.
                        UserLocal.getInstance().login(user, (M4GetOtoUserInfo) result.getData());

                    }

                }
            }

            ).start();
        }
    }

    @Override
    protected void initValidator() {
        // Each validator is attached to its field, which lets getVerifyCode in the base class
        // reuse the phone field's validator on its own.
        userNameEt.setValidator(new NotEmptyValidation());
        validateCodeInputEt.setValidator(new ValidateCodeValidation());
        passwordEt.setValidator(new PasswordValidation());
        phoneNumberEt.setValidator(new CellPhoneNumberValidation());

        // Fields are checked in the order name, phone, code, password; onConfirm calls validate()
        // on the result.
        editTextValidator = new EditTextValidator(this)
                .add(new ValidationModel(userNameEt, userNameEt.getValidator()))
                .add(new ValidationModel(phoneNumberEt, phoneNumberEt.getValidator()))
                .add(new ValidationModel(validateCodeInputEt, validateCodeInputEt.getValidator()))
                .add(new ValidationModel(passwordEt, passwordEt.getValidator()))
                .execute();
    }

    @Override
    protected void changeView() {
        // In the shared layout, this subclass turns on the invite-code row and the agreement
        // block.
        inviteCodeLayout.setVisibility(View.VISIBLE);
        invideCodeRight = findViewById(R.id.iv_invitecode_right);

        llAgreement= (LinearLayout) findViewById(R.id.llAgreement);
        llAgreement.setVisibility(View.VISIBLE);
        inviteCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Navigation to the invite-code screen goes through the app dispatcher with an
                // empty bundle instead of a direct Intent.
                ThisApp.defaultDispatcher.dispatch(Event.make("GO_INVITE_CODE", RegisterActivity.this, bundle));
            }
        });

        findViewById(R.id.tvAgreementProtocol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RegisterActivity.this,ProtocolActivity.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Any other request or result code leaves inviteCode and the row unchanged, so the row
        // stays clickable.
        if (requestCode == 6 && resultCode == 1) {
            // If extras are missing, the row is still marked as done and inviteCode keeps its
            // previous value.
            if (data.getExtras() != null) {
                inviteCode = data.getExtras().getString("inviteCode");
            }
            int primaryColor = getResources().getColor(R.color.primary);
            inviteCodeTitle.setTextColor(primaryColor);
            inviteCodeTitle.setText(R.string.invite_code);
            invideCodeRight.setVisibility(View.INVISIBLE);
            // Once an invite code is accepted the row stops responding, so it cannot be picked a
            // second time.
            inviteCodeLayout.setClickable(false);
        }
    }

    /**
     * The view passed in must be a CheckBox or the cast fails; the register button's enabled and
     * clickable state both follow the box's checked state.
     */
    public void changeAgree(View v)
    {
        CheckBox chkbox = (CheckBox)v;
        if (chkbox.isChecked())
        {
            registerBtn.setEnabled(true);
            registerBtn.setClickable(true);
        }
        else
        {
            registerBtn.setEnabled(false);
            registerBtn.setClickable(false);
        }
    }
}
