// Stand-in for the Baidu map SDK's map view (com.baidu.mapapi.map.MapView), which is not served: see
// mapapi/SDKInitializer.java. A plain view that keeps what is put on it: its BaiduMap holds the
// overlays, my-location data and map target the app sets; no map is drawn.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final BaiduMap map = new BaiduMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaiduMap getMap() {
        return map;
    }

    /** Lifecycle hooks the activity forwards; there is no rendering to pause, resume or free. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
