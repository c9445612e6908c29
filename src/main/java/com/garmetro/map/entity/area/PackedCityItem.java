/*
 * One city entry inside a pack, keyed by citycode, with display text and an image.
 */
package com.garmetro.map.entity.area;

public class PackedCityItem {
    public String citycode;
    public String desc;
    public String image;
    public String name;

}
