// Stand-in for the Baidu map SDK's initializer (com.baidu.mapapi.SDKInitializer), which is not
// served: no registry this build can reach has the Baidu map/location SDKs. Written from the app's
// calls. This map SDK draws no map tiles; initialize keeps the application context, which
// BitmapDescriptorFactory needs to decode resources.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static Context context;

    public static synchronized void initialize(Context ctx) {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
    }

    /** The context given to initialize; throws if it was not called. */
    public static synchronized Context getContext() {
        if (context == null) {
            throw new IllegalStateException("SDKInitializer.initialize(Context) has not been called");
        }
        return context;
    }
}
