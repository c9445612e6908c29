/*
 * Holds the main map's selected city and its camera position (zoom, latitude, longitude).
 * setCityCode checks a code through AreasManager and remembers the previous code. It records the
 * city as viewed on MainMapStatusManager's singleton and publishes "SelectedCityChanged" when the
 * code moved. It then logs an analytics event. The camera is kept in a nested MapLocation that
 * setMapLocation updates in place.
 */
package com.garmetro.map.entity;

import android.text.TextUtils;

import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.network.ReportApi;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.EventPublisher;

import java.util.HashMap;

public class MainMapStatus {

    private static final String TAG = "MainViewModeStatus";
    protected String cityCode;
    private String prevCityCode;
    private MapLocation mapLocation;
    private String changeCityType;

    public MainMapStatus(String cityCode, MapLocation mapLocation) {
        this.cityCode = cityCode;
        this.mapLocation = mapLocation;
    }

    public String getCityCode() {
        return cityCode;
    }

    public CityEntity getCityEntity() {
        return AreasManager.getCityEntity(cityCode);
    }

    public void setCityCode(String cityCode, String changCityType) {
        CityEntity cityEntity = AreasManager.getCityEntity(cityCode);
        // Unknown or hidden codes return without touching any state; they are reported only when a
        // change type is given and the code does not contain "misc".
        if (cityEntity == null || cityEntity.status == CityEntity.STATUS_HIDDEN) {
            if (!TextUtils.isEmpty(changCityType) && !cityCode.contains("misc")) {
                HashMap customData = new HashMap<>(1);
                customData.put("changCityType", changCityType);
                ReportApi.reportMessage("setCurrentCityCode",
                        "No city found for city code:" + cityCode, customData);
            }
            return;
        }

        boolean needChange = false;
        // Because && binds tighter than ||, this runs when the stored code is non-null and
        // differs, or whenever prevCityCode is still null, so the first accepted call counts as a
        // change even for the same code.
        if (this.cityCode != null && !this.cityCode.equals(cityCode) || prevCityCode == null) {
            prevCityCode = this.cityCode;
            this.cityCode = cityCode;
            needChange = true;
        }
        // The change type, the viewed-city record and the analytics event run on every accepted
        // call, even when the code is unchanged.
        changeCityType = changCityType;
        MainMapStatusManager.getInstance().addViewedCity(cityCode);

        if (needChange) {
            EventPublisher.publishEvent("SelectedCityChanged", null);
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("by", changCityType);
        Analytics.onEvent("change_city_normal", params);
    }

    public String getPrevCityCode() {
        return prevCityCode;
    }

    public String getAreaCode() {
        return AreasManager.getAreaCode(getCityCode());
    }

    public MapLocation getMapLocation() {
        return mapLocation;
    }

    /**
     * Mutates the existing MapLocation rather than replacing it, so a reference earlier returned
     * by getMapLocation sees the new values.
     */
    public void setMapLocation(double zoom, double lat, double lng) {
        if (mapLocation == null) {
            mapLocation = new MapLocation(zoom, lat, lng);
        } else {
            mapLocation.lat = lat;
            mapLocation.lng = lng;
            mapLocation.zoom = zoom;
        }
    }

    public String getChangeCityType() {
        return changeCityType;
    }

    @Override
    public String toString() {
        return this.cityCode + " MapLocation: " + mapLocation + " Prev citycode: " + prevCityCode;
    }

    public static class MapLocation {
        double zoom;
        double lat;
        double lng;

        public MapLocation(double zoom, double lat, double lng) {
            this.zoom = zoom;
            this.lat = lat;
            this.lng = lng;
        }

        public double getZoom() {
            return zoom;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }

        @Override
        public String toString() {
            // For example, zoom 12.5 and lat 31.2 print as "Z: 12.50 Lat: 31.20000".
            return String.format("Z: %.2f Lat: %.5f Lng: %.5f", zoom, lat, lng);
        }

    }
}
