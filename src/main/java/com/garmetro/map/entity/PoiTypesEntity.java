/*
 * Describes a POI type by its icon name, hex color, priority, display name and category. The
 * derived lookups are excluded from fastjson output.
 */
package com.garmetro.map.entity;

import android.graphics.Color;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;

import java.io.Serializable;

public class PoiTypesEntity implements Serializable {
    public String icon_name;
    public String icon_color_hex;
    public String type;
    public int priority;
    public String name;
    public String category;
    public boolean hide_detail_button;

    public PoiTypesEntity() {
        // empty constructor for JSON parse
    }

    public PoiTypesEntity(String icon_color_hex, String iconName, String type,
                          int priority, String name, String category) {
        this.icon_color_hex = icon_color_hex;
        this.icon_name = iconName;
        this.type = type;
        this.priority = priority;
        this.name = name;
        this.category = category;
    }

    /**
     * Dashes become underscores before the name is resolved against R.string through CKUtil, so
     * "map-pin" is looked up as "map_pin".
     */
    @JSONField(serialize = false)
    public int getIconId() {
        return CKUtil.getValueOfClass(this.icon_name.replace("-", "_"), R.string.class);
    }

    @JSONField(serialize = false)
    public int getColor() {
        // Color.parseColor throws IllegalArgumentException for a value it cannot parse.
        return Color.parseColor(this.icon_color_hex);
    }

    public static final String CATEGORY_INFO = "info";
    public static final String CATEGORY_AREA_NAME = "area_name";
    public static final String CATEGORY_GENERAL = "general";
    public static final String CATEGORY_SHOW_DETAIL = "show_detail";
    public static final String CATEGORY_JUMP_DETAIL = "jump_detail";

    @JSONField(serialize = false)
    public String getName() {
        // A null or empty name falls back to the literal "其它" for display.
        if (TextUtils.isEmpty(this.name)) {
            return "其它";
        }
        return this.name;
    }
}
