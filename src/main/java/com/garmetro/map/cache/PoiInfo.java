package com.garmetro.map.cache;

import com.garmetro.map.utils.PoiTypesConfig;

/**
 * Poi的基本信息
 */
public class PoiInfo {

    public String poiId;
    public String title;
    private String type;

    public PoiInfo() {
    }

    public PoiInfo(String id, String title, String type) {
        this.poiId = id;
        this.title = title;
        this.type = type;
    }

    /**
     * Returns the stored type only when its configured category is valid; otherwise it returns
     * "garmetro". toString prints both values.
     */
    public String getType() {
        return PoiTypesConfig.isValidCategory(PoiTypesConfig.getInstance().getConfigForType(this.type).category) ? this.type : "garmetro";
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + " PoiId: "
                + this.poiId
                + " title: "
                + this.title
                + " type: " + getType()
                + " Real type: " + this.type;
    }
}
