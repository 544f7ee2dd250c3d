/*
 * Sets up app-wide services when the process starts and keeps one shared event dispatcher that
 * maps event names to screen and action handlers. The dispatcher is filled in a static
 * initializer, so every name is registered when the class loads, before onCreate runs. onCreate
 * then initialises the SDKs, the caches and the local stores, starts push if the user enabled it,
 * and loads the chat, contact, message, image, voice and service-client managers, all with the
 * application context. getIpAddress is a static shortcut to PhoneStateService.
 */
package com.ixvito.mtho2o.user;

import android.content.Context;

import com.baidu.frontia.FrontiaApplication;
import com.baidu.mapapi.SDKInitializer;
import com.eagletsoft.mobi.common.cache.ACache;
import com.eagletsoft.mobi.common.cache.GeneralCacheManager;
import com.eagletsoft.mobi.common.cache.UrlCacheManager;
import com.eagletsoft.mobi.common.event.EventDispatcher;
import com.eagletsoft.mobi.common.http.service.ServiceClient;
import com.eagletsoft.mobi.common.image.ImageLoader;
import com.eagletsoft.mobi.common.local.AppVersionLocal;
import com.eagletsoft.mobi.common.service.PhoneStateService;
import com.eagletsoft.mobi.common.threeparty.umeng.WxShareUtil;
import com.ixvito.mtho2o.connection.ConnectionManager;
import com.ixvito.mtho2o.connection.chat.ChatManager;
import com.ixvito.mtho2o.connection.chat.MessageManager;
import com.ixvito.mtho2o.connection.msg.player.VoicePlayer;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.local.EstateSearchHistoryLocal;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.user.event.handlers.GetLocationHandler;
import com.ixvito.mtho2o.user.event.handlers.GoAddEntrustRateHandler;
import com.ixvito.mtho2o.user.event.handlers.GoAgentSelectionHandler;
import com.ixvito.mtho2o.user.event.handlers.GoAppointmentDetailHandler;
import com.ixvito.mtho2o.user.event.handlers.GoAppointmentHandler;
import com.ixvito.mtho2o.user.event.handlers.GoAppointmentRecordHandler;
import com.ixvito.mtho2o.user.event.handlers.GoChangePasswrodHandler;
import com.ixvito.mtho2o.user.event.handlers.GoChatHandler;
import com.ixvito.mtho2o.user.event.handlers.GoEntrusApplySuccessHandler;
import com.ixvito.mtho2o.user.event.handlers.GoEntrustCanceledDetailHandler;
import com.ixvito.mtho2o.user.event.handlers.GoEntrustDetailHandler;
import com.ixvito.mtho2o.user.event.handlers.GoEntrustListHandler;
import com.ixvito.mtho2o.user.event.handlers.GoEntrustPicAddHandler;
import com.ixvito.mtho2o.user.event.handlers.GoFindPasswrodHandler;
import com.ixvito.mtho2o.user.event.handlers.GoHomeHandler;
import com.ixvito.mtho2o.user.event.handlers.GoHouseSearchHandler;
import com.ixvito.mtho2o.user.event.handlers.GoImageViewerHandler;
import com.ixvito.mtho2o.user.event.handlers.GoInviteCodeHandler;
import com.ixvito.mtho2o.user.event.handlers.GoLoginHandler;
import com.ixvito.mtho2o.user.event.handlers.GoMapSearchHandler;
import com.ixvito.mtho2o.user.event.handlers.GoMySavePropHandler;
import com.ixvito.mtho2o.user.event.handlers.GoPropertyHandler;
import com.ixvito.mtho2o.user.event.handlers.GoPropertyListHandler;
import com.ixvito.mtho2o.user.event.handlers.GoRegisterHandler;
import com.ixvito.mtho2o.user.event.handlers.GoSecondPropertyHandler;
import com.ixvito.mtho2o.user.event.handlers.GoSellApplyHandler;
import com.ixvito.mtho2o.user.event.handlers.GoSettingHandler;
import com.ixvito.mtho2o.user.event.handlers.GoThirdPartMapHandler;
import com.ixvito.mtho2o.user.event.handlers.GoUpdateCounselorCauseHandler;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.socialize.common.SocializeConstants;

/**
 * Declared as the Application subclass, so onCreate runs once per process before any activity is
 * created.
 */
public class ThisApp extends FrontiaApplication {

    /**
     * Public and static, so any code can dispatch by event name without holding a reference to the
     * application object.
     */
    public static final EventDispatcher defaultDispatcher = new EventDispatcher();

