/*
 * Settings screen with three entries: replay the welcome pages, check for an app update and open
 * message settings. It also shows the installed version. An update check asks the server for the
 * latest version. If that version counts as new, a confirm dialog offers a download, which runs on
 * its own thread behind a horizontal progress dialog. The downloaded APK goes to the system
 * installer only when its package name and signatures match this app; otherwise it is deleted.
 * When no newer version exists, a custom dialog says so and closes through closeDialogListener.
 */
package com.ixvito.mtho2o.user.activity.my;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eagletsoft.mobi.common.download.DownloadManager;
import com.eagletsoft.mobi.common.local.AppVersionLocal;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.ViewProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.fragment.ConfirmDialog;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.AppVersion;
import com.ixvito.mtho2o.user.activity.CustomActionBar;
import com.ixvito.mtho2o.user.activity.welcome.WelcomeActivity;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.io.File;
import java.util.Arrays;

public class MySettingActivity extends CustomActionBar implements View.OnClickListener{

    private RelativeLayout reWelcomePage, reVersionUpdating, reMessageSetting;
    private ViewProgressIndicator indicator;
    /**
     * The most recent up-to-date dialog; closeDialogListener cancels whatever this field holds
     * when its close icon is tapped.
     */
    private AlertDialog dialog ;
    private TextView tvVersion ;
    /**
     * Kept in a field so the download button's listener can dismiss the dialog that contains it.
     */
    private Dialog confirmDialog ;
    private ImageView ivClose ;

    @Override
    public View getCustomActionBarView() {
        View view = getLayoutInflater().inflate(R.layout.actionbar_title_third, null);
        ((TextView)view.findViewById(R.id.tv_title)).setText(R.string.setting);
        return view;
    }

    @Override
    public boolean showHomeUp() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mysetting) ;
    }

    @Override
    protected void prepareActivityData() {
        // The version label is filled in before the base class's own preparation runs; tvVersion
        // must already be bound by initActivityViews.
        updateActivityViews() ;
        super.prepareActivityData() ;
    }

    @Override
    protected void updateActivityViews() {
        super.updateActivityViews();
        // Both the version string and the update texts below come from com.ixvito.mtho2o.R, not
        // this module's R.
        tvVersion.setText(this.getString(com.ixvito.mtho2o.R.string.version_current, AppVersionLocal.getInstance().getCurrent()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void initActivityViews() {
        super.initActivityViews() ;
        reWelcomePage = (RelativeLayout) findViewById(R.id.re_welcome_page) ;
        reVersionUpdating = (RelativeLayout) findViewById(R.id.re_version_updating) ;
        reMessageSetting = (RelativeLayout) findViewById(R.id.re_message_setting) ;
        // Progress for the version check shows in this screen's own loading view rather than in a
        // modal dialog.
        indicator = new ViewProgressIndicator(findViewById(R.id.loading)) ;
        tvVersion = (TextView) findViewById(R.id.tv_version) ;
        reWelcomePage.setOnClickListener(this);
        reVersionUpdating.setOnClickListener(this);
        reMessageSetting.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each entry is matched by id in a separate if; the ids are distinct, so at most one
        // branch runs per click.
        if(v.getId() == R.id.re_welcome_page){
            startActivity(new Intent(this , WelcomeActivity.class)) ;
        }
        if(v.getId() == R.id.re_version_updating){
            clickAppVersion() ;
        }
        if(v.getId() == R.id.re_message_setting){
            startActivity(new Intent(this , MsgSettingActivity.class)) ;
        }
    }

    /**
     * Fetches the server's latest version, then either offers an update or reports that none is
     * needed; request errors go to the standard handler.
     */
    private void clickAppVersion() {
        new XServiceTaskManager(indicator).addTask(new XServiceTask("getAppVersion") {
            @Override
            protected RequestHandle doInBackground() {
                return ServiceUsages.getAppVersion(getTag(), this);
            }

            @Override
            public void onFinished(String tag, ServiceResult result) {
                if(result.isError()) {
                    StandardErrorHandler.handle(MySettingActivity.this, result);
                } else {
                    final AppVersion ver = (AppVersion) result.getData();
                    // The download offer appears only when isNew accepts the server's version
                    // string; otherwise the up-to-date dialog is shown.
                    if(AppVersionLocal.getInstance().isNew(ver.getVersion())) {
                        confirmDialog = ConfirmDialog.createSecondConfirmDialog(
                                MySettingActivity.this,
                                MySettingActivity.this.getString(com.ixvito.mtho2o.R.string.appupdate_title),
                                ver.getFeature(),
                                MySettingActivity.this.getString(com.ixvito.mtho2o.R.string.appupda_yes_download),
                                MySettingActivity.this.getString(com.ixvito.mtho2o.R.string.appupda_not_now),
                                new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                confirmDialog.dismiss();
                                // The progress dialog ignores outside touches and back, so it
                                // stays until the download thread dismisses it; success, signature
                                // mismatch and exception each do so.
                                final ProgressDialog pd = new ProgressDialog(MySettingActivity.this);
                                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                pd.setMessage("正在下载更新");
                                pd.setCanceledOnTouchOutside(false);
                                pd.setCancelable(false);
                                pd.show();
                                // The download runs off the UI thread. pd is passed to
                                // getFileFromServer together with the target name update.apk.
                                new Thread() {
                                    public void run() {
                                         try {
                                            File file = DownloadManager.getFileFromServer(MySettingActivity.this,
                                                  ver.getUrl(), "update.apk", pd);
                                            // A file whose package name or signatures differ from
                                            // the installed app is deleted and the dialog is
                                            // closed, with no installer and no message.
                                            if (!isSignedLikeThisApp(file)) {
                                                file.delete();
                                                pd.dismiss();
                                                return;
                                            }
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            // The APK MIME type makes ACTION_VIEW hand the file to
                                            // the system package installer.
                                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                            startActivity(intent);
                                            pd.dismiss(); // 结束掉进度条对话框
                                            // After the installer is launched, the settings screen
                                            // closes.
                                            finish();
                                         } catch (Exception e) {
                                            pd.dismiss();
                                            // The toast is posted to the UI thread because this
                                            // catch block runs on the download thread.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(MySettingActivity.this, "下载更新失败", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                         }
                                    }
                                }.start();
                            }
                        });

                       confirmDialog.show() ;

                    } else {
                       showVersionUpdatingAlert();
                    }
                }
            }
        }).start();
    }

    /**
     * Accepts the archive only if its package name equals this app's and its signature array
     * equals the installed one element by element, in order. For example, installed [A] against
     * archive [A] gives true, while against [A, B] or [B] it gives false.
     */
    private boolean isSignedLikeThisApp(File file) {
        PackageManager packageManager = getPackageManager();
        PackageInfo archive = packageManager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        // An archive that cannot be parsed, has no signatures or names another package is rejected
        // before the installed signatures are read.
        if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void showVersionUpdatingAlert() {
        // show() comes before setContentView because the dialog builds its own content when first
        // shown, and that would otherwise replace the custom layout.
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_version_updating);
        ivClose = (ImageView) window.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(closeDialogListener);
    }
    
    /**
     * Shared by every up-to-date dialog; it cancels the one currently stored in dialog.
     */
    View.OnClickListener closeDialogListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            dialog.cancel();
        }
    };
}
