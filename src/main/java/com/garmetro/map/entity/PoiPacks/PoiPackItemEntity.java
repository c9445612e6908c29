/*
 * One entry in a POI pack: a feature, the reason text given for it and a rate.
 */
package com.garmetro.map.entity.PoiPacks;

import com.garmetro.map.entity.FeatureEntity;

import java.io.Serializable;

public class PoiPackItemEntity implements Serializable {

    public String reason;

    public FeatureEntity poi;

    public float rate;
}
