// Stand-in for the Baidu map SDK's overlay options base (com.baidu.mapapi.map.OverlayOptions), which
// is not served: see mapapi/SDKInitializer.java.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
