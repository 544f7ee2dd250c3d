/*
 * Lets the user switch push messages on or off and mirrors the choice in two labels. The current
 * setting is loaded from UserLocal in prepareActivityData, kept in the open field across
 * instance-state save and restore, and pushed to the switch and labels by updateActivityViews.
 * Each switch change goes through initOpen, which writes the new value to UserLocal at once and
 * recolors the labels, so there is no separate save step.
 */
package com.ixvito.mtho2o.user.activity.my;

import android.os.Bundle;
import android.widget.TextView;

import com.ixvito.mtho2o.fragment.toggle.SwitchView;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.user.activity.ThirdActionBarActivity;

/**
 * 消息推送配置
 */
public class MsgSettingActivity extends ThirdActionBarActivity {

    private TextView tvOpen;
    private TextView tvClose;
    private SwitchView switchView;
    private boolean open;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msgsetting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the flag across recreation; onRestoreInstanceState reads it back under the same
        // "open" key.
        saveState(outState, "open", open);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The stored value is cast to Boolean and unboxed into the primitive field.
        open = (Boolean) restoreState(savedInstanceState, "open");
    }

    @Override
    protected void initActivityViews() {
        super.initActivityViews();
        updateTitle(MsgSettingActivity.this.getString(com.ixvito.mtho2o.R.string.msgpush_setting));
        switchView = (SwitchView) findViewById(R.id.push_selector);
        switchView.setOnSwitchChangeListener(listener);
        switchView.setEnableMode(true);
        tvOpen = (TextView) findViewById(R.id.tvOpen);
        tvClose = (TextView) findViewById(R.id.tvClose);
    }

    @Override
    protected void prepareActivityData() {
        super.prepareActivityData();

        // UserLocal is the source of the value; the field is refreshed from it before the views
        // are updated.
        open =  UserLocal.getInstance().isPushEnabled();
        updateActivityViews();
    }

    @Override
    protected void updateActivityViews() {
        super.updateActivityViews();
        // initOpen also writes the value back to UserLocal, here the same value just read.
        initOpen(open);
        switchView.setSwitchStatus(open);
    }

    /**
     * A switch change goes straight to initOpen, saving the new state and recoloring the labels.
     */
    private SwitchView.OnSwitchChangeListener listener = new SwitchView.OnSwitchChangeListener() {
        @Override
        public void onSwitchChanged(boolean open) {
            initOpen(open);
        }
    };

    /**
     * The active label is shown in red_common and the other in grey_text, e.g. true makes tvOpen
     * red and tvClose grey; tvOpen and tvClose must already be bound by initActivityViews.
     */
    private void initOpen(Boolean isOpen) {
        if (isOpen) {
            UserLocal.getInstance().setPushEnabled(true);
            tvOpen.setTextColor(getResources().getColor(com.ixvito.mtho2o.R.color.red_common));
            tvClose.setTextColor(getResources().getColor(R.color.grey_text));
        } else {
            UserLocal.getInstance().setPushEnabled(false);
            tvOpen.setTextColor(getResources().getColor(R.color.grey_text));
            tvClose.setTextColor(getResources().getColor(com.ixvito.mtho2o.R.color.red_common));
        }
    }
}
