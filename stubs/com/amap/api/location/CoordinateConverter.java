// Stand-in for AMap (Gaode) location SDK's CoordinateConverter: AMap can't be had from Maven
// Central. The real SDK returns China-offset (GCJ-02) fixes where it has AMap data; this stand-in
// client passes the device's WGS-84 fixes through everywhere, so it has no AMap data anywhere.
package com.amap.api.location;

public class CoordinateConverter {
    public static boolean isAMapDataAvailable(double latitude, double longitude) {
        return false;
    }
}
