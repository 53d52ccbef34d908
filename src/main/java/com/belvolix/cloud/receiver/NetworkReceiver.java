/*
 * Listens for connectivity broadcasts and relays a package-local network_change broadcast when a
 * connection is up. The static MainActivity.isNetworkUpdate flag decides whether a given event
 * sends it.
 */
package com.belvolix.cloud.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belvolix.cloud.activity.MainActivity;
import com.belvolix.cloud.base.BaseApplication;
import com.belvolix.cloud.utils.LogUtil;

public class NetworkReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkReceiver.class.getSimpleName();
    ConnectivityManager connectionManager=null;
    NetworkInfo networkInfo = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Uses the application context from BaseApplication, not the receiver's, and refills both
        // fields on every event.
        connectionManager = (ConnectivityManager)BaseApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectionManager.getActiveNetworkInfo();
        LogUtil.d(TAG, "NetworkReceiver onReceive 网络监听");

        // A broadcast goes out only when connected and the flag was false. Example: two connected
        // events in a row give one broadcast, because the first sets the flag and the second only
        // clears it. A third connected event broadcasts again, and any disconnect or null network
        // also clears the flag.
        if(MainActivity.isNetworkUpdate || networkInfo == null || !networkInfo.isConnected()){
            MainActivity.isNetworkUpdate = false;
        }else{
            LogUtil.d(TAG, "NetworkReceiver onReceive 广播主页");
            MainActivity.isNetworkUpdate = true;
            Intent mIntent = new Intent("network_change");
            mIntent.setPackage(context.getPackageName());
            context.sendBroadcast(mIntent);
        }
    }
}
