// Stand-in for the Aliyun push SDK's style registry
// (com.alibaba.sdk.android.push.notification.CustomNotificationBuilder), which is not served: see
// MessageReceiver. It keeps each style under its id; a later style with the same id replaces the
// earlier one.
package com.alibaba.sdk.android.push.notification;

import android.util.SparseArray;

public class CustomNotificationBuilder {

    private static final CustomNotificationBuilder INSTANCE = new CustomNotificationBuilder();

    private final SparseArray<BasicCustomPushNotification> notifications = new SparseArray<>();

    public static CustomNotificationBuilder getInstance() {
        return INSTANCE;
    }

    public synchronized void setCustomNotification(int id, BasicCustomPushNotification notification) {
        notifications.put(id, notification);
    }
}
