/*
 * Public data holder for a location's coordinates, name, description and thumbnail.
 */
package com.garmetro.map.entity.images;

public class LocationEntity {
    public double lat;
    public double lng;
    public String name;
    public String desc;
    public String thumbnail;
}
