// Stand-in for the Baidu location SDK's client (com.baidu.location.LocationClient), which is not
// served: no registry this build can reach has the Baidu map/location SDKs. Written from
// MapActivity's calls. The location client reports a position from a setting: once started, it
// delivers a BDLocation to each registered listener on the main looper, at once and then every
// scanSpan ms (only once when the span is 0), until stop(). Latitude and longitude come from the
// system properties belvolix.location.lat and belvolix.location.lng (defaults 39.9042 and 116.4074),
// read at each fix and taken to be in the coordinate type asked for; radius and direction are 0.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private static final String PROP_LAT = "belvolix.location.lat";
    private static final String PROP_LNG = "belvolix.location.lng";
    private static final double DEFAULT_LAT = 39.9042;
    private static final double DEFAULT_LNG = 116.4074;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = new BDLocation();
            location.setLatitude(property(PROP_LAT, DEFAULT_LAT));
            location.setLongitude(property(PROP_LNG, DEFAULT_LNG));
            for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(location);
            }
            if (started && option.scanSpan > 0) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }

    private static double property(String name, double fallback) {
        String value = System.getProperty(name);
        return value == null || value.trim().isEmpty() ? fallback : Double.parseDouble(value.trim());
    }
}
