// Stand-in for the Baidu location SDK's options (com.baidu.location.LocationClientOption), which is
// not served: see LocationClient.java. Keeps what is set; LocationClient uses the scan span.
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    String coorType;
    /** Milliseconds between fixes; 0 for a single fix. */
    int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** Coordinate system of the fixes, e.g. "bd09ll". */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
