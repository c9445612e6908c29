/*
 * A product listing with price text, tags, thumbnail, mini-program path and id, and coordinate
 * lists. The is...Empty helpers treat a missing list the same as an empty one and are excluded
 * from fastjson output.
 */
package com.garmetro.map.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

public class ProductEntity implements Serializable {
    public List<String> tags;
    public List<String> price_tags;
    public String price;
    public String origin_price;
    public String product_id;
    public String title;
    public String thumbnail;
    public String action_name;
    /**
     * Each inner list holds the numbers of one location.
     */
    public List<List<Double>> locations;

    public String mp_path;
    public String mp_id;

    public boolean is_general;

    @JSONField(serialize = false)
    public boolean isTagsEmpty() {
        return tags == null || tags.isEmpty();
    }

    @JSONField(serialize = false)
    public boolean isPriceTagsEmpty() {
        return price_tags == null || price_tags.isEmpty();
    }

    @JSONField(serialize = false)
    public boolean isLocationsEmpty() {
        return locations == null || locations.isEmpty();
    }

}
