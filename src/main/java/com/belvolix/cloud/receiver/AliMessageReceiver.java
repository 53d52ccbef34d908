/*
 * Receives push SDK callbacks for notifications. A notification that arrives with extras is stored
 * as a PushMessage through processCustomMessage, with the same fields the popup activity saves.
 * Opening a notification from the tray starts MainActivity with the title and the raw extra
 * string. The message, removal, in-app and no-action callbacks only log or do nothing.
 */
package com.belvolix.cloud.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.belvolix.cloud.activity.MainActivity;
import com.belvolix.cloud.pojo.PushMessage;
import com.belvolix.cloud.utils.LogUtil;

import java.util.Date;
import java.util.Map;

public class AliMessageReceiver extends MessageReceiver {
    // 消息接收部分的LOG_TAG
    public static final String TAG = AliMessageReceiver.class.getSimpleName();

    @Override
    protected void onNotification(Context context, String title, String summary,
                                  Map<String, String> extraMap) {
        LogUtil.i(TAG, "收到一条推送通知 ： " + title + ", summary:" + summary);
        if(extraMap!=null){
            // A missing or non-numeric devdbid or eventpushid makes Integer.parseInt throw
            // NumberFormatException, so nothing is stored.
            int dbid =  Integer.parseInt(extraMap.get("devdbid"));
            int pushId =  Integer.parseInt(extraMap.get("eventpushid"));
            processCustomMessage(context,title,dbid,pushId);
        } else {
            LogUtil.i(TAG, "@收到通知 && 自定义消息为空");
        }

    }

    @Override
    protected void onMessage(Context context, CPushMessage message) {

    }

    @Override
    protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        LogUtil.i(TAG, "从通知栏打开一条推送通知 onNotificationOpened ： " + title + ", summary:" + summary);
        Bundle extras = new Bundle();
        extras.putString("notification_title", title);
        // Here the SDK already supplies extraMap as a String, so it is forwarded as is, unlike the
        // map form in onNotification.
        extras.putString("notification_extra",  extraMap);

        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.putExtras(extras);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.putExtras(extras);
        mainIntent.setComponent(new ComponentName(context, MainActivity.class.getCanonicalName()));
        // NEW_TASK is needed because the given context is a receiver context, not an activity.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        context.startActivity(mainIntent);
    }

    @Override
    protected void onNotificationRemoved(Context context, String messageId) {

    }

    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        //在应用里面收到通知时触发。
        LogUtil.i(TAG, "onNotificationReceivedInApp ： " + title + ", summary:" + summary);

    }

    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extra) {
        LogUtil.i(TAG, "onNotificationClickedWithNoAction ： " + title + ", summary:" + summary);
        //无跳转行为时触发回调。
    }

    /**
     * Saves one record per arriving notification, stamped with the current time and read flag 0.
     * It is reached only after both ids have parsed in onNotification.
     */
    private void processCustomMessage(Context context ,String title,int dbid,int pushId){

        //保存推送内容
        PushMessage pushMessage = new PushMessage();
        pushMessage.setDevdbid(dbid);
        pushMessage.setAlert(title);
        pushMessage.setPushid(pushId);
        pushMessage.setDate(new Date());
        pushMessage.setRead(0);
        pushMessage.save();
    }
}
