/*
 * Identifies a selectable region by a code and a type of "city" or "area". Names, validity and
 * area codes are resolved through AreasManager. The isMapMode checks compare against
 * MainMapStatusManager's current map state.
 */
package com.garmetro.map.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.MainMapStatusManager;

import java.io.Serializable;

public class RegionEntity implements Serializable {

    public static final String RANDOM_AREA_CODE = "random";
    public static final String RANDOM_AREA_NAME = "任意门";
    public static final String WORLD_AREA_CODE = "world";
    public static final String WORLD_AREA_NAME = "世界";
    public String code;
    public String type;

    public RegionEntity() {
    }

    public RegionEntity(String code, String type) {
        this.code = code;
        this.type = type;
    }

    @JSONField(serialize = false)
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        boolean result = false;
        if (obj instanceof RegionEntity) {
            RegionEntity entity = (RegionEntity) obj;
            // Both fields must match, so a city and an area sharing one code are different
            // regions.
            if (type.equals(entity.type) && code.equals(entity.code)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the code alone, which stays consistent with equals because equal regions share a
        // code.
        if (code != null) {
            return code.hashCode();
        }
        return super.hashCode();
    }

    @JSONField(serialize = false)
    public boolean isValid() {
        PlaceEntity placeEntity = null;
        // Any type other than city or area leaves placeEntity null, so the region is invalid; a
        // found place with STATUS_HIDDEN is invalid too.
        if (Type.AREA.getValue().equals(type)) {
            placeEntity = AreasManager.getAreaEntity(code);
        } else if (Type.CITY.getValue().equals(type)) {
            placeEntity = AreasManager.getCityEntity(code);
        }

        if (placeEntity == null || placeEntity.status == PlaceEntity.STATUS_HIDDEN) {
            return false;
        }
        return true;
    }

    @JSONField(serialize = false)
    public boolean isRandom() {
        return Type.AREA.getValue().equals(type) && RANDOM_AREA_CODE.equals(code);
    }

    @JSONField(serialize = false)
    public boolean isWorld() {
        return Type.AREA.getValue().equals(type) && WORLD_AREA_CODE.equals(code);
    }

    @JSONField(serialize = false)
    public boolean isCity() {
        return Type.CITY.getValue().equals(type);
    }

    @JSONField(serialize = false)
    public boolean isMapModeCity() {
        // Checks hasEverSelectedCity first, so the map-mode city code is only read after some city
        // has been chosen.
        if (MainMapStatusManager.hasEverSelectedCity() && Type.CITY.getValue().equals(type)) {
            return MainMapStatusManager.getMapModeCityCode().equals(code);
        }
        return false;
    }

    @JSONField(serialize = false)
    public boolean isArea() {
        return Type.AREA.getValue().equals(type);
    }

    @JSONField(serialize = false)
    public boolean isMapModeArea() {
        // Uses the same guard; the area code comes from the map status's city code through
        // AreasManager.
        if (MainMapStatusManager.hasEverSelectedCity() && Type.AREA.getValue().equals(type)) {
            return MainMapStatusManager.getMapModeStatus().getAreaCode().equals(code);
        }
        return false;
    }

    public enum Type {

        CITY("city"),
        AREA("area");

        private String value;

        Type(String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }

    }

    @JSONField(serialize = false)
    public String getName() {
        // Returns an empty string for an unknown type; "world" and "random" map to fixed names
        // without an AreasManager lookup.
        String name = "";
        if (Type.AREA.getValue().equals(type)) {
            if (WORLD_AREA_CODE.equals(code)) {
                name = WORLD_AREA_NAME;
            } else if (RANDOM_AREA_CODE.equals(code)) {
                name = RANDOM_AREA_NAME;
            } else {
                name = AreasManager.getAreaName(code);
            }
        } else if (Type.CITY.getValue().equals(type)) {
            name = AreasManager.getCityName(code);
        }
        return name;
    }

    @JSONField(serialize = false)
    public String getCityCode() {
        // Areas yield an empty string rather than null.
        if (isCity()) {
            return code;
        }
        return "";
    }

    @JSONField(serialize = false)
    public String getAreaCode() {
        if (isArea()) {
            return code;
        } else {
            // For a city region the code is a city code, mapped to an area code by AreasManager as
            // MainMapStatus.getAreaCode does.
            return AreasManager.getAreaCode(code);
        }
    }

}
