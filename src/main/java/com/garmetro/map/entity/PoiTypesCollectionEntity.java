/*
 * Serializable record of a named POI type collection with an is_all flag.
 */
package com.garmetro.map.entity;

import java.io.Serializable;

public class PoiTypesCollectionEntity implements Serializable {
    public String name;
    public String type_coll;
    public boolean is_all;
}
