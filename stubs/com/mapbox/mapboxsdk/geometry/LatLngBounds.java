// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.geometry;

import java.util.ArrayList;
import java.util.List;

public class LatLngBounds {
    public final double latitudeNorth;
    public final double latitudeSouth;
    public final double longitudeEast;
    public final double longitudeWest;

    LatLngBounds(double north, double east, double south, double west) {
        this.latitudeNorth = north;
        this.longitudeEast = east;
        this.latitudeSouth = south;
        this.longitudeWest = west;
    }

    public static LatLngBounds from(double north, double east, double south, double west) {
        return new LatLngBounds(north, east, south, west);
    }

    public double getLatNorth() { return latitudeNorth; }

    public double getLatSouth() { return latitudeSouth; }

    public double getLonEast() { return longitudeEast; }

    public double getLonWest() { return longitudeWest; }

    public LatLng getNorthEast() { return new LatLng(latitudeNorth, longitudeEast); }

    public LatLng getSouthWest() { return new LatLng(latitudeSouth, longitudeWest); }

    public LatLng getNorthWest() { return new LatLng(latitudeNorth, longitudeWest); }

    public LatLng getSouthEast() { return new LatLng(latitudeSouth, longitudeEast); }

    public LatLng getCenter() {
        return new LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2);
    }

    public double getLatitudeSpan() { return Math.abs(latitudeNorth - latitudeSouth); }

    public double getLongitudeSpan() { return Math.abs(longitudeEast - longitudeWest); }

    public boolean contains(LatLng latLng) {
        return latLng.getLatitude() <= latitudeNorth && latLng.getLatitude() >= latitudeSouth
                && latLng.getLongitude() <= longitudeEast && latLng.getLongitude() >= longitudeWest;
    }

    public boolean contains(LatLngBounds other) {
        return contains(other.getNorthEast()) && contains(other.getSouthWest());
    }

    public LatLngBounds include(LatLng latLng) {
        return new Builder().include(getNorthEast()).include(getSouthWest()).include(latLng).build();
    }

    public LatLngBounds intersect(LatLngBounds box) {
        double n = Math.min(latitudeNorth, box.latitudeNorth), s = Math.max(latitudeSouth, box.latitudeSouth);
        double e = Math.min(longitudeEast, box.longitudeEast), w = Math.max(longitudeWest, box.longitudeWest);
        if (n < s || e < w) return null;
        return new LatLngBounds(n, e, s, w);
    }

    public LatLng[] toLatLngs() {
        return new LatLng[]{getNorthEast(), getSouthWest()};
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof LatLngBounds)) return false;
        LatLngBounds b = (LatLngBounds) o;
        return b.latitudeNorth == latitudeNorth && b.latitudeSouth == latitudeSouth && b.longitudeEast == longitudeEast && b.longitudeWest == longitudeWest;
    }

    @Override public int hashCode() {
        return (int) (latitudeNorth * 90 + latitudeSouth * 180 + longitudeEast * 360 + longitudeWest * 720);
    }

    @Override public String toString() {
        return "N:" + latitudeNorth + "; E:" + longitudeEast + "; S:" + latitudeSouth + "; W:" + longitudeWest;
    }

    public static final class Builder {
        private final List<LatLng> latLngList = new ArrayList<>();

        public Builder include(LatLng latLng) {
            latLngList.add(latLng);
            return this;
        }

        public Builder includes(List<LatLng> latLngs) {
            latLngList.addAll(latLngs);
            return this;
        }

        public LatLngBounds build() {
            if (latLngList.size() < 2) {
                throw new InvalidLatLngBoundsException(latLngList.size());
            }
            double n = -90, s = 90, e = -180, w = 180;
            for (LatLng l : latLngList) {
                n = Math.max(n, l.getLatitude());
                s = Math.min(s, l.getLatitude());
                e = Math.max(e, l.getLongitude());
                w = Math.min(w, l.getLongitude());
            }
            return new LatLngBounds(n, e, s, w);
        }
    }

    public static class InvalidLatLngBoundsException extends RuntimeException {
        public InvalidLatLngBoundsException(int count) {
            super("Cannot create a LatLngBounds from " + count + " items");
        }
    }
}
