/*
 * Deserialized city pack: name, id, image and the packed city entries it lists.
 */
package com.garmetro.map.entity.area;

import java.util.List;

public class CityPack {
    public String               name;
    public String               _id;
    public String               image;
    public List<PackedCityItem> cities;
}
