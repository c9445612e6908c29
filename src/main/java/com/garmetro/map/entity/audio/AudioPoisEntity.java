/*
 * Pairs a description text with a list of map features.
 */
package com.garmetro.map.entity.audio;

import com.garmetro.map.entity.FeatureEntity;

import java.util.List;

public class AudioPoisEntity {
    public String desc;
    public List<FeatureEntity> pois;
}
