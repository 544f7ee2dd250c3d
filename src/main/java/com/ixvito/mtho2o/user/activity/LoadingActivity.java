/*
 * Runs the startup screen. It first asks the server for the app version and may show a forced or
 * an optional update dialog. It then starts location lookup, and once a location callback arrives
 * it loads startup data through one chained task manager. As the tasks finish, the located city
 * name, web view entries, city list, user protocol and city info are written into CityLocal,
 * UserLocal and MessageManager. goNext keeps the screen up for at least minWaitting milliseconds,
 * then either leaves for the welcome or home screen or offers retry and quit. The isLoaded flag
 * makes loadData run once per attempt, however many location callbacks come in.
 */
package com.ixvito.mtho2o.user.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.eagletsoft.mobi.common.activity.BaseActivity;
import com.eagletsoft.mobi.common.download.DownloadManager;
import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.fragment.map.BaiduMapUtil;
import com.eagletsoft.mobi.common.local.AppVersionLocal;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.ViewProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.connection.chat.MessageManager;
import com.ixvito.mtho2o.fragment.ConfirmDialog;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.AppVersion;
import com.ixvito.mtho2o.model.City;
import com.ixvito.mtho2o.model.WebViewItem;
import com.ixvito.mtho2o.model.city.CityItem;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.welcome.WelcomeActivity;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.io.File;
import java.util.List;
import java.util.Map;

public class LoadingActivity extends BaseActivity {
    /**
     * Minimum time in milliseconds the loading screen stays visible, counted from when loadData
     * starts, not from onCreate.
     */
    private static int minWaitting = 2000;

    /**
     * Set by loadData when the task chain starts; goNext subtracts it from the current time to
     * work out the remaining delay.
     */
    private long startingTime;

    /**
     * Guards loadData so that repeated location callbacks or dialog paths start the task chain
     * only once; only the retry button clears it.
     */
    private boolean isLoaded;
    // 定位相关
    private LocationClient mLocClient;
    /**
     * Registered on mLocClient in initActivityViews; every callback it gets ends in loadData.
     */
    private MyLocationListenner locationListner = new MyLocationListenner();

    /**
     * Shared by the version check, locateCity and the loading task chain to show progress in the
     * loading view.
     */
    private ViewProgressIndicator indicator;

    private Handler handler = new Handler();
    /**
     * Holds the last runnable posted by goNext so onDestroy can remove it if it is still pending.
     */
    private Runnable next;

    private Dialog dialog;
    /**
     * Records whether the update dialog was showing when the activity paused, so onResume can show
     * it again.
     */
    private boolean dialogPaused;
    /**
     * Version info from the server; the download in yesClickListener reads its URL.
     */
    private AppVersion ver;

    /**
     * Starts the update: the confirm dialog closes and a non-cancellable horizontal progress
     * dialog tracks the download.
     */
    View.OnClickListener yesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
            // 这里执行APP下载更新
            final ProgressDialog pd = new ProgressDialog(LoadingActivity.this); // 进度条对话框
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage("正在下载更新");
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
            pd.show();

