/*
 * Decides whether a coordinate lies inside one outline polygon read from a GeoJSON asset, using a
 * lazily loaded point list and a single cached result. isInChina first checks the cache: a query
 * within 5000 m of the last tested point gets that point's answer without a polygon test.
 * Otherwise it loads the polygon if needed, runs the ray-casting test and overwrites the cache. A
 * "ReceivedMemoryWarning" event drops the polygon so the next uncached query reloads it, while the
 * cached answer stays. The instance is a lazily created singleton.
 */
package com.garmetro.map.manager;

import android.location.Location;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class LocationToCityManager implements EventObserver {
    private static final String TAG = "LocationToCityManager";
    private static final String CHINA_POLYGONS_FILE = "china-polygons.json";
    /**
     * Reuse radius: a query 4 km from the last tested point returns that point's answer, so
     * results within this distance of the outline can differ from an exact test.
     */
    private static final int CACHE_DISTANCE_METERS = 5000;
    private static LocationToCityManager instance;
    /**
     * Null until the first load and again after a memory warning.
     */
    private ArrayList<LatLng> chinaPolygon;
    /**
     * Only the last point that was actually tested, together with its result.
     */
    private CKLocation cachedLocation;
    /**
     * Scratch Location reused for each distance check, so a lookup does not allocate one.
     */
    private Location tmpLocation = new Location("LocationToCityManager");

    private LocationToCityManager() {
        // Registered in the constructor, so the singleton receives memory warnings for its whole
        // lifetime.
        EventPublisher.addObserver(this, "ReceivedMemoryWarning");
    }

    public static synchronized LocationToCityManager getInstance() {
        if (instance == null) {
            instance = new LocationToCityManager();
        }
        return instance;
    }

    private static boolean isPointInPolygon(List<LatLng> polygon, LatLng point) {
        // Ray casting: each edge crossed by the ray toggles the result
        double lat = point.getLatitude();
        double lng = point.getLongitude();
        boolean c = false;
        int i, j;
        // j trails i and starts at the last vertex, so the closing edge from the last vertex back
        // to the first is also tested; an empty list gives false.
        for (i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            double lat_i = polygon.get(i).getLatitude();
            double lng_i = polygon.get(i).getLongitude();
            double lat_j = polygon.get(j).getLatitude();
            double lng_j = polygon.get(j).getLongitude();
            // An edge counts only when it straddles the point's latitude, which also keeps lat_j -
            // lat_i nonzero. The edge's longitude at that latitude must be east of the point. For
            // a square with corners at 0 and 10 and the point (5,5), only the edge at lng 10
            // toggles, so the result is true.
            if (((lat_i > lat) != (lat_j > lat)) &&
                    (lng < (lng_j - lng_i) * (lat - lat_i) / (lat_j - lat_i) + lng_i)) {
                c = !c;
            }
        }
        return c;
    }

    @Override
    public final void onObserverEvent(final String event, Object obj) {
        // Any other event is ignored.
        if (event.equals("ReceivedMemoryWarning")) {
            clearPolygon();
        }
    }

    public final boolean isInChina(double latitude, double longitude) {
        return this.isInChina(new LatLng(latitude, longitude));
    }

    public final boolean isInChina(LatLng point) {
        // A null point gives false and leaves the cache unchanged.
        if (point == null) {
            return false;
        }

        this.tmpLocation.setLatitude(point.getLatitude());
        this.tmpLocation.setLongitude(point.getLongitude());

        if (this.cachedLocation != null) {
            // distanceTo measures in meters, matching CACHE_DISTANCE_METERS.
            final float distance = this.cachedLocation.distanceTo(this.tmpLocation);
            if (distance < CACHE_DISTANCE_METERS) {
                return this.cachedLocation.isInChina();
            }
        }

        // If loading fails, the call returns false and does not store a result, so the next call
        // tries to load again.
        if (this.chinaPolygon == null && !this.loadPolygon()) {
            return false;
        }

        // The single cache object is moved to the new point instead of being replaced.
        if (this.cachedLocation == null) {
            this.cachedLocation = new CKLocation(point.getLatitude(), point.getLongitude());
        } else {
            this.cachedLocation.setLatitude(point.getLatitude());
            this.cachedLocation.setLongitude(point.getLongitude());
        }
        this.cachedLocation.setInChina(isPointInPolygon(this.chinaPolygon, point));

        return this.cachedLocation.isInChina();
    }

    private void clearPolygon() {
        this.chinaPolygon = null;
    }

    private boolean loadPolygon() {
        InputStream inputStream = null;
        try {
            // The whole asset is read in one read call, into a buffer sized by available().
            inputStream = CKMapApplication.getContext().getAssets().open(CHINA_POLYGONS_FILE);
            byte[] buffer;
            buffer = new byte[inputStream.available()];
            int length = inputStream.read(buffer);
            String outline = new String(buffer, 0, length, "utf-8");
            JSONObject geoJson = JSON.parseObject(outline);
            // Takes the first array under "coordinates" as the outline ring; other rings are
            // ignored.
            final JSONArray coordinates = geoJson.getJSONArray("coordinates").getJSONArray(0);
            this.chinaPolygon = new ArrayList<>(coordinates.size());
            for (int i = 0; i < coordinates.size(); ++i) {
                JSONArray coordinate = coordinates.getJSONArray(i);
                // GeoJSON orders each position as longitude then latitude, so index 1 is the
                // latitude; the values are read as floats.
                LatLng point = new LatLng(coordinate.getFloat(1), coordinate.getFloat(0));
                this.chinaPolygon.add(point);
            }
            return true;
        } catch (Exception e) {
            CKUtil.logExceptionStacktrace(TAG, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    CKUtil.logExceptionStacktrace(TAG, e);
                }
            }
        }
        return false;
    }

    /**
     * Location subclass that keeps the test result with the point, so distanceTo can be used
     * directly on the cache entry.
     */
    static class CKLocation extends Location {
        private boolean inChina;

        public CKLocation(double latitude, double longitude) {
            super(TAG);
            this.setLatitude(latitude);
            this.setLongitude(longitude);
        }

        public boolean isInChina() {
            return this.inChina;
        }

        public void setInChina(boolean inChina) {
            this.inChina = inChina;
        }
    }
}
