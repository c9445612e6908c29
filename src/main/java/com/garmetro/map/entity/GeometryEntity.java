package com.garmetro.map.entity;

import java.io.Serializable;

/**
 * A GeoJSON point: coordinates in [lng, lat] order.
 */
public class GeometryEntity implements Serializable {
    public String type = "Point";
    public float[] coordinates = new float[2];

    public GeometryEntity() {
    }

    public GeometryEntity(float lat, float lng) {
        coordinates[0] = lng;
        coordinates[1] = lat;
    }

    public float[] getCoordinates() {
        return coordinates;
    }

    public float lat() {
        return coordinates[1];
    }

    public float lng() {
        return coordinates[0];
    }
}
