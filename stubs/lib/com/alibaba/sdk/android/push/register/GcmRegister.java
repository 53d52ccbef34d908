// Stand-in for the Aliyun push SDK's GCM channel (com.alibaba.sdk.android.push.register.GcmRegister),
// which is not served: see MessageReceiver. There is no vendor channel here: it does nothing.
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public class GcmRegister {
    public static void register(Context context, String sendId, String applicationId) {
    }
}
