// Stand-in for the Aliyun push SDK's notification style
// (com.alibaba.sdk.android.push.notification.BasicCustomPushNotification), which is not served: see
// MessageReceiver. It keeps what is set; this stand-in posts no notifications itself.
package com.alibaba.sdk.android.push.notification;

public class BasicCustomPushNotification {
    /** Whether an arriving notification rings, vibrates, etc. (the app uses 3). */
    private int remindType;
    private int statusBarDrawable;

    public void setRemindType(int remindType) {
        this.remindType = remindType;
    }

    public void setStatusBarDrawable(int statusBarDrawable) {
        this.statusBarDrawable = statusBarDrawable;
    }
}
