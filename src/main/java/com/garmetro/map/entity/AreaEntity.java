/*
 * An area that holds its cities and keeps lazily built, cached views of them: cities with status
 * 10, cities whose status is not 30, the codes of the status-10 cities, and the status-10 cities
 * with a positive hot value. Each view is built from cities on its first synchronized call and
 * then reused. So cities must be set and complete before that first call, and later changes to the
 * list do not reach the caches.
 */
package com.garmetro.map.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class AreaEntity extends PlaceEntity {
    private static final String TAG = AreaEntity.class.getSimpleName();

    public String area;
    public String areacode;
    public String pinyin;
    public double lat;
    public double lng;
    public int minzoom;
    public int maxzoom;
    public int extra_zoom;
    public double extra_lat;
    public double extra_lng;
    public int order;

    private HashSet<String> visibleCityCodes;

    private List<CityEntity> visibleCities;
    private List<CityEntity> nonHiddenCities;

    private List<CityEntity> hotVisibleCities;

    public ArrayList<CityEntity> cities;

    /**
     * 只返回状态为10的城市
     *
     * @return visible cities in area
     */
    @JSONField(serialize = false)
    public synchronized List<CityEntity> getVisibleCities() {
        if (visibleCities == null) {
            visibleCities = new ArrayList<>();
            for (CityEntity city : cities) {
                if (city.status == 10) {
                    visibleCities.add(city);
                }
            }
        }
        return visibleCities;
    }

    @JSONField(serialize = false)
    public synchronized List<CityEntity> getNonHiddenCities() {
        if (nonHiddenCities == null) {
            nonHiddenCities = new ArrayList<>();
            for (CityEntity city : cities) {
                if (city.status != 30) {
                    nonHiddenCities.add(city);
                }
            }
        }
        return nonHiddenCities;
    }

    /**
     * 只返回可见城市的code set
     *
     * @return HashSet 只包含可见城市
     */
    @JSONField(serialize = false)
    public synchronized HashSet<String> getVisibleCityCodes() {
        if (visibleCityCodes == null) {
            visibleCityCodes = new HashSet<>();
            // Built from getVisibleCities; this nested synchronized call re-enters the lock the
            // thread already holds.
            for (CityEntity city : getVisibleCities()) {
                visibleCityCodes.add(city.citycode);
            }
        }
        return visibleCityCodes;
    }

    @JSONField(serialize = false)
    public synchronized List<CityEntity> getHotVisibleCities() {
        // Fills the visibleCities cache first, because the loop below reads the field directly
        // rather than through the getter.
        if (visibleCities == null) {
            getVisibleCities();
        }

        if (hotVisibleCities == null) {
            hotVisibleCities = new ArrayList<>();
            for (CityEntity city : visibleCities) {
                new StringBuilder("getHotVisibleCities: hot:" + city.hot);

                if (city.hot > 0) {
                    hotVisibleCities.add(city);
                }
            }
        }
        // Sorts on every call, ascending by hot; every entry here has hot above 0, so for example
        // hot values 5, 1, 3 become 1, 3, 5.
        Collections.sort(hotVisibleCities, CityEntity.hotComparator);
        return hotVisibleCities;
    }

    @JSONField(serialize = false)
    public boolean hasOnlyOneVisibleCity() {
        return getVisibleCities().size() == 1;
    }

    public boolean hasOnlyOneNonHiddenCities() {
        return getNonHiddenCities().size() == 1;
    }

}
