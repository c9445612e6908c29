/*
 * Holds the per-mode state of the main view: the selected city code, the one before it, the map
 * camera position and whether the view has been shown. setCityCode checks a new code against
 * AreasManager. Unknown or hidden codes are reported to ReportApi unless no change type is given
 * or the code contains "misc". Otherwise it swaps the current and previous codes, records the city
 * as viewed, publishes SelectedCityChanged only when a swap happens and logs an analytics event.
 * The nested MapLocation holds zoom, latitude and longitude and is updated in place once it
 * exists.
 */
package com.garmetro.map.entity;

import androidx.annotation.Nullable;
import android.text.TextUtils;

import com.garmetro.map.constants.MainViewMode;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.network.ReportApi;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.EventPublisher;

import java.util.HashMap;

public class MainViewModeStatus {
    private static final String TAG = "MainViewModeStatus";
    private MainViewMode mode;
    protected String cityCode;
    protected String prevCityCode;
    protected MapLocation mapLocation;
    private boolean hasBeenDisplayed;
    private String changeCityType;

    public MainViewModeStatus(MainViewMode mode, String cityCode, boolean hasBeenDisplayed, MapLocation mapLocation) {
        this.mode = mode;
        this.cityCode = cityCode;
        this.hasBeenDisplayed = hasBeenDisplayed;
        this.mapLocation = mapLocation;
    }

    public String getCityCode() {
        return cityCode;
    }

    public CityEntity getCityEntity() {
        return AreasManager.getCityEntity(cityCode);
    }

    public void setCityCode(String cityCode, @Nullable String changCityType) {

        boolean isPreCityCode = false;
        CityEntity cityEntity = AreasManager.getCityEntity(cityCode);
        // A missing or hidden city aborts the change, and the current and previous codes stay as
        // they are.
        if (cityEntity == null || cityEntity.status == CityEntity.STATUS_HIDDEN) {
            new StringBuilder("No city found for city code: ").append(cityCode)
                    .append("! set current city code failed!changCityType:").append(changCityType);
            //noinspection ConstantConditions
            if (TextUtils.isEmpty(changCityType) || cityCode.contains("misc")) {
                return;
            }

            HashMap exValues = new HashMap(1);
            exValues.put("changCityType", changCityType);
            exValues.put("mode", "" + mode.getValue());
            ReportApi.reportMessage("setCurrentCityCode", "No city found for city code:" + cityCode, exValues);
            return;
        }

        // Swaps when the code differs from the current one, or on any call while prevCityCode is
        // still null. For example, with current "A", prev null and new "A", prev becomes "A" and
        // the event fires even though the city is the same. A second call with "A" then changes
        // nothing.
        if ((this.cityCode != null && !this.cityCode.equals(cityCode)) || this.prevCityCode == null) {
            this.prevCityCode = this.cityCode;
            this.cityCode = cityCode;
            isPreCityCode = true;
        }

        // The change type, the viewed-city record and the analytics event are updated on every
        // accepted call, even when no swap happened.
        this.changeCityType = changCityType;
        MainMapStatusManager.getInstance().addViewedCity(cityCode);
        if (isPreCityCode) {
            EventPublisher.publishEvent("SelectedCityChanged", mode.getValue());
        }

        // report analytics
        String event = mode == MainViewMode.MAP ? "change_city_normal" : "change_city_image";
        HashMap<String, String> map = new HashMap<>();
        map.put("by", changCityType);
        Analytics.onEvent(event, map);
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
     * The existing MapLocation is mutated in place, so any reference obtained earlier from
     * getMapLocation sees the new values. Note the argument order is zoom, lat, lng.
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

    public MainViewMode getMode() {
        return mode;
    }

    public String getChangeCityType() {
        return changeCityType;
    }

    public void setHasBeenDisplayed() {
        hasBeenDisplayed = true;
    }

    public boolean hasBeenDisplayed() {
        return hasBeenDisplayed;
    }

    @Override
    public String toString() {
        return mode + ": " + cityCode
                + " MapLocation: " + mapLocation + " Prev citycode: " + prevCityCode + " HasBeenDisplayed: " + hasBeenDisplayed;
    }

    /**
     * The fields are package-private, so the enclosing class can overwrite them directly;
     * elsewhere they are read through the getters.
     */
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
            return String.format("Z: %.2f Lat: %.5f Lng: %.5f", zoom, lat, lng);
        }
    }
}