            // The download blocks, so it runs on a plain worker thread; pd is passed in so it can
            // report progress.
            new Thread() {
                @Override
                public void run() {
                    try {
                        File file = DownloadManager.getFileFromServer(LoadingActivity.this, ver.getUrl(), "update.apk", pd);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // Opens the downloaded file with the package-archive MIME type so the
                        // system installer handles it, then this screen finishes.
                        intent.setDataAndType(Uri.fromFile(file),
                                "application/vnd.android.package-archive");
                        startActivity(intent);
                        pd.dismiss(); // 结束掉进度条对话框
                        finish();
                    } catch (Exception e) {
                        // Dialog and toast calls must run on the UI thread; on failure the update
                        // dialog is shown again so the user can retry.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd.dismiss();
                                Toast.makeText(LoadingActivity.this, "下载更新失败", Toast.LENGTH_SHORT).show();
                                dialog.show();
                            }
                        });
                    }
                }
            }.start();
        }
    };

    /**
     * Declining the optional update continues startup by locating the city.
     */
    View.OnClickListener noClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            locateCity();
            dialog.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
    }

    @Override
    protected void onDestroy() {
        // 退出时销毁定位
        if (mLocClient != null && mLocClient.isStarted()) {
            mLocClient.stop();
        }
        // Drops any delayed navigation posted by goNext so it does not start another screen after
        // this one is destroyed.
        handler.removeCallbacks(next);
        super.onDestroy();
    }

    @Override
    protected boolean onBack() {
        // Back is routed to exitApp rather than to the default back handling.
        return exitApp();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void initActivityViews() {
        super.initActivityViews();

        // The progress indicator wraps the loading view; the version check and the task chain both
        // use it.
        indicator = new ViewProgressIndicator(findViewById(R.id.loading));

        // 获取定位客户端
        mLocClient = BaiduMapUtil.getInstance().getLocationClient(this);
        // The listener is registered once here; locateCity only starts the client and requests a
        // fix.
        mLocClient.registerLocationListener(locationListner);
    }

    @Override
    protected void prepareActivityData() {
        // Startup begins with the version check, whose outcome decides whether location starts
        // right away or only after an update dialog.
        super.prepareActivityData();
        // 检查App版本
        checkAppVersion();
    }

    @Override
    protected void updateActivityViews() {
        super.updateActivityViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-show the update dialog only if onPause hid it while it was visible.
        if (dialogPaused) {
            dialogPaused = false;
            dialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(dialog != null) {
            // Visibility is recorded before dismissing, so a dialog hidden by the pause, and not
            // by the user, comes back on resume.
            dialogPaused = dialog.isShowing();
            dialog.dismiss();
        }
    }

    /**
     * Every callback leads to loadData whether the fix succeeded or failed, so startup never waits
     * on a fix; isLoaded keeps extra callbacks from reloading.
     */
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null location still lets startup continue.
            if (location == null) {
                loadData();
                return;
            }
            int locType = location.getLocType();
            // 61: GPS, 66: offline, 161: network
            if (locType != BDLocation.TypeGpsLocation && locType != BDLocation.TypeOffLineLocation && locType != BDLocation.TypeNetWorkLocation) {// 定位失败
                Toast.makeText(LoadingActivity.this, "定位失败", Toast.LENGTH_SHORT).show();
                loadData();
            } else { // 定位成功
                // Only a successful fix stores the city name, and it is stored before loadData
                // starts the tasks; the client is stopped only on success, otherwise onDestroy
                // stops it.
                CityLocal.getInstance().setCurrentLocatedName(location.getCity());
                loadData();
                if (mLocClient.isStarted())
                    mLocClient.stop();
            }
        }
    }

    /**
     * Shows progress, starts the location client and asks for a fix; the result arrives in
     * MyLocationListenner.
     */
    private void locateCity() {
        indicator.show();
        mLocClient.start();
        mLocClient.requestLocation();
    }

    /**
     * Fetches the version info; an error or an up-to-date app goes straight to locateCity,
     * otherwise a dialog decides the next step.
     */
    private void checkAppVersion() {
        new XServiceTaskManager(indicator).addTask(new XServiceTask("getAppVersion") {
            @Override
            protected RequestHandle doInBackground() {
                return ServiceUsages.getAppVersion(getTag(), this);
            }

            @Override
            public void onFinished(String tag, ServiceResult result) {
                if (result.isError()) {
                    locateCity();
                } else {
                    // isNew is checked against forceVersion first and then against version; the
                    // first match picks which dialog is built.
                    ver = (AppVersion) result.getData();

                    // 当前版本过低，使用对话框提示用户，更新
                    if (AppVersionLocal.getInstance().isNew(ver.getForceVersion())) {
                        // 对话框
                        dialog = ConfirmDialog.createConfirmDialog(
                                LoadingActivity.this,
                                getString(com.ixvito.mtho2o.R.string.appupdate_title),
                                ver.getFeature(),
                                getString(com.ixvito.mtho2o.R.string.appupda_yes_download),
                                yesClickListener);
                        // The forced dialog gets only the download listener and cannot be closed
                        // by tapping outside; no listener in this branch calls locateCity.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    } else if (AppVersionLocal.getInstance().isNew(ver.getVersion())) {
                        // 对话框
                        dialog = ConfirmDialog.createSecondConfirmDialog(
                                LoadingActivity.this,
                                getString(com.ixvito.mtho2o.R.string.appupdate_title),
                                ver.getFeature(),
                                getString(com.ixvito.mtho2o.R.string.appupda_yes_download),
                                getString(com.ixvito.mtho2o.R.string.appupda_not_now),
                                yesClickListener,
                                noClickListener);
                        // Cancelling the optional dialog, for example with back, continues startup
                        // the same way as the decline button.
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                locateCity();
                            }
                        });
                        dialog.show();
                    } else {
                        locateCity();
                    }
                }
            }
        }).start();
    }

    /**
     * Builds the next step from the chain outcome, then posts it so the screen has been up at
     * least minWaitting ms since loadData started. Example: if the tasks took 500 ms it runs after
     * 1500 ms more; if they took 2500 ms it is posted at once.
     */
    private void goNext(boolean success, final ServiceResult result) {
        if (success) {
            next = new Runnable() {
                @Override
                public void run() {
                    // 判断是否要启动引导页
                    if (AppVersionLocal.getInstance().isNeedWelcome()) {
                        // The welcome path launches WelcomeActivity and finishes this screen; the
                        // home path instead dispatches a GO_HOME event with this activity as the
                        // source.
                        startActivity(new Intent(LoadingActivity.this, WelcomeActivity.class));
                        finish();
                    } else {
                        // 直接跳转至主页
                        ThisApp.defaultDispatcher.dispatch(Event.make("GO_HOME", LoadingActivity.this, null));
                    }
                }
            };
        } else {
            next = new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builer = new AlertDialog.Builder(LoadingActivity.this);
                    builer.setTitle(com.ixvito.mtho2o.R.string.hint_info);
                    // The message comes from the result stored under "result" in the task context.
                    builer.setMessage(StandardErrorHandler.getMessage(LoadingActivity.this, result));
                    builer.setPositiveButton(com.ixvito.mtho2o.R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // Clearing isLoaded lets loadData run the whole task chain again and
                            // restart the timer.
                            isLoaded = false;
                            loadData();
                        }
                    });
                    builer.setNegativeButton(com.ixvito.mtho2o.R.string.quit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            finish();
                        }
                    });
                    builer.create().show();
                }
            };
        }
        long spent = System.currentTimeMillis() - startingTime;
        if (spent >= minWaitting) {
            handler.post(next);
        } else {
            handler.postDelayed(next, minWaitting - spent);
        }
    }

    /**
     * Adds the startup tasks to one XServiceTaskManager; tasks store their ServiceResult under
     * "result" in the shared context, which the manager's onFinished or onFailedOrCancelled hands
     * to goNext.
     */
    private void loadData() {
        if (!isLoaded) {
            isLoaded = true;
            // The minimum-wait timer starts here, so time spent in the version dialog and on
            // location does not count towards it.
            startingTime = System.currentTimeMillis();

            // 开启任务
            new XServiceTaskManager(indicator) {
                @Override
                public void onFinished(Map<String, Object> context) {
                    goNext(true, (ServiceResult) context.get("result"));
                }

                @Override
                public void onFailedOrCancelled(String taskTag, boolean isCancelled, Map<String, Object> context) {
                    goNext(false, (ServiceResult) context.get("result"));
                }
            }.addTask(new XServiceTask("getWebViewList") {
                @Override
                protected RequestHandle doInBackground() {
                    return ServiceUsages.getWebViewList(getTag(), this);
                }

                @Override
                public void onFinished(String tag, ServiceResult result) {
                    // The result is stored before its flag is cleared below, so the context holds
                    // the same object with its error flag false.
                    getContext().put("result", result);

                    if (!result.isError()) {
                        List<WebViewItem> webViewItems = (List<WebViewItem>) result.getData();
                        if (webViewItems != null) {
                            CityLocal.getInstance().putWebView(webViewItems);

                            for (WebViewItem item : webViewItems) {
                                // The first entry keyed "rid" supplies the chat rid from its
                                // title; any later ones are ignored.
                                if ("rid".equals(item.getKey())) {
                                    MessageManager.getInstance().setRid(item.getTitle());
                                    break;
                                }
                            }
                        }
                    }
                    // Clearing the error flag means the result left in the context never reads as
                    // an error, whatever the web view request returned.
                    result.setError(false);
                }
            }).addTask(new XServiceTask("tokenLogin") {
                @Override
                protected RequestHandle doInBackground() {
                    // With no stored user there is nothing to log in, so a blank non-error result
                    // is processed locally and no request is made, giving a null handle.
                    if(UserLocal.getInstance().getCurrent() != null) {
                        return ServiceUsages.login(getTag(), this);
                    } else {
                        ServiceResult result = new ServiceResult();
                        result.setError(false);
                        process(getTag(), result);
                        return null;
                    }
                }

                @Override
                public void onFinished(String tag, ServiceResult result) {
                    if (result.isError()) {
                        // Error code 3 signs the local user out; every login error has its flag
                        // cleared before the result is stored, whatever the code.
                        if (result.getErrorCode() == 3) {
                            UserLocal.getInstance().exit();
                        }
                    }
                    result.setError(false);
                    getContext().put("result", result);
                }
            }).addTask(new XServiceTask("getCityList") {
                @Override
                protected RequestHandle doInBackground() {
                    return ServiceUsages.getCityList(getTag(), this);
                }

                @Override
                public void onFinished(String tag, ServiceResult result) {
                    getContext().put("result", result);

                    if (!result.isError()) {
                        CityLocal.getInstance().putCityList((List<CityItem>) result.getData());
                    }
                }
            }).addTask(new XServiceTask("setCityByGps") {
                /**
                 * 根据定位结果自动设置城市，找不到就默认
                 */
                @Override
                protected RequestHandle doInBackground() {
                    // No network call: an empty result is processed at once just so that
                    // onFinished runs.
                    process(getTag(), new ServiceResult());
                    return null;
                }

                @Override
                public void onFinished(String tag, ServiceResult result) {
                    // This task stores nothing under "result", so the previous task's result stays
                    // in the context.
                    String cityId = CityLocal.getInstance().getLocatedCityId();
                    // Falls back to the fixed id when no located city id is found, then logs that
                    // city in.
                    if(cityId == null) cityId = "28"; // take 28 as default
                    CityLocal.getInstance().login(cityId);
                }
            }).addTask(new XServiceTask("getUserProtocol") {
                @Override
                protected RequestHandle doInBackground() {
                    return ServiceUsages.getUserProtocol(getTag(), this);
                }

                @Override
                public void onFinished(String tag, ServiceResult result) {
                    getContext().put("result", result);

                    if (!result.isError()) {
                        UserLocal.getInstance().setUserProtocol((String) result.getData());
                    }
                }
            }).addTask(new XServiceTask("loadCityInfo") {
                @Override
                protected RequestHandle doInBackground() {
                    // The current city is read from CityLocal when this request is built, not when
                    // the task is added.
                    return ServiceUsages.getCityInfo(getTag(), CityLocal.getInstance().getCurrent(), this);
                }

                @Override
                public void onFinished(String tag, ServiceResult result) {
                    getContext().put("result", result);

                    if (!result.isError()) {
                        CityLocal.getInstance().putCityInfo((City) result.getData());
                    }
                }
            }).start();
        }
    }
}
