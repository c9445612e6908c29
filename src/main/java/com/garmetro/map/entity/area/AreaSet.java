/*
 * Describes a named group of areas, cities and city packs by their codes, and resolves those codes
 * into entities through AreasManager on demand. Each getter builds its list on first call, skips
 * codes that resolve to null, and caches the result, so codes changed afterwards are ignored; the
 * getters are not synchronized. A null code list yields an empty list rather than null. Two sets
 * are equal exactly when their _id values are equal or both null, and hashCode uses the same key.
 */
package com.garmetro.map.entity.area;

import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.manager.AreasManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AreaSet {
    public String name;
    public String _id;
    public List<String> areacodes;
    public List<String> citycodes;
    public List<String> city_packs;

    private List<AreaEntity> areas;

    private List<CityEntity> cities;

    private List<CityPack> cityPacks;

    /**
     * Gives a set whose code lists are all empty, so all three getters return empty lists without
     * consulting AreasManager.
     */
    public static AreaSet emptyAreaSet() {
        AreaSet areaSet = new AreaSet("", "");
        areaSet.areacodes = Collections.emptyList();
        areaSet.city_packs = Collections.emptyList();
        areaSet.citycodes = Collections.emptyList();

        return areaSet;
    }

    public AreaSet() {
    }

    public AreaSet(String name, String id) {
        this.name = name;
        this._id = id;
    }

    public List<AreaEntity> getAreas() {
        if (areas == null) {
            areas = new ArrayList<>();
            if (areacodes != null) {
                for (String areacode : areacodes) {
                    AreaEntity entity = AreasManager.getAreaEntity(areacode);
                    if (entity != null) {
                        areas.add(entity);
                    }
                }
            }
        }
        return areas;
    }

    public List<CityEntity> getCities() {
        if (cities == null) {
            cities = new ArrayList<>();
            if (citycodes != null) {
                for (String citycode : citycodes) {
                    // Cities are also filtered by status, unlike areas and packs, which are kept
                    // whenever they resolve.
                    CityEntity entity = AreasManager.getCityEntity(citycode);
                    // 只展示 status 为 visible (10) 的
                    if (entity != null && entity.status == 10) {
                        cities.add(entity);
                    }
                }
            }
        }
        return cities;
    }

    public List<CityPack> getCityPacks() {
        if (cityPacks == null) {
            cityPacks = new ArrayList<>();
            if (city_packs != null) {
                for (String city_pack_id : city_packs) {
                    CityPack cityPack = AreasManager.getCityPack(city_pack_id);
                    if (cityPack != null) {
                        cityPacks.add(cityPack);
                    }
                }
            }
        }
        return cityPacks;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AreaSet set = (AreaSet) o;

        // The name and code lists are ignored; only _id decides equality, matching hashCode below.
        if (_id != null) {
            return _id.equals(set._id);
        } else {
            return set._id == null;
        }
    }

    @Override
    public int hashCode() {
        int result = 0;
        if (_id != null) {
            result = _id.hashCode();
        }
        return result;
    }
}
