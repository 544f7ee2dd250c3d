/*
 * Shows a screen where the user types a memo of at most 160 characters for the entrust record
 * passed in as the "data" extra, then sends it with ServiceUsages.commentEntrustProp. The views
 * are bound in initActivityViews, which runs from onCreateOptionsMenu rather than onCreate.
 * Sending starts from the send menu item. On success, listeners of "ENTRUST_DETAIL_CHANGE" are
 * notified and a one-button dialog closes the screen. Leaving with non-blank text asks first: yes
 * submits and no finishes. One dialog field is shared by every dialog, and both click listeners
 * dismiss whatever dialog it holds at that moment.
 */
package com.ixvito.mtho2o.user.activity.entrust;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.entrust.M4GetEntrustDetail;
import com.ixvito.mtho2o.user.activity.ThirdActionBarActivity;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import org.apache.commons.lang3.StringUtils;

public class AddMemoActivity extends ThirdActionBarActivity {

    private EditText etContent;
    private TextView tvCounter;

    private Menu menu;
    /**
     * Entrust detail whose city, sale and prop ids are sent by submit. It is saved and restored
     * through saveState and restoreState so it survives recreation.
     */
    private M4GetEntrustDetail data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrust_memo);
        // submit reads its ids from this object, so the starting intent must carry a "data" extra.
        this.data = (M4GetEntrustDetail) getIntent().getSerializableExtra("data");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState, "data", data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        data = (M4GetEntrustDetail) restoreState(savedInstanceState, "data");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // etContent and tvCounter stay null until this runs, so the watcher, submit and onBack all
        // depend on the options menu having been created.
        initActivityViews();
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.finish, menu);

        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // Home goes through onBack, which may show the save dialog and return false instead of
        // leaving.
        if (item.getItemId() == android.R.id.home) {
            onBack();
        } else {
            // After submit starts the request, the item still falls through to the superclass
            // handler, and the return value is whatever that handler gives.
            if(item.getItemId() == R.id.action_send) {
                submit();
            }

            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    protected void initActivityViews() {
        super.initActivityViews();

        updateTitle(getString(R.string.entrust_addmemo));

        this.etContent = (EditText) findViewById(R.id.et_content);
        this.tvCounter = (TextView) findViewById(R.id.tv_counter);
        // The field starts empty, so the counter starts at the full 160.
        this.tvCounter.setText(getString(com.ixvito.mtho2o.R.string.input_left, "160"));

        // This caps the memo at 160 characters. When typing pushes it over, the characters beyond
        // the cap just before the cursor are removed. The counter shows 160 minus the length, so
        // 150 characters gives "10".
        TextWatcher tw = new TextWatcher() {
            private CharSequence text;
            private int selectionStart;
            private int selectionEnd;
            private int maxLength = 160;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                text = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                selectionStart = etContent.getSelectionStart();
                selectionEnd = etContent.getSelectionEnd();
                // text is set in onTextChanged, which runs before afterTextChanged, so it is
                // non-null here.
                if (text.length() > maxLength) {
                    // If typing at the end makes 165 characters with the cursor at 165, this gives
                    // 160 and deletes 160..165. If 10 characters are pasted at 40 into 155
                    // characters, the cursor sits at 50, this gives 45, and the last five pasted
                    // characters are cut.
                    int tempSelection = selectionStart - (text.length() - maxLength);
                    s.delete(tempSelection, selectionEnd);
                    // setText fires the watcher again, but that pass sees exactly 160 characters,
                    // skips this branch and only updates the counter, so it does not loop.
                    etContent.setText(s);
                    // The cursor is put where the cut began after the text is reset.
                    etContent.setSelection(tempSelection);
                }
                int number = maxLength - s.length();
                tvCounter.setText(getString(com.ixvito.mtho2o.R.string.input_left, number + ""));
            }
        };
        etContent.addTextChangedListener(tw);
    }

    protected void prepareActivityData() {
        super.prepareActivityData();
    }


    protected void updateActivityViews() {
        super.updateActivityViews();
    }

    private void submit() {
        // Text that is empty or only whitespace is refused with a toast, and no request is made.
        if (StringUtils.isBlank(etContent.getText().toString())) {
            Toast.makeText(this, com.ixvito.mtho2o.R.string.submit_string_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        new XServiceTaskManager(new DefaultProgressIndicator(this, R.string.loading_title))
                .addTask(new XServiceTask("addMemo") {
            @Override
            protected RequestHandle doInBackground() {
                // The memo text is read when the request is built, not when the button was tapped.
                return ServiceUsages.commentEntrustProp("addMemo", this, data.getCityId(), data.getSaleId(), data.getPropId(), "0", etContent.getText().toString());
            }

            @Override
            public void onFinished(String tag, ServiceResult result) {
                // On error the screen stays open with the text kept, so the user can retry.
                if (result.isError()) {
                    StandardErrorHandler.handle(AddMemoActivity.this, result);
                } else {
                    confirmFinish();
                }
            }
        }).start();
    }

    protected boolean onBack() {
        boolean ret = false;
        // Returns false when the dialog is shown, so the screen stays until the user picks an
        // option.
        if (checkUpdate()) {
            alertUpdate();
        } else {
            ret = super.onBack();
        }
        return ret;
    }

    private boolean checkUpdate() {
        // True only when the field holds at least one non-whitespace character.
        return !StringUtils.isBlank(etContent.getText().toString());
    }

    public void alertUpdate() {
        // The yes button sends the memo before the dialog closes; the no button discards the text
        // and finishes.
        dialog = ConfirmDialog.createConfirmDialog(this, getString(com.ixvito.mtho2o.R.string.save_or_not), getString(com.ixvito.mtho2o.R.string.save_message),
                yesClickListener, noClickListener);
        dialog.show();
    }

    @SuppressWarnings("deprecation")
    public void confirmFinish() {
        // Listeners are notified before the user confirms, so the detail screen refreshes even if
        // this dialog is never tapped.
        ActivityManager.getInstance().notifyDataChange("ENTRUST_DETAIL_CHANGE", null);

        dialog = ConfirmDialog.createConfirmDialog(this, getString(com.ixvito.mtho2o.R.string.save_confirm), getString(com.ixvito.mtho2o.R.string.save_confirm_message),
                noClickListener);
        // With No hidden and Yes relabelled, the only listener given is noClickListener, which
        // finishes this screen.
        dialog.findViewById(R.id.btnNo).setVisibility(View.GONE);
        ((TextView) (dialog.findViewById(R.id.tvYes))).setText(com.ixvito.mtho2o.R.string.save_confirm_sure);
        dialog.show();
    }

    /**
     * Holds whichever dialog was shown last; both listeners below dismiss this field rather than
     * their own dialog.
     */
    private Dialog dialog;
    View.OnClickListener yesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only offered when checkUpdate found text, so submit gets past its blank check here.
            submit();
            dialog.dismiss();
        }
    };

    View.OnClickListener noClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
            dialog.dismiss();
        }
    };
}
