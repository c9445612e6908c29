/*
 * Holds one audio set with its coordinates and its audio items. Equality and hashing use only
 * set_id, and a null set_id hashes to 0.
 */
package com.garmetro.map.entity.audio;

import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public class AudioSetEntity {
    public String set_id;
    public String name;
    public String tab_id;
    public String image;
    public String areacode;
    public String count;
    public double lat;
    public double lng;
    public List<AudioEntity> audio;

    /**
     * A zero in either coordinate counts as no location, so lat 0.0 with lng 12.5 returns false.
     */
    public boolean hasValidLocation() {
        return this.lat != 0 && this.lng != 0;
    }

    /**
     * Applies the same zero test as hasValidLocation and returns null rather than a point on the
     * equator or the prime meridian.
     */
    public @Nullable
    LatLng getLatLng() {
        LatLng latLng;
        if (lat != 0 && lng != 0) {
            latLng = new LatLng(lat, lng);
        }
        else {
            latLng = null;
        }
        return latLng;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        AudioSetEntity that = (AudioSetEntity) obj;
        return this.set_id.equals(that.set_id);
    }

    @Override
    public int hashCode() {
        return set_id == null ? 0 : set_id.hashCode();
    }
}
