/*
 * Keeps the main map's persisted state: the selected city with an optional map location, the
 * recently viewed cities, and the foreground time spent per city for analytics. All state lives in
 * one private SharedPreferences file. Creating the singleton first migrates two older storage
 * locations, then loads the saved status, then subscribes to city-change and app background and
 * foreground events. Going to background banks the current city and elapsed foreground time as
 * pending. Returning to foreground reports that pending time once it passes three minutes, and a
 * city change reports it for the previous city; reportUseCity clears the pending keys whether or
 * not it sent anything.
 */
package com.garmetro.map.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.constants.MainViewMode;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.MainMapStatus;
import com.garmetro.map.network.AnalyticsApi;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.LimitedQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class MainMapStatusManager implements EventObserver {

    /**
     * addViewedCity trims the queue to this many entries, dropping the oldest.
     */
    private static final int maxViewedCities = 10;
    private static final String tag = "MainMapStatusManager";
    private static MainMapStatusManager instance;
    private static final String prefsName = "MainMapStatusManager";
    private static final String prefCityCodeKey = "PREFS_CITY_CODE";
    private static final String viewedCityCodesKey = "VIEWED_CITY_CODES";
    private static final String legacyPrefsName = "org.andnav.osm.prefs";
    private static final String mapStatusKey = "map_status";
    private static final String pendingCityCodeKey = "SP_PENDING_USE_CITY_CODE";
    private static final String pendingCityDurationKey = "SP_PENDING_USE_CITY_DURATION";
    private static final String transferredKey = "transferred";
    private static final String transferredV4Key = "transferred_v4.0_4000";

    /**
     * Time in ms of the last foreground entry or city change; 0 means none yet in this process,
     * and then no elapsed time is added.
     */
    private long lastResumeTime;
    /**
     * Recent resume and city-change times, joined into every usage report.
     */
    private LimitedQueue<Long> usageTimestamps;
    private SharedPreferences prefs;
    /**
     * Lazily parsed from the comma-joined pref, most recent city first.
     */
    private Deque<String> viewedCityQueue;
    private MainMapStatus mapStatus;
    /**
     * Filled by setModeHasBeenDisplayed; kept in memory only and never written to prefs.
     */
    private final Set<MainViewMode> displayedModes = EnumSet.noneOf(MainViewMode.class);

    private MainMapStatusManager() {
        this.lastResumeTime = 0;
        this.usageTimestamps = new LimitedQueue<>(5);
        this.prefs = CKMapApplication.getContext()
                .getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Migration runs before loading, so a map_status copied from the older file is the one
        // that gets read.
        this.migrateLegacyPrefs();
        this.loadMapStatus();

        // These are the three event ids onObserverEvent dispatches on.
        EventPublisher.addObserver(this, "SelectedCityChanged");
        EventPublisher.addObserver(this, "ApplicationEntersBackground");
        EventPublisher.addObserver(this, "ApplicationEntersForeground");
    }

    public static MainMapStatusManager getInstance() {
        if (instance == null) {
            instance = new MainMapStatusManager();
        }
        return instance;
    }

//region ----------地图模式信息----------

    public static String getMapModeCityCode() {
        return MainMapStatusManager.getMapModeStatus().getCityCode();
    }

    public static CityEntity getMapModeCityEntity() {
        String cityCode = MainMapStatusManager.getMapModeCityCode();
        return AreasManager.getCityEntity(cityCode);
    }

    public static MainMapStatus getMapModeStatus() {
        MainMapStatusManager instance = MainMapStatusManager.getInstance();
        if (instance.mapStatus == null) {
            // With no saved status, falls back to the stored selected city, else the default city,
            // with no map location, and persists the result at once.
            String cityCode = instance.prefs.getString(prefCityCodeKey, AreasManager.getDefaultCityCode());
            instance.mapStatus = new MainMapStatus(cityCode, null);
            instance.saveMapStatus();
        }
        return instance.mapStatus;
    }

    /** Remembers that a main view mode has been shown once (old map modes). */
    public final void setModeHasBeenDisplayed(MainViewMode mode) {
        displayedModes.add(mode);
    }

    public static boolean hasEverSelectedCity() {
        MainMapStatusManager instance = MainMapStatusManager.getInstance();
        // Checks only that the key is present. onCityChanged writes it only the first time, so
        // this stays true once any city has been chosen.
        return instance.prefs.contains(prefCityCodeKey);
    }

    //endregion

    private void migrateLegacyPrefs() {
        // 从 org.andnav.osm.prefs 迁移旧数据
        if (!this.prefs.getBoolean(transferredKey, false)) {
            // Runs once, guarded by transferredKey. Only non-empty values are copied, and each
            // copied key is removed from the old file one at a time.
            SharedPreferences legacyPrefs = CKMapApplication.getContext().getSharedPreferences(legacyPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor newEditor = this.prefs.edit();
            String oldCityCode = legacyPrefs.getString(prefCityCodeKey, null);
            if (!TextUtils.isEmpty(oldCityCode)) {
                newEditor.putString(prefCityCodeKey, oldCityCode);
                legacyPrefs.edit().remove(prefCityCodeKey).apply();
            }
            String oldViewedCities = legacyPrefs.getString(viewedCityCodesKey, null);
            if (!TextUtils.isEmpty(oldViewedCities)) {
                newEditor.putString(viewedCityCodesKey, oldViewedCities);
                legacyPrefs.edit().remove(viewedCityCodesKey).apply();
            }
            newEditor.putBoolean(transferredKey, true);
            newEditor.apply();
        }
        // 从 MainViewModeManager 迁移旧数据
        if (!this.prefs.getBoolean(transferredV4Key, false)) {
            // Second one-time migration, guarded by transferredV4Key. It runs after the first, so
            // values found here overwrite any copied above; status_0 becomes map_status, only
            // present keys are copied, and the whole old file is then cleared.
            SharedPreferences.Editor newEditor = this.prefs.edit();
            SharedPreferences legacyPrefs = CKMapApplication.getInstance().getSharedPreferences("MainViewModeManager", Context.MODE_PRIVATE);
            if (legacyPrefs.contains("status_0")) {
                newEditor.putString("map_status", legacyPrefs.getString("status_0", ""));
            }
            if (legacyPrefs.contains(viewedCityCodesKey)) {
                newEditor.putString(viewedCityCodesKey, legacyPrefs.getString(viewedCityCodesKey, ""));
            }
            if (legacyPrefs.contains(prefCityCodeKey)) {
                newEditor.putString(prefCityCodeKey, legacyPrefs.getString(prefCityCodeKey, ""));
            }
            if (legacyPrefs.contains(pendingCityCodeKey)) {
                newEditor.putString(pendingCityCodeKey, legacyPrefs.getString(pendingCityCodeKey, ""));
            }
            if (legacyPrefs.contains(pendingCityDurationKey)) {
                newEditor.putLong(pendingCityDurationKey, legacyPrefs.getLong(pendingCityDurationKey, 0));
            }
            legacyPrefs.edit().clear().apply(); // 清除老版本数据
            newEditor.putBoolean(transferredV4Key, true);
            newEditor.apply();
        }
    }

    private void loadMapStatus() {
        String cacheData = this.prefs.getString(mapStatusKey, null);
        // No saved data leaves mapStatus null; getMapModeStatus then builds it lazily.
        if (cacheData == null) {
            return;
        }
        // Reads the same layout saveMapStatus writes: cityCode plus an optional mapLocation object
        // with zoom, lat and lng.
        JSONObject jsonObject = JSONObject.parseObject(cacheData);
        String cityCode = jsonObject.getString("cityCode");
        MainMapStatus.MapLocation mapLocation = null;
        JSONObject mapLocationJson = jsonObject.getJSONObject("mapLocation");
        if (mapLocationJson != null) {
            double lastZoom = mapLocationJson.getDouble("zoom");
            double lastLat = mapLocationJson.getDouble("lat");
            double lastLng = mapLocationJson.getDouble("lng");
            mapLocation = new MainMapStatus.MapLocation(lastZoom, lastLat, lastLng);
        }
        this.mapStatus = new MainMapStatus(cityCode, mapLocation);
    }

    private void saveMapStatus() {
        SharedPreferences.Editor editor = this.prefs.edit();
        // Nothing is written while no status exists yet.
        if (this.mapStatus == null) {
            return;
        }
        JSONObject json = new JSONObject();
        json.put("cityCode", this.mapStatus.getCityCode());
        MainMapStatus.MapLocation mapLocation = this.mapStatus.getMapLocation();
        if (mapLocation != null) {
            JSONObject mapLocationJson = new JSONObject();
            mapLocationJson.put("zoom", mapLocation.getZoom());
            mapLocationJson.put("lat", mapLocation.getLat());
            mapLocationJson.put("lng", mapLocation.getLng());
            json.put("mapLocation", mapLocationJson);
        }
        // The whole status is stored as one JSON string under map_status.
        editor.putString(mapStatusKey, json.toJSONString());
        editor.apply();
    }

    private MainMapStatus getOrLoadMapStatus() {
        // Same fallback as getMapModeStatus, for callers holding this instance.
        if (this.mapStatus == null) {
            String cityCode = this.prefs.getString(prefCityCodeKey, AreasManager.getDefaultCityCode());
            this.mapStatus = new MainMapStatus(cityCode, null);
            this.saveMapStatus();
        }
        return this.mapStatus;
    }

//region ----------最近城市----------

    public final void addViewedCity(String cityCode) {
        Deque<String> queue = this.getViewedCityQueue();
        // Remove then addFirst moves an existing code to the front instead of duplicating it. With
        // [A,B,C], adding B gives [B,A,C]; an eleventh distinct city pushes the oldest off the
        // end.
        queue.remove(cityCode);
        queue.addFirst(cityCode);
        while (queue.size() > maxViewedCities) {
            queue.removeLast();
        }
        // The whole queue is rewritten on each call as a comma-joined string, most recent first.
        this.prefs.edit().putString(viewedCityCodesKey, TextUtils.join(",", queue)).apply();
    }

    private Deque<String> getViewedCityQueue() {
        if (this.viewedCityQueue == null) {
            String viewedCityCodes = this.prefs.getString(viewedCityCodesKey, "");
            String[] viewedCityCodeArr = viewedCityCodes.split(",");
            this.viewedCityQueue = new LinkedList<>(Arrays.asList(viewedCityCodeArr));
        }
        return this.viewedCityQueue;
    }

    public final List<CityEntity> getViewedCities(int maxCount) {
        Deque<String> queue = this.getViewedCityQueue();
        List<CityEntity> cities = new ArrayList<>(Math.max(maxCount, queue.size()));
        for (String cityCode : queue) {
            CityEntity city = AreasManager.getCityEntity(cityCode);
            // Keeps queue order and skips codes with no city entity or a status other than 10. It
            // stops once maxCount cities are collected, so fewer than maxCount may be returned.
            if (city != null && city.status == 10) {
                cities.add(city);
            }
            if (cities.size() >= maxCount) {
                break;
            }
        }
        return cities;
    }

    //endregion

//region ----------Observer----------

    @Override
    public final void onObserverEvent(String eventId, Object eventObj) {
        // Unlisted event ids match no case and are ignored.
        switch (eventId) {
            case "ApplicationEntersForeground":
                this.onAppEntersForeground();
                break;
            case "ApplicationEntersBackground":
                this.onAppEntersBackground();
                break;
            case "SelectedCityChanged":
                this.onCityChanged();
                break;
        }
    }

    private void onCityChanged() {
        MainMapStatus status = MainMapStatusManager.getMapModeStatus();
        String newCityCode = status.getCityCode();
        // The first city ever chosen is saved as the selected city; later changes leave that key
        // as it is.
        if (!MainMapStatusManager.hasEverSelectedCity() && !TextUtils.isEmpty(newCityCode)) {
            this.prefs.edit().putString(prefCityCodeKey, newCityCode).apply();
        }
        String oldCityCode = status.getPrevCityCode();
        // A pending city banked at background takes priority over the status's previous city code.
        oldCityCode = this.getPendingCityCode(oldCityCode);
        int duration = this.getPendingUseDuration();
        // Example: 120000 ms banked plus 60000 ms since the last resume gives 180000 ms, reported
        // as 180 seconds for the old city. The pending keys are then cleared.
        this.reportUseCity(oldCityCode, duration, "change_city");
        // The new city's usage interval starts now.
        this.lastResumeTime = System.currentTimeMillis();
        this.usageTimestamps.add(this.lastResumeTime);
    }

    private void onAppEntersForeground() {
        // The resume time is set first, so the duration below is essentially the banked background
        // total.
        this.lastResumeTime = System.currentTimeMillis();
        this.usageTimestamps.add(this.lastResumeTime);
        // on enter foreground
        int duration = this.getPendingUseDuration();
        // Reports only when more than 180000 ms (three minutes) is pending. Shorter totals stay
        // stored and keep accumulating across later background entries.
        if (duration > 1000 * 3 * 60) {
            String pendingCityCode = this.getPendingCityCode(MainMapStatusManager.getMapModeCityCode());
            this.reportUseCity(pendingCityCode, duration, "enter_fore");
        }
    }

    private void onAppEntersBackground() {
        String curCityCode = MainMapStatusManager.getMapModeCityCode();
        // Banks the city in use at this moment as the pending city.
        this.prefs.edit().putString(pendingCityCodeKey, curCityCode).apply();
        long now = System.currentTimeMillis();
        // Foreground time elapsed since the last resume, or 0 if none was recorded, is added to
        // the stored total. Example: 60000 stored plus 30000 elapsed stores 90000.
        long duration = this.lastResumeTime != 0 ? now - this.lastResumeTime : 0;
        long oldDuration = this.prefs.getLong(pendingCityDurationKey, 0);
        long newDuration = oldDuration + duration;
        this.prefs.edit().putLong(pendingCityDurationKey, newDuration).apply();

        // The map status is persisted each time the app goes to background.
        this.saveMapStatus();
    }

    private String getPendingCityCode(String defaultCode) {
        return this.prefs.getString(pendingCityCodeKey, defaultCode);
    }

    private int getPendingUseDuration() {
        // Stored total plus, when a resume time exists, the time elapsed since it, in ms narrowed
        // to int.
        int duration = (int) this.prefs.getLong(pendingCityDurationKey, 0);
        if (this.lastResumeTime != 0) {
            duration += (int) (System.currentTimeMillis() - this.lastResumeTime);
        }
        return duration;
    }

    //endregion

    private void reportUseCity(String cityCode, int duration, String action) {
        // Integer division: under 1000 ms gives 0 seconds, and then nothing is sent; the same
        // holds for an empty city code.
        int seconds = duration / 1000;
        if (seconds > 0 && !TextUtils.isEmpty(cityCode)) {
            String timestampsStr = "";
            Iterator<Long> iterator = this.usageTimestamps.iterator();
            while (iterator.hasNext()) {
                long timestamp = iterator.next();
                // Builds a pipe-terminated list; timestamps 1000 and 2000 give "1000|2000|".
                timestampsStr = timestampsStr + timestamp + "|";
            }
            AnalyticsApi.reportUseCity(cityCode, seconds, action, timestampsStr);
        }
        // The pending keys are cleared whether or not a report was sent.
        this.prefs.edit().remove(pendingCityCodeKey).apply();
        this.prefs.edit().remove(pendingCityDurationKey).apply();
    }

    public final void debug() {

    }
}
