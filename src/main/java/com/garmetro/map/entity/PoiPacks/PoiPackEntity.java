/*
 * Full POI pack record that adds a description, tags, the item list, guide and video URLs and a
 * shared count to the summary fields.
 */
package com.garmetro.map.entity.PoiPacks;

import java.util.ArrayList;

public class PoiPackEntity extends BasicPoiPackEntity {

    private static final String TAG = "PoiPackEntity";

    public String desc;

    public ArrayList<String> tags;

    /**
     * 内容
     */
    public ArrayList<PoiPackItemEntity> pois;

    public String guide_url;

    public String video_url;

    public int shared_count;
}
