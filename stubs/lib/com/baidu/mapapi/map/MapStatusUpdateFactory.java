// Stand-in for the Baidu map SDK's status change factory
// (com.baidu.mapapi.map.MapStatusUpdateFactory), which is not served: see mapapi/SDKInitializer.java.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdateFactory {

    /** Centres the map on the point. */
    public static MapStatusUpdate newLatLng(LatLng latLng) {
        return new MapStatusUpdate(latLng);
    }
}
