/*
 * A serializable pairing of a nearby feature with a description and a special flag.
 */
package com.garmetro.map.entity;

import java.io.Serializable;

public class NearPoiEntity implements Serializable {

    public FeatureEntity poi;
    public String desc;
    public boolean special;

}
