package com.garmetro.map.model;

/**
 * A map area given by its west and east longitudes and its north and south latitudes.
 */
public class BoundingBox {
    public double west;
    public double north;
    public double east;
    public double south;

    public BoundingBox(double west, double north, double east, double south) {
        this.west = west;
        this.north = north;
        this.east = east;
        this.south = south;
    }
}
