// Stand-in for the Baidu map SDK's overlay (com.baidu.mapapi.map.Overlay), which is not served: see
// mapapi/SDKInitializer.java. An overlay added to a BaiduMap; it keeps the options it was made from.
package com.baidu.mapapi.map;

public class Overlay {
    final OverlayOptions options;

    Overlay(OverlayOptions options) {
        this.options = options;
    }

    public OverlayOptions getOptions() {
        return options;
    }
}
