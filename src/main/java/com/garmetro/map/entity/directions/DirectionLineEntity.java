/*
 * Builds a transit line from a fastjson object: its names, a display color and its vehicle, and
 * offers a combined display name. The color falls back to the default when it is missing, white or
 * unparsable. In every case it is then passed through ColorUtil.clampBrightness with bounds 0.15
 * and 0.85.
 */
package com.garmetro.map.entity.directions;

import android.graphics.Color;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.ColorUtil;

public class DirectionLineEntity {

    private static final int DEFAULT_COLOR = Color.parseColor("#4b85f4");

    private String name;
    private String shortName;
    private int color;
    private DirectionVehicleEntity vehicle;

    static DirectionLineEntity parseJson(JSONObject object) {

        // The object must be non-null, because its fields are read directly; a missing "vehicle"
        // passes null on to DirectionVehicleEntity.parseJson.
        String lineName = CKUtil.getNonNullString(object.getString("name"));
        String lineShortName = CKUtil.getNonNullString(object.getString("short_name"));
        String colorStr = object.getString("color");
        if (TextUtils.isEmpty(colorStr) || "#ffffff".equals(colorStr)) {
            colorStr = "#4b85f4";
        }
        int color = DEFAULT_COLOR;
        try {
            color = Color.parseColor(colorStr);
        } catch (IllegalArgumentException ignore) {
        }
        color = ColorUtil.clampBrightness(color, 0.15f, 0.85f);
        DirectionVehicleEntity vehicle = DirectionVehicleEntity.parseJson(
                object.getJSONObject("vehicle")
        );

        return new DirectionLineEntity(lineName, lineShortName, color, vehicle);
    }

    private DirectionLineEntity(String name, String shortName, int color, DirectionVehicleEntity vehicle) {
        this.name = name;
        this.shortName = shortName;
        this.color = color;
        this.vehicle = vehicle;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public int getColor() {
        return color;
    }

    public DirectionVehicleEntity getVehicle() {
        return vehicle;
    }

    public String getFullLineName() {
        if (TextUtils.isEmpty(getShortName())) {
            return getName();
        }
        // Short name "A" with name "Central" gives [A]Central; an empty short name gives the name
        // alone.
        return "[" + getShortName() + "]" + getName();
    }
}
