/*
 * Base class for the registration screen. It loads activity_register, binds the name, phone,
 * verification-code and password fields plus the invite-code row, caches label strings, then calls
 * the subclass hooks changeView and initValidator in that order. getVerifyCode validates only the
 * phone number and requests a code for it along with the device IP. It also disables the code
 * button while a countdown runnable, driven by the handler and the timmer field, rewrites the
 * button text once per second. onDestroy removes that runnable.
 */
package com.ixvito.mtho2o.user.activity.my;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.ServiceTask;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.fragment.ErrorStyleEditText;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.code.Input4GetCode;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.CustomActionBar;
import com.ixvito.mtho2o.user.service.ServiceUsages;

abstract class RegisterBaseActivity extends CustomActionBar {

    protected ErrorStyleEditText userNameEt;
    protected ErrorStyleEditText validateCodeInputEt;
    protected ErrorStyleEditText phoneNumberEt;
    protected TextView validateCodeBtn;
    protected ErrorStyleEditText passwordEt;
    protected Button registerBtn;
    protected View userNameLalyout;
    protected String verifyCode;
    /**
     * Built in initActivityViews and passed to the getCode task so a progress indicator shows
     * during that request.
     */
    DefaultProgressIndicator indicator;
    /**
     * Created with no arguments, so it posts to the looper of the thread that builds the activity,
     * the main thread, which keeps the countdown on the UI thread.
     */
    Handler handler = new Handler();

    /**
     * Seconds shown on the button; it is 60 before each countdown and is reset to 60 when one
     * ends.
     */
    protected int timmer = 60;
    // Counts down once per second on the verify code button, then re-enables it
    protected Runnable runnable = new Runnable() {

        @Override
        public void run() {
            validateCodeBtn.setText(String.format(verifyCodeTitleFormat, timmer));
            timmer--;
            // Starting from 60, the text shows 60, 59 … 0, which is 61 ticks one second apart; the
            // tick that shows 0 drops timmer to -1, which resets it and restores the button.
            if (timmer >= 0) {
                handler.postDelayed(runnable, 1000);
            } else {
                timmer = 60;
                validateCodeBtn.setEnabled(true);
                validateCodeBtn.setText(verifyCodeLabel);
            }
        }
    };

    FrameLayout inviteCodeLayout;
    TextView inviteCodeTitle;
    String verifyCodeTitleFormat;

    String confirmLabel, verifyCodeLabel;
    ProgressBar progressBar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
    }

    @Override
    protected void initActivityViews() {
        super.initActivityViews();

        userNameEt = (ErrorStyleEditText) findViewById(R.id.user_name);
        userNameEt.setErrorHint(getResources().getString(R.string.register_name_error_hint));

        phoneNumberEt = (ErrorStyleEditText) findViewById(R.id.phone_number);
        phoneNumberEt.setErrorHint(getResources().getString(R.string.register_phone_error_hint));

        validateCodeInputEt = (ErrorStyleEditText) findViewById(R.id.validate_code_input);
        validateCodeInputEt.setErrorHint(getResources().getString(R.string.register_validate_code_error_hint));

        validateCodeBtn = (TextView) findViewById(R.id.validate_code_btn);

        passwordEt = (ErrorStyleEditText) findViewById(R.id.password);
        passwordEt.setErrorHint(getResources().getString(R.string.register_password_error_hint));

        registerBtn = (Button) findViewById(R.id.register_btn);

        userNameLalyout = findViewById(R.id.user_name_lalyout);

        inviteCodeTitle = (TextView) findViewById(R.id.inviteCodeTitle);
        inviteCodeLayout = (FrameLayout) findViewById(R.id.inviteCodeLayout);
        verifyCodeTitleFormat = getResources().getString(R.string.waitk_for_verify_code);
        // This label comes from the com.ixvito.mtho2o R class, not the handheld user R class used
        // by the other lookups.
        confirmLabel = getResources().getString(com.ixvito.mtho2o.R.string.confirm);
        verifyCodeLabel = getResources().getString(R.string.get_validate_code);
        indicator = new DefaultProgressIndicator(this, getString(R.string.loading_title));
        // Every field is already bound above, so both hooks can use them; validators must exist
        // before getVerifyCode or onConfirm run.
        changeView();
        initValidator();
    }

    @Override
    public boolean showHomeUp() {
        return true;
    }

    public void getVerifyCode(View v) {
        // Empty text is passed as "" so the validator always receives a string.
        boolean valid = phoneNumberEt.getValidator().doValidate(this, TextUtils.isEmpty(phoneNumberEt.getText()) ? ""
                : phoneNumberEt.getText().toString());
        if (valid) {

            String ip = ThisApp.getIpAddress(this);
            final Input4GetCode paramter = new Input4GetCode();
            paramter.setIp(ip);
            paramter.setMobile(phoneNumberEt.getText().toString());
            // The button is disabled and the countdown starts before the request is sent, and the
            // countdown keeps running even if the request fails.
            validateCodeBtn.setEnabled(false);
            handler.postDelayed(runnable, 1000);

            ServiceTask bt = new ServiceTask(indicator) {
                @Override
                protected RequestHandle doInBackground() {
                    return ServiceUsages.getCode("getCode", this, paramter);
                }

                @Override
                public void onFinished(ServiceResult result) {
                    // Only errors need handling here, and no result data is read on success.
                    if (result.isError()) {
                        StandardErrorHandler.handle(RegisterBaseActivity.this, result);
                    }
                }
            };
            bt.start();
        }

    }

    @Override
    protected void onDestroy() {
        // The countdown would otherwise keep running on the views of a closed screen.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    /**
     * Must attach validators to the fields; getVerifyCode relies on the phone field having one.
     */
    protected abstract void initValidator();

    /**
     * Runs before initValidator, once all views have been bound.
     */
    protected abstract void changeView();
}
