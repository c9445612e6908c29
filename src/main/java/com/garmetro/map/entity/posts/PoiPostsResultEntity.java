/*
 * Post results for a POI, extended with a location block that carries the place's name,
 * description, image and POI feature.
 */
package com.garmetro.map.entity.posts;

import com.garmetro.map.entity.FeatureEntity;

import java.io.Serializable;

public class PoiPostsResultEntity extends PostsResultEntity implements Serializable {
    public LocationEntity location;

    public static class LocationEntity implements Serializable {
        public String name;
        public String desc;
        public boolean is_short_desc;
        public String img;
        public FeatureEntity poi;
    }
}
