/*
 * Adds the uploaded oss_url and a fill_mode, one of the constants "fill" or "fit".
 */
package com.garmetro.map.entity.posts;

public class AssetEntity extends AssetBaseEntity {

    public static final String FILL_MODE_FILL = "fill";
    public static final String FILL_MODE_FIT = "fit";

    public String oss_url;
    public String fill_mode;
}
