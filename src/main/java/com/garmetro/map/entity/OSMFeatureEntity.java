/*
 * Data holder for a map feature read with fastjson: an id, a type, a language tag, several name
 * variants and a geometry. The three name getters are marked serialize = false, so they add no
 * extra keys when the object is written back to JSON, and each may return null.
 */
package com.garmetro.map.entity;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.annotation.JSONField;

public class OSMFeatureEntity {
    public String _id;
    public String type_name;
    public String name_language;
    public String name;
    public String name_zh;
    public String revised_name;
    public String name_en;
    public GeometryEntity geometry;

    @JSONField(serialize = false)
    @Nullable
    public String getChineseName() {
        return name_zh;
    }

    @JSONField(serialize = false)
    @Nullable
    public String getEnglishName() {
        return name_en;
    }

    @JSONField(serialize = false)
    @Nullable
    public String getOriginName() {
        return name;
    }
}
