// Stand-in for the Aliyun push SDK's Xiaomi channel (com.alibaba.sdk.android.push.register.MiPushRegister),
// which is not served: see MessageReceiver. There is no vendor channel here: it does nothing.
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public class MiPushRegister {
    public static void register(Context context, String appId, String appKey) {
    }
}
