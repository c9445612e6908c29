/*
 * Location that a post or asset is bound to: either a brief POI or, without one, a city code and
 * an area code looked up through AreasManager. The POI takes priority in the title, hasLocation,
 * equals and hashCode. Otherwise a city is used when AreasManager finds it and its status is not
 * 30, and the area is the fallback.
 */
package com.garmetro.map.entity.posts;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.BriefPoiEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.manager.AreasManager;

import java.io.Serializable;

public class BindLocEntity implements Serializable {

    public String citycode;
    public String areacode;
    public BriefPoiEntity brief_poi;
    public String bind_poi_by;

    @JSONField(serialize = false)
    public String getTitle() {
        if (brief_poi == null) {
            CityEntity cityEntity = AreasManager.getCityEntity(citycode);
            // The city name is used only if the city is found and its status is not 30; otherwise
            // the title falls back to the area name for areacode.
            return cityEntity != null && cityEntity.status != 30 ? cityEntity.city : AreasManager.getAreaName(areacode);
        } else {
            return brief_poi.title;
        }
    }

    @JSONField(serialize = false)
    public boolean hasLocation() {
        if (brief_poi == null) {
            // 若area和city同时存在，优先使用city
            CityEntity cityEntity = AreasManager.getCityEntity(citycode);
            if (cityEntity != null && cityEntity.status != 30) {
                return true;
            }
            AreaEntity areaEntity = AreasManager.getAreaEntity(areacode);
            // The area is checked with the same status rule as the city.
            return areaEntity != null && areaEntity.status != 30;
        } else {
            return true;
        }
    }

    @JSONField(serialize = false)
    public void setBrief_poi(BriefPoiEntity brief_poi, String bindPoiBy) {
        this.brief_poi = brief_poi;
        // Clearing the POI also sets bind_poi_by to an empty string, so no binding source is kept
        // without a POI.
        this.bind_poi_by = brief_poi == null ? "" : bindPoiBy;
    }

    public void setCitycode(String citycode) {
        CityEntity cityEntity = AreasManager.getCityEntity(citycode);
        // A city code that AreasManager does not know, or whose city has status 30, is stored as
        // an empty string.
        this.citycode = cityEntity == null || cityEntity.status == 30 ? "" : citycode;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof BindLocEntity) {
            BindLocEntity otherLocEntity = (BindLocEntity) obj;
            // Two POI-bound locations compare by POI, and two without a POI compare by their
            // joined city and area codes. One with a POI and one without are never equal. A null
            // code joins as the text "null", so a null code and an empty code differ.
            if (brief_poi != null && otherLocEntity.brief_poi != null) {
                return brief_poi.equals(otherLocEntity.brief_poi);
            } else if (brief_poi == null && otherLocEntity.brief_poi == null) {
                return (citycode + areacode).equals(otherLocEntity.citycode + otherLocEntity.areacode);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash follows the same priority: the POI hash, then the city code, then the area
        // code, and the identity hash when both codes are empty.
        if (brief_poi != null) {
            return brief_poi.hashCode();
        }
        if (!TextUtils.isEmpty(citycode)) {
            return citycode.hashCode();
        }
        if (!TextUtils.isEmpty(areacode)) {
            return areacode.hashCode();
        }
        return super.hashCode();
    }
}
