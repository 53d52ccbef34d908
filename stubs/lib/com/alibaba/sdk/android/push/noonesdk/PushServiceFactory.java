// Stand-in for the Aliyun push SDK's factory (com.alibaba.sdk.android.push.noonesdk.PushServiceFactory),
// which is not served: see MessageReceiver. It does not rebuild the push service: "registering" only
// gives the install a device id, a random id made once and kept in SharedPreferences. PushChannel
// delivers the pushes sent to that id.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public class PushServiceFactory {

    private static final Service SERVICE = new Service();

    public static void init(Context context) {
        SERVICE.setContext(context);
    }

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }

    /** The context given by init or register; null before. Used by PushChannel. */
    static Context context() {
        return SERVICE.context();
    }

    private static class Service implements CloudPushService {
        private static final String PREFS = "cloud_push_service";
        private static final String KEY_DEVICE_ID = "device_id";

        private Context context;

        synchronized void setContext(Context context) {
            Context app = context.getApplicationContext();
            this.context = app != null ? app : context;
        }

        synchronized Context context() {
            return context;
        }

        @Override
        public void register(Context context, final CommonCallback callback) {
            setContext(context);
            final String deviceId = getDeviceId();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(deviceId);
                }
            });
        }

        @Override
        public synchronized String getDeviceId() {
            if (context == null) {
                return null;
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_DEVICE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_DEVICE_ID, id).apply();
            }
            return id;
        }
    }
}
