// Stand-in for the Baidu map SDK's map status change (com.baidu.mapapi.map.MapStatusUpdate), which is
// not served: see mapapi/SDKInitializer.java. Holds the target the map moves to.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
    final LatLng target;

    MapStatusUpdate(LatLng target) {
        this.target = target;
    }
}