    static {
        // Each event name is bound to one handler instance created here; a name with no
        // registration has no handler in this dispatcher.
        defaultDispatcher.register("GO_HOME", new GoHomeHandler());
        defaultDispatcher.register("GET_LOCATION", new GetLocationHandler());
        defaultDispatcher.register("SEARCH_HOUSE", new GoHouseSearchHandler());
        defaultDispatcher.register("GO_REGISTER", new GoRegisterHandler());
        defaultDispatcher.register("GO_CHANGE_PASSWORD", new GoChangePasswrodHandler());
        defaultDispatcher.register("GO_FIND_PASSWORD", new GoFindPasswrodHandler());
        defaultDispatcher.register("GO_PROPERTY_LIST", new GoPropertyListHandler());
        defaultDispatcher.register("GO_PROPERTY", new GoPropertyHandler());
        defaultDispatcher.register("GO_IMAGEVIEWER", new GoImageViewerHandler());
        defaultDispatcher.register("GO_SECOND_PROPERTY", new GoSecondPropertyHandler());
        defaultDispatcher.register("GO_LOGIN", new GoLoginHandler());
        defaultDispatcher.register("GO_INVITE_CODE", new GoInviteCodeHandler());
        defaultDispatcher.register("GO_SELL_APPLY", new GoSellApplyHandler());
        defaultDispatcher.register("GO_CHAT", new GoChatHandler());
        defaultDispatcher.register("GO_THIRDPATH_MAP", new GoThirdPartMapHandler());
        defaultDispatcher.register("GO_MAPSEARCH", new GoMapSearchHandler());
        defaultDispatcher.register("GO_ENTRUST_APPLY_SUCCESS", new GoEntrusApplySuccessHandler());
        defaultDispatcher.register("GO_APPOINTMENT", new GoAppointmentHandler());
        defaultDispatcher.register("GO_APPOINTMENT_RECORD", new GoAppointmentRecordHandler());
        defaultDispatcher.register("GO_APPOINTMENT_DETAIL", new GoAppointmentDetailHandler());
        defaultDispatcher.register("GO_SETTING", new GoSettingHandler());
        // The wrapped registrations below work exactly like the single-line ones.
        defaultDispatcher.register("GO_ENTRUST_LIST",
                new GoEntrustListHandler());
        defaultDispatcher.register("GO_ENTRUST_ADD_PIC",
                new GoEntrustPicAddHandler());
        defaultDispatcher.register("GO_ENTRUST_DETAIL",
                new GoEntrustDetailHandler());
        defaultDispatcher.register("GO_ADD_ENTRUST_RATE",
                new GoAddEntrustRateHandler());
        defaultDispatcher.register("GO_ENTRUST_CANCELED_DETAIL", new GoEntrustCanceledDetailHandler());
        defaultDispatcher.register("GO_AGENT_SELECTION", new GoAgentSelectionHandler());
        defaultDispatcher.register("GO_UPDATE_COUNSELOR_CAUSE", new GoUpdateCounselorCauseHandler());
        // This is the last registration, and the static initializer ends here.
        defaultDispatcher.register("GO_MY_SAVE_PROP", new GoMySavePropHandler());
    }

    @Override
    public void onCreate() {
        // The superclass setup runs first, so every step below comes after FrontiaApplication's
        // own initialisation.
        super.onCreate();

        // 必须放置在所有百度地图API的前面
        SDKInitializer.initialize(this);

        // 微信初始化
        WxShareUtil.getInstance().init(getApplicationContext(), "YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET");

        // 友盟初始化
        SocializeConstants.APPKEY = "YOUR_UMENG_APPKEY";
        // The same key is set twice, once in the social-sharing constants and once in the
        // analytics config, because each reads its own setting.
        AnalyticsConfig.setAppkey("YOUR_UMENG_APPKEY");

        // 初始化Cache
        UrlCacheManager cm = UrlCacheManager.getInstance();
        // The URL cache gets its store before any endpoint is registered on it.
        cm.init(ACache.get(getApplicationContext()));
        // The general cache is backed by the ACache obtained from the same application context.
        GeneralCacheManager.getInstance().init(ACache.get(getApplicationContext()));
        // addSupport registers an API path for response caching with a lifetime; 1440 * 30
        // evaluates to 43200, in whatever unit addSupport takes.
        cm.addSupport("v1/info/getCityList.api", 1440 * 30);
        // The city detail endpoint gets a lifetime of 604800 in the same unit.
        cm.addSupport("v1/info/getCityDetail.api", 604800);

        // Each local store gets the application context, so none of them holds a reference to an
        // activity.
        AppVersionLocal.getInstance().init(getApplicationContext());

        CityLocal.getInstance().init(getApplicationContext());

        // User state is loaded here, and the push check below runs only after this call.
        UserLocal.getInstance().init(getApplicationContext());

        // Push starts at launch only when UserLocal reports it enabled; otherwise nothing is
        // started here.
        if (UserLocal.getInstance().isPushEnabled()) {
            UserLocal.getInstance().startPush();
        }

        // 加载聊天内容
        ChatManager.getInstance().init(getApplicationContext());

        // 加载联系人Manager
        ConnectionManager.getInstance().init(getApplicationContext());

        // 启动消息发送Manager
        MessageManager.getInstance().init(getApplicationContext());

        // 加载搜索历史记录
        EstateSearchHistoryLocal.getInstance().init(getApplicationContext());

        // 启动Image Loader
        ImageLoader.init(getApplicationContext());

        // 加载VoicePlayer
        VoicePlayer.getInstance().init(getApplicationContext());

        // 启动服务client
        ServiceClient.init();

        // 腾讯Bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    /**
     * Static, so it can be called with any Context and without the application instance.
     */
    public static String getIpAddress(Context context) {
        return PhoneStateService.getIpAddress(context);
    }

}
