// Stand-in for the Baidu map SDK's map controller (com.baidu.mapapi.map.BaiduMap), which is not
// served: see mapapi/SDKInitializer.java. It keeps what the app sets: the overlays added, whether
// my-location is shown and its data, and the target of the last map status update.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    private final List<Overlay> overlays = new ArrayList<>();
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private LatLng target;

    BaiduMap() {
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = new Overlay(options);
        overlays.add(overlay);
        return overlay;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    /** Moves the map to the update's target (at once: there is nothing to animate). */
    public void animateMapStatus(MapStatusUpdate update) {
        target = update.target;
    }

    /** What is on the map, in the order it was put there. */
    public List<Overlay> getOverlays() {
        return new ArrayList<>(overlays);
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public MyLocationData getLocationData() {
        return myLocationData;
    }

    /** Where the map is centred: the target of the last map status update, or null. */
    public LatLng getTarget() {
        return target;
    }
}
