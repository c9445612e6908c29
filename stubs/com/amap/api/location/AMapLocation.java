// Stand-in for AMap (Gaode) location SDK's AMapLocation: AMap can't be had from Maven Central.
// A fix as the stand-in client delivers it: the device's Location plus AMap's error code.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private int errorCode;

    public AMapLocation(Location location) {
        super(location);
    }

    public AMapLocation(String provider) {
        super(provider);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
