// Stand-in for the Aliyun push SDK's service interface
// (com.alibaba.sdk.android.push.CloudPushService), which is not served: see MessageReceiver. The
// implementation is in noonesdk.PushServiceFactory.
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    /** Registers this install; answers callback.onSuccess(deviceId) later on the main looper. */
    void register(Context context, CommonCallback callback);

    /** This install's device id; null before PushServiceFactory.init or register has had a context. */
    String getDeviceId();
}
