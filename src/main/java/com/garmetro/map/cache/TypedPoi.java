/*
 * PoiInfo subclass that PoiManager builds with type AREA or CITY.
 */
package com.garmetro.map.cache;

/**
 * 带有类型的POI
 */
public final class TypedPoi extends PoiInfo {

    public static final String AREA = "area";
    public static final String CITY = "city";

    public TypedPoi(String id, String title, String type) {
        super(id, title, type);
    }
}
