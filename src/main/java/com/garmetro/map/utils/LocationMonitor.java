/*
 * Singleton that takes continuous fixes from the AMap location SDK, converts them from GCJ-02 to
 * WGS-84 where AMap data applies, and keeps the fix of the active provider as the current
 * location, announced through EventPublisher as "LocationChanged". After each published fix it
 * looks up the area through GeocodeManager, from its cache or by an asynchronous reverse geocode.
 * It announces "LocationAreaInfoChanged" when the area differs and saves the latest area to
 * preferences. Network recovery re-runs the area lookup, and compass heading changes re-announce
 * the location. The compass heading is written into the bearing when the location is read. Init
 * starts the updates; getInstance only builds the singleton and hooks up the compass.
 */
package com.garmetro.map.utils;

import android.location.Location;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.GeocodeAreaEntity;
import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.manager.GeocodeManager;
import com.garmetro.map.network.AnalyticsApi;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.coordinate.CoordinateTransform;
import com.mapbox.mapboxsdk.geometry.LatLng;

public final class LocationMonitor implements AMapLocationListener, EventObserver, CompassSensor.CompassHeadingListener {
    private static final String TAG = "LocationMonitor";
    /**
     * Last area written to preferences, compared so that an unchanged area is not written again.
     */
    private static GeocodeAreaEntity lastGeocodeArea;
    private static LocationMonitor instance;
    private static final LocationMonitorLocationProvider DEFAULT_PROVIDER = LocationMonitorLocationProvider.LOCATION_PROVIDER_AMAP;
    private LocationMonitorLocationProvider currentProvider = DEFAULT_PROVIDER;

    /**
     * Last published fix; null before the first fix and after a failed one.
     */
    private Location currentLocation; // 当前位置
    private Location amapLocation; // 高德SDK获取到的位置
    private Location debugLocation; // 模拟的位置

    /**
     * Static, so the launch report goes out once per process, on the first non-null published
     * location.
     */
    private static boolean hasReportedLaunch;

    /**
     * Registration happens in the constructor, which getInstance runs only once, so the monitor is
     * registered for network events a single time.
     */
    private LocationMonitor() {
        super();
        EventPublisher.addObserver(this, "NetworkStatusChanged");
    }

    /**
     * init monitoring user location
     */
    public static void Init() {
        LocationMonitor monitor = LocationMonitor.getInstance();
        // The client lives only in this local variable; each call to Init builds and starts
        // another one with the same listener.
        AMapLocationClient client = new AMapLocationClient(CKMapApplication.getContext());
        client.setLocationListener(monitor);
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setNeedAddress(false);
        option.setOnceLocation(false);
        option.setWifiScan(false);
        option.setMockEnable(false);
        // Continuous high-accuracy updates every 2000 ms, without address lookup, Wi-Fi scanning
        // or mock locations.
        option.setInterval(2000L);
        client.setLocationOption(option);
        client.startLocation();
    }

    private void restartLocating() {
        this.startLocating();
    }

    /**
     * Same client setup as Init, with this instance as the listener.
     */
    private void startLocating() {
        AMapLocationClient client = new AMapLocationClient(CKMapApplication.getContext());
        client.setLocationListener(this);
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setNeedAddress(false);
        option.setOnceLocation(false);
        option.setWifiScan(false);
        option.setMockEnable(false);
        option.setInterval(2000L);
        client.setLocationOption(option);
        client.startLocation();
    }

    public enum LocationMonitorLocationProvider {
        LOCATION_PROVIDER_AMAP,
        LOCATION_PROVIDER_DEBUG
    }

    /**
     * The first call also passes the new monitor to CompassSensor so heading callbacks reach
     * onCompassHeadingChanged.
     */
    public static LocationMonitor getInstance() {
        if (LocationMonitor.instance == null) {
            LocationMonitor.instance = new LocationMonitor();
            CompassSensor.Init(LocationMonitor.instance);
        }
        return LocationMonitor.instance;
    }

    public final LocationMonitorLocationProvider getCurrentLocationProvider() {
        return this.currentProvider;
    }

    /**
     * set current location provider
     *
     * @param provider current location provider
     */
    private void setCurrentLocationProvider(LocationMonitorLocationProvider provider) {
        // Switching to AMap drops any debug fix and republishes the last AMap fix; switching to
        // debug republishes the debug fix.
        this.currentProvider = provider;
        Location location = this.currentLocation;
        switch (provider) {
            case LOCATION_PROVIDER_AMAP:
                this.debugLocation = null;
                location = this.amapLocation;
                break;
            case LOCATION_PROVIDER_DEBUG:
                location = this.debugLocation;
                break;
            default:
                break;
        }
        this.onLocationForProvider(location, provider);
    }

