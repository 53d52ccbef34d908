// Stand-in for the Aliyun push SDK's Huawei channel (com.alibaba.sdk.android.push.huawei.HuaWeiRegister),
// which is not served: see MessageReceiver. There is no vendor channel here: it does nothing.
package com.alibaba.sdk.android.push.huawei;

import android.content.Context;

public class HuaWeiRegister {
    public static void register(Context context) {
    }
}
