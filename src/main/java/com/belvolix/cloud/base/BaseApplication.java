/*
 * Sets up process-wide services for the app. Crash capture starts in attachBaseContext. onCreate
 * then stores the static context and instance, starts push registration, and initializes LitePal
 * storage and the map SDK. Push registration runs only when the current process name differs from
 * the package name. It registers with the cloud push service, stores the device id from the
 * register callback, creates a notification channel on Android O and later, registers vendor
 * channels and applies a basic notification style. A static block sets the default pull-to-refresh
 * header and footer. The static getters return null until onCreate, or for the device id a
 * register callback, has set their field.
 */
package com.belvolix.cloud.base;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.notification.AdvancedCustomPushNotification;
import com.alibaba.sdk.android.push.notification.BasicCustomPushNotification;
import com.alibaba.sdk.android.push.notification.CustomNotificationBuilder;
import com.alibaba.sdk.android.push.register.GcmRegister;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.baidu.mapapi.SDKInitializer;
import com.belvolix.cloud.R;
import com.belvolix.cloud.utils.LogUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshFooterCreator;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;

import java.util.List;

import org.litepal.LitePal;

import xcrash.XCrash;

public class BaseApplication extends Application {

    private static final String TAG = BaseApplication.class.getSimpleName();
    /**
     * Holds the application context once onCreate has run; getContext returns null to any code
     * that runs before that.
     */
    private static Context context;
    /**
     * Written only by the two register callbacks, on success and on failure alike. It stays null
     * until one of them runs, and in a process where registration is skipped.
     */
    private static String deviceId;
    private static BaseApplication instance;

    private final int CUSTOM_NOTIFY_ID = 1;
    /**
     * setBasicCusNotify and setAdvCusNotify both hand their notification style to
     * CustomNotificationBuilder under this id.
     */
    private final int ADVANCED_CUSTOM_NOTIF_ID = 2;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both static fields are filled before initCloudChannel runs, so code reached from push
        // setup can already use getContext and getInstance.
        this.context = getApplicationContext();
        instance = this;
        initCloudChannel(this);
        LitePal.initialize(this);
        SDKInitializer.initialize(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so crash capture is in place before the push,
        // database and map setup there.
        XCrash.init(this);
    }

    public static Context getContext() {
        return context;
    }

    public static String getPushDeviceId() {
        return deviceId;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    //初始化阿里推送
    private void initCloudChannel(Context context) {
        // 仅在非主进程中注册推送
        if (!getPackageName().equals(getProcessName(this, android.os.Process.myPid()))) {
            // getProcessName returns null when the pid is not found or the process list is null.
            // equals(null) is false, so registration also runs in that case.
            registerPush(context);
        }
    }

    /**
     * Guards the one-time part of registerPush for this application instance and is never reset,
     * so later calls only repeat PushServiceFactory.init.
     */
    private boolean isPushRegistered = false;

    //注册阿里推送
    public void registerPush(Context context) {
        // Sits outside the guard, so it runs on every call.
        PushServiceFactory.init(context);
        if (!isPushRegistered){
            isPushRegistered = true;
            final CloudPushService pushService = PushServiceFactory.getCloudPushService();
            pushService.register(context, new CommonCallback() {
                @Override
                public void onSuccess(String s) {
                    LogUtil.d(TAG, "init cloudchannel success");
                    deviceId = pushService.getDeviceId();
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    LogUtil.d(TAG, "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
                    // The device id is read on failure too, so getPushDeviceId reflects whatever the
                    // service reports either way.
                    deviceId = pushService.getDeviceId();
                }
            });
            // Reads the id straight from the service at this point and does not touch the deviceId
            // field.
            LogUtil.i(TAG, "设备ID:"+pushService.getDeviceId());

            //设置通知渠道
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Notification channels exist only from Android O (API 26); on older versions this
                // block is skipped.
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // "1" is the channel id a notification must name to get these light and vibration
                // settings.
                NotificationChannel notificationChannel = new NotificationChannel("1", "安居云", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("notification description");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(0xFFFF0000);
                notificationChannel.enableVibration(true);
                // Under Android's vibration pattern rules the values alternate off and on
                // durations in milliseconds, starting with a 100 ms wait before the first buzz.
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(notificationChannel);
            }
            //尝试使用厂商通道注册
            HuaWeiRegister.register(this);
            GcmRegister.register(context, "YOUR_GCM_SEND_ID", "YOUR_GCM_APPLICATION_ID");
            MiPushRegister.register(context, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");

            // Applied last, after the service and vendor registrations, and only on the first
            // registerPush call.
            setBasicCusNotify();
        }
    }

    private void setBasicCusNotify() {
        // 创建
        BasicCustomPushNotification cusNot = new BasicCustomPushNotification();
        // 设置通知到达后是否清除，是否响铃等功能
        cusNot.setRemindType(3);
        // 设置状态栏小图标
        cusNot.setStatusBarDrawable(R.drawable.logo_120);
        // 应用
        CustomNotificationBuilder.getInstance().setCustomNotification(ADVANCED_CUSTOM_NOTIF_ID, cusNot);
    }

    /**
     * Builds a layout-based style from layout_notification_cus_notify, binding its icon and title
     * view ids, and uses logo_120 as the icon.
     */
    private void setAdvCusNotify() {
        // 创建
        AdvancedCustomPushNotification cusNot = new AdvancedCustomPushNotification(
                R.layout.layout_notification_cus_notify
                , R.id.notification_icon
                , R.id.notification_title
                , 0
        );
        cusNot.setServerOptionFirst(true);
        cusNot.setIcon(R.drawable.logo_120);
        // 应用
        CustomNotificationBuilder.getInstance().setCustomNotification(ADVANCED_CUSTOM_NOTIF_ID, cusNot);
    }

    /**
     * 获取进程号对应的进程名
     *
     * @param context 上下文
     * @param pid     进程号
     * @return 进程名
     */
    public static String getProcessName(Context context, int pid) {
        // Scans the running processes for the entry whose pid matches and returns its name. If pid
        // 1234 is not in the list, the loop ends and null is returned.
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = mActivityManager
                .getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningAppProcesses) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    static {
        //设置全局的Header构建器
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            // The static block runs when the class loads, before any activity exists, so these
            // creators are in place for every refresh layout built later.
            @Override
            public RefreshHeader createRefreshHeader(Context context, RefreshLayout layout) {
                // Runs for each layout the creator serves, setting colorPrimary and white as its
                // primary colors before the header is returned.
                layout.setPrimaryColorsId(R.color.colorPrimary, android.R.color.white);//全局设置主题颜色
                return new ClassicsHeader(context);//指定为经典Header
            }
        });
        //设置全局的Footer构建器
        SmartRefreshLayout.setDefaultRefreshFooterCreator(new DefaultRefreshFooterCreator() {
            // Builds a ClassicsFooter with drawable size 20 for each layout; unlike the header
            // creator, it sets no colors.
            @Override
            public RefreshFooter createRefreshFooter(Context context, RefreshLayout layout) {
                //指定为经典Footer
                return new ClassicsFooter(context).setDrawableSize(20);
            }
        });
    }

}
