/*
 * Serializable summary fields for a POI pack, which PoiPackEntity extends with the full details.
 */
package com.garmetro.map.entity.PoiPacks;

import java.io.Serializable;

public class BasicPoiPackEntity implements Serializable {

    public String pack_id;

    public String title;

    public String image;

    public int offered_count;

    public String author_name;

    public String author_img;
}
