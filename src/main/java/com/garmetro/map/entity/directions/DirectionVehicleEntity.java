package com.garmetro.map.entity.directions;

import com.alibaba.fastjson.JSONObject;

/**
 * The vehicle of a transit line: its display name ("地铁", "公交"...), its type and the name of its
 * icon glyph (e.g. "fa-vehicle-subway", matched against R.string with "-" read as "_").
 */
public class DirectionVehicleEntity {
    private String name;
    private String type;
    private String icon;

    /**
     * A missing vehicle object gives an entity with no name and the generic icon
     * "fa-vehicle-other".
     */
    static DirectionVehicleEntity parseJson(JSONObject object) {
        if (object == null) {
            return new DirectionVehicleEntity(null, null, "fa-vehicle-other");
        }
        String icon = object.getString("icon");
        return new DirectionVehicleEntity(object.getString("name"), object.getString("type"),
                icon == null ? "fa-vehicle-other" : icon);
    }

    private DirectionVehicleEntity(String name, String type, String icon) {
        this.name = name;
        this.type = type;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getIcon() {
        return icon;
    }
}
