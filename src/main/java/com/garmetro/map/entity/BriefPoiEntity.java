/*
 * Compact POI record for result lists, filled from JSON or copied from a FeatureEntity by
 * formatFeatureEntity. Region text comes from AreasManager: the city name when the city is known
 * and its status is not 30, otherwise the area name. Identity rests on id alone.
 */
package com.garmetro.map.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.utils.PoiTypesConfig;

import java.io.Serializable;

public class BriefPoiEntity implements Serializable {
    public String id;

    public String title;

    public String citycode;
    public String areacode;
    public String type;

    public double lat;
    public double lng;

    public PoiTypesEntity type_config;

    @JSONField(serialize = false)
    public PoiTypesEntity getPoiTypesEntity() {
        // Looks the type up in the shared PoiTypesConfig rather than reading the stored
        // type_config.
        return PoiTypesConfig.getInstance().getConfigForType(type);
    }

    @JSONField(serialize = false)
    public String getLocationText() {
        CityEntity cityEntity = AreasManager.getCityEntity(citycode);
        AreaEntity areaEntity;
        if (cityEntity != null && cityEntity.status != 30) {
                return cityEntity.city;
        } else {
            areaEntity = AreasManager.getAreaEntity(areacode);
            return areaEntity == null ? "" : areaEntity.area;
        }
    }

    @JSONField(serialize = false)
    public String getTitleWithRegion() {

        CityEntity cityEntity = AreasManager.getCityEntity(citycode);
        String regionText;
        AreaEntity areaEntity;
        if (cityEntity != null && cityEntity.status != 30) {
            regionText = cityEntity.city + "·";
        } else {
            areaEntity = AreasManager.getAreaEntity(areacode);
            // When neither lookup succeeds the prefix is empty and the result is the bare title; a
            // city "X" with title "Y" yields "X·Y".
            regionText = areaEntity == null ? "" : areaEntity.area + "·";
        }

        return regionText + title;
    }

    public BriefPoiEntity formatFeatureEntity(FeatureEntity feature) {
        PoiPropertiesEntity _poi_info = feature.properties;

        this.id = _poi_info.id;
        this.title = _poi_info.title;
        this.areacode = _poi_info.areacode;
        this.citycode = _poi_info.citycode;
        this.type = _poi_info.type;
        this.type_config = _poi_info.type_config;

        // Coordinates come through getLatLng, which reads the GeoJSON-ordered coordinates array of
        // the feature's geometry.
        this.lat = feature.getLatLng().getLatitude();
        this.lng = feature.getLatLng().getLongitude();

        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (o instanceof BriefPoiEntity) {
            BriefPoiEntity poiEntity = (BriefPoiEntity) o;
            // A null id makes equals return false for every argument, even this object itself.
            if (id == null) {
                return false;
            } else {
                return id.equals(poiEntity.id);
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // A null or empty id falls back to the identity hash from Object.
        if (!TextUtils.isEmpty(id)) {
            return id.hashCode();
        }
        return super.hashCode();
    }
}
