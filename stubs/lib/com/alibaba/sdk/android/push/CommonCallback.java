// Stand-in for the Aliyun push SDK's result callback (com.alibaba.sdk.android.push.CommonCallback),
// which is not served: see MessageReceiver.
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
