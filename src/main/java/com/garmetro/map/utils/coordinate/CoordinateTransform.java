package com.garmetro.map.utils.coordinate;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Conversion of the GCJ-02 coordinates of Chinese map data back to WGS-84. Both methods take
 * longitude first.
 */
public class CoordinateTransform {
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    public static LatLng wgs84_to_gcj02(double lng, double lat) {
        if (outOfChina(lng, lat)) {
            return new LatLng(lat, lng);
        }
        double[] d = delta(lng, lat);
        return new LatLng(lat + d[1], lng + d[0]);
    }

    /**
     * Inverse of wgs84_to_gcj02 by a first-order correction: the offset at the given point is
     * subtracted.
     */
    public static LatLng gcj02_to_wgs84(double lng, double lat) {
        if (outOfChina(lng, lat)) {
            return new LatLng(lat, lng);
        }
        double[] d = delta(lng, lat);
        return new LatLng(lat - d[1], lng - d[0]);
    }

    private static double[] delta(double lng, double lat) {
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLng, dLat};
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }

    private static boolean outOfChina(double lng, double lat) {
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }
}
