// Stand-in for Baidu's app statistics (com.baidu.mobstat.StatService), which is not served: no
// registry this build can reach has it. Nothing is collected or sent; the members MainActivity calls
// do nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    public static void start(Context context) {
    }

    /** There is no statistics service, so there is no test device id: null. */
    public static String getTestDeviceId(Context context) {
        return null;
    }
}
