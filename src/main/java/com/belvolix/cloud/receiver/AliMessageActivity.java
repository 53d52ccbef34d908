/*
 * Handles a tap on a system notification shown through the push SDK's popup activity. When the
 * notification carries extras, it stores a PushMessage built from the title and two numeric
 * extras, then starts MainActivity as a launcher intent. It finishes itself on every path, so the
 * popup never stays on screen.
 */
package com.belvolix.cloud.receiver;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.sdk.android.push.AndroidPopupActivity;
import com.belvolix.cloud.activity.MainActivity;
import com.belvolix.cloud.pojo.PushMessage;
import com.belvolix.cloud.utils.LogUtil;

import java.util.Date;
import java.util.Map;

/**
 * 阿里推送弹出
 */
public class AliMessageActivity extends AndroidPopupActivity {

    /**
     * 为了日志显示，一般情况下直接改为自己的类名方便查找日志
     */
    private static final String TAG = AliMessageActivity.class.getSimpleName();

    @Override
    protected void onSysNoticeOpened(String title, String summary, Map<String, String> extraMap) {
        LogUtil.d(TAG, "onSysNoticeOpened:" + title +","+ summary +","+ extraMap);

        // If extraMap is null, nothing is saved or launched, and the popup only closes.
        if(extraMap!=null){
            // Both extras must hold decimal integers. A missing key passes null to
            // Integer.parseInt, which throws NumberFormatException before anything is saved or
            // launched.
            int dbid =  Integer.parseInt(extraMap.get("devdbid"));
            int pushId =  Integer.parseInt(extraMap.get("eventpushid"));
            //保存推送内容
            PushMessage pushMessage = new PushMessage();
            pushMessage.setDevdbid(dbid);
            pushMessage.setAlert(title);
            pushMessage.setPushid(pushId);
            pushMessage.setDate(new Date());
            pushMessage.setRead(0);
            pushMessage.save();

            Bundle extras = new Bundle();
            extras.putString("notification_title", title);
            // The extras map travels only as its toString() text, not as separate keys.
            extras.putString("notification_extra",  extraMap.toString());

            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.putExtras(extras);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.putExtras(extras);
            mainIntent.setComponent(new ComponentName(getApplicationContext(), MainActivity.class.getCanonicalName()));
            // NEW_TASK is required because the start goes through the application context rather
            // than this activity.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            getApplicationContext().startActivity(mainIntent);
        }

        finish();
    }

}