    public final Location getCurrentLocation() {
        // The heading is written into the stored Location itself, so the returned object is the
        // same instance with its bearing updated on every read.
        if (this.currentLocation != null && CompassSensor.getInstance().isSensorAvailable()) {
            this.currentLocation.setBearing((float) CompassSensor.getInstance().getMagneticHeading());
        }
        return this.currentLocation;
    }

    public final LatLng getLatLng() {
        return (this.currentLocation == null) ? null : new LatLng(this.currentLocation.getLatitude(), this.currentLocation.getLongitude());
    }

    public final GeocodeAreaEntity getCurrentLocationAreaInfo() {
        LatLng latLng = this.getLatLng();
        // Reads only GeocodeManager's cache, so this is null until the area for the current point
        // has been resolved.
        return (latLng == null) ? null : GeocodeManager.getInstance().getAreaInfo(latLng);
    }

    public final Location getDebugLocation() {
        return this.debugLocation;
    }

    public final Location getAmapLocation() {
        return this.amapLocation;
    }

    public final void startSimulateLocation(Location location) {
        new StringBuilder("startSimulateLocation: ").append(describeLocation(location));
    }

    public final void stopSimulateLocation() {
    }

    private void onLocationForProvider(Location location, LocationMonitorLocationProvider provider) {
        new StringBuilder("onLocationChangedWithProvider: ").append(describeLocation(location)).append("; LocationMonitorProvider: ").append(provider);
        // In debug mode only the debug fix is published, whatever provider reported; otherwise a
        // fix passes only when its provider is the active one.
        if (this.currentProvider == LocationMonitorLocationProvider.LOCATION_PROVIDER_DEBUG) {
            this.publishLocation(this.debugLocation);
        } else if (this.currentProvider == provider) {
            this.publishLocation(location);
        }
    }

    private void publishLocation(Location location) {
        // Nothing happens only when both the old and the new location are null, so a run of failed
        // fixes announces the loss once.
        if ((this.currentLocation != null) || (location != null)) {
            new StringBuilder("publishLocation: ").append(describeLocation(location));
            // The old point is captured before the overwrite so updateAreaInfo can compare old and
            // new areas.
            LatLng previousLatLng = (this.currentLocation == null) ? null : new LatLng(this.currentLocation.getLatitude(), this.currentLocation.getLongitude());
            this.currentLocation = location;
            LatLng newLatLng = (this.currentLocation == null) ? null : new LatLng(this.currentLocation.getLatitude(), this.currentLocation.getLongitude());
            if (newLatLng == null) {
                // A null fix is still announced so listeners learn the location was lost.
                EventPublisher.publishEvent("LocationChanged", null);
            } else {
                if (!hasReportedLaunch) {
                    hasReportedLaunch = true;
                    AnalyticsApi.reportAppLaunch(newLatLng);
                }
                Analytics.setLocation(newLatLng.getLatitude(), newLatLng.getLongitude());
                EventPublisher.publishEvent("LocationChanged", null);
            }
            // Runs after the location event for both null and non-null fixes.
            this.updateAreaInfo(previousLatLng, newLatLng);
            return;
        }
    }

    private void updateAreaInfo(LatLng previousLatLng, LatLng newLatLng) {
        // With no location the area is announced as changed without any lookup.
        if (newLatLng == null) {
            EventPublisher.publishEvent("LocationAreaInfoChanged", null);
            return;
        }
        GeocodeManager cache = GeocodeManager.getInstance();
        // The old area comes from the cache only; an uncached old point counts as no area, so any
        // new area then counts as changed.
        GeocodeAreaEntity previousArea = (previousLatLng == null) ? null : cache.getAreaInfo(previousLatLng);
        GeocodeAreaEntity newArea = cache.getAreaInfo(newLatLng);
        if (newArea == null) {
            // On a cache miss the lookup is asynchronous; the callback keeps the old area to
            // decide later whether to announce.
            cache.reverseGeocodeToArea(this, newLatLng, new AreaLookupCallback(newLatLng, previousArea));
        } else {
            if (!newArea.equals(previousArea)) {
                EventPublisher.publishEvent("LocationAreaInfoChanged", null);
            }
            saveLastGeocodeArea(newArea);
        }
    }

