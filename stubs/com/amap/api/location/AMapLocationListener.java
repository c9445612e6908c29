// Stand-in for AMap (Gaode) location SDK's AMapLocationListener: AMap can't be had from Maven Central.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
