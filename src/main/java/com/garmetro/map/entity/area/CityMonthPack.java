/*
 * Deserialized monthly city pack: name, month number, image and its city entries.
 */
package com.garmetro.map.entity.area;

import java.util.List;

public class CityMonthPack {
    public String name;
    public int    month;
    public String _id;
    public String image;
    public List<PackedCityItem> cities;

}
