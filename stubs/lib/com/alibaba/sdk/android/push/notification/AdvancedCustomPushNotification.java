// Stand-in for the Aliyun push SDK's layout-based notification style
// (com.alibaba.sdk.android.push.notification.AdvancedCustomPushNotification), which is not served:
// see MessageReceiver. It keeps what is set.
package com.alibaba.sdk.android.push.notification;

public class AdvancedCustomPushNotification extends BasicCustomPushNotification {
    private final int layoutId;
    private final int iconViewId;
    private final int titleViewId;
    private final int textViewId;
    private boolean serverOptionFirst;
    private int icon;

    public AdvancedCustomPushNotification(int layoutId, int iconViewId, int titleViewId, int textViewId) {
        this.layoutId = layoutId;
        this.iconViewId = iconViewId;
        this.titleViewId = titleViewId;
        this.textViewId = textViewId;
    }

    /** Whether the server's settings for a push win over this style's. */
    public void setServerOptionFirst(boolean serverOptionFirst) {
        this.serverOptionFirst = serverOptionFirst;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
