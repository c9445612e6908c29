/*
 * A city within an area, with map zoom bounds, a hot rank and a display order; equality and
 * hashing rest on its codes.
 */
package com.garmetro.map.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;

import java.util.Comparator;

public class CityEntity extends PlaceEntity {

    public String citycode;
    public String areacode;

    public String city;
    public String extra_name;
    public double lat;
    public double lng;

    public int zoom;
    public int minzoom;
    public int maxzoom;

    public int hot;
    public int order;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CityEntity that = (CityEntity) o;

        // Equal when the concatenated citycode and areacode strings match; hashCode below reads
        // citycode only, so citycode must be non-null.
        return (citycode + areacode).equals(that.citycode + that.areacode);

    }

    @Override
    public int hashCode() {
        return citycode.hashCode();
    }

    /**
     * Sorts ascending by hot with 0 placed last: hot 3 against 1 gives 2, putting 1 first; 0
     * against 5 gives 1, putting 5 before 0.
     */
    public static final Comparator<CityEntity> hotComparator = new Comparator<CityEntity>() {
        @Override
        public final int compare(CityEntity a, CityEntity b) {
            if (a.hot == 0 || b.hot == 0) {
                return a.hot == b.hot ? 0 : (a.hot == 0 ? 1 : -1);
            } else {
                return a.hot - b.hot;
            }
        }
    };

    @JSONField(serialize = false)
    public String getFullName() {
        // Without extra_name the plain city name is returned; otherwise the city name and
        // extra_name are merged through the city_full_name_format resource.
        if (TextUtils.isEmpty(extra_name)) {
            return city;
        } else {
            return CKMapApplication.getContext().getResources().getString(R.string.city_full_name_format, city, extra_name);
        }
    }
}
