package com.garmetro.map.model;

/**
 * A POI as the osmdroid overlays label it: its position and its info (the name shown).
 */
public class Poi {
    public double latitude;
    public double longitude;
    public Info info = new Info();

    public static class Info {
        public String name;
    }
}