    @Override
    public final void onLocationChanged(AMapLocation location) {
        new StringBuilder("amapLocationChanged: ").append(describeLocation(location));
        // A fix with a non-zero error code is treated as no fix, so it replaces the previous AMap
        // fix with null.
        if ((location != null) && (location.getErrorCode() != 0)) {
            location = null;
        }
        this.amapLocation = location;
        // Converted only where AMap data is available. The conversion takes longitude before
        // latitude and overwrites the coordinates in place; location and amapLocation are the same
        // object, so the converted values are what gets published.
        if ((this.amapLocation != null) && (CoordinateConverter.isAMapDataAvailable(this.amapLocation.getLatitude(), this.amapLocation.getLongitude()))) {
            LatLng wgs84 = CoordinateTransform.gcj02_to_wgs84(this.amapLocation.getLongitude(), this.amapLocation.getLatitude());
            this.amapLocation.setLatitude(wgs84.getLatitude());
            this.amapLocation.setLongitude(wgs84.getLongitude());
        }
        this.onLocationForProvider(location, LocationMonitorLocationProvider.LOCATION_PROVIDER_AMAP);
    }

    /**
     * Builds a one-line summary, or "null" for a null location.
     */
    private static String describeLocation(Location location) {
        String description = "null";
        if (location != null) {
            description = "provider: " + location.getProvider() +
                    "; lat&lng: " + location.getLatitude() + "," + location.getLongitude() +
                    "; accuracy: " + location.getAccuracy() +
                    "; time: " + location.getTime();
            // AMap fixes also carry their error code.
            if (location instanceof AMapLocation) {
                description = description + "; errorCode: " + ((AMapLocation) location).getErrorCode();
            }
        }
        return description;
    }

    @Override
    public final void onObserverEvent(String event, Object ignored) {
        // When the network comes back, the area is recomputed with no previous point. A cached
        // area is therefore always announced, and a cache miss starts a reverse geocode.
        if (event.equals("NetworkStatusChanged")) {
            if (NetworkMonitor.getInstance().isNetworkOK()) {
                LatLng latLng = (this.currentLocation == null) ? null : new LatLng(this.currentLocation.getLatitude(), this.currentLocation.getLongitude());
                this.updateAreaInfo(null, latLng);
            }
        }
    }

    @Override
    public final void onCompassHeadingChanged(double heading) {
        // Re-announces only when a location exists; listeners get the new heading as the bearing
        // through getCurrentLocation.
        if (this.currentLocation != null) {
            EventPublisher.publishEvent("LocationChanged", null);
        }
    }

    /**
     * Handles an asynchronous reverse geocode. A result is always saved, but it is announced only
     * if key still equals the current point, so an answer for a position already left stays
     * silent.
     */
    final class AreaLookupCallback extends GeocodeManager.GeocodeCallback {
        private GeocodeAreaEntity previousArea;

        private AreaLookupCallback(Object requestLocation, GeocodeAreaEntity previousArea) {
            super(requestLocation);
            this.previousArea = previousArea;
        }

        @Override
        public final void onSuccess(Object result) {
            GeocodeAreaEntity area = (GeocodeAreaEntity) result;
            saveLastGeocodeArea(area);
            // Example: the old area is A, the lookup returns B and the monitor has not moved, so
            // the change is announced; if it returns A, nothing is announced.
            if (key.equals(LocationMonitor.this.getLatLng()) && !area.equals(this.previousArea)) {
                EventPublisher.publishEvent("LocationAreaInfoChanged", null);
            }
        }

        private void onAreaResolved(GeocodeAreaEntity area) {
            saveLastGeocodeArea(area);
            if (key.equals(LocationMonitor.this.getLatLng()) && !area.equals(this.previousArea)) {
                EventPublisher.publishEvent("LocationAreaInfoChanged", null);
            }
        }

        @Override
        public final void onFail() {
            // A failure matters only when an area was known before, since the area is now
            // unresolved where it used to be known.
            if (key.equals(LocationMonitor.this.getLatLng()) && this.previousArea != null) {
                EventPublisher.publishEvent("LocationAreaInfoChanged", null);
            }
        }
    }

    /**
     * Null and unchanged areas are skipped; otherwise the area name and its cities, serialized to
     * JSON with fastjson, are stored.
     */
    private static void saveLastGeocodeArea(GeocodeAreaEntity area) {
        if ((area != null) && (!area.equals(LocationMonitor.lastGeocodeArea))) {
            LocationMonitor.lastGeocodeArea = area;
            String citiesJson = JSON.toJSONString(area.cities);
            AppPreferences.setUserLastGeocode(area.area, citiesJson);
        }
    }
}
