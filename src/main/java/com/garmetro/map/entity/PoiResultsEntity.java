/*
 * Groups a type string with a list of FeatureEntity results.
 */
package com.garmetro.map.entity;

import java.util.List;

public class PoiResultsEntity {

    public String type;
    public List<FeatureEntity> features;

}
