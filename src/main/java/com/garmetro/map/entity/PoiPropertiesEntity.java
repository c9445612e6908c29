package com.garmetro.map.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.garmetro.map.utils.PoiTypesConfig;

import java.io.Serializable;

/**
 * The properties of a POI feature as the server sends them. extra_info holds the optional detail
 * rows (address, description, price, line names and the keys AppConfig lists).
 */
public class PoiPropertiesEntity implements Serializable {
    public String id;
    public String title;
    public String title_en;
    public String title_local;
    public String type;
    public String citycode;
    public String cityname;
    public String areacode;
    public String areaname;
    public int zoom;
    public int maxzoom;
    public String url;
    public String baidu_image_url;
    public String weibo_url;
    public String source;
    public String place_tag;
    public String grade;
    public String price;
    public String open_hour;
    public String description;
    public String image;
    public String xt_preset_id;
    public JSONObject extra_info;
    public PoiTypesEntity type_config;

    @JSONField(serialize = false)
    public PoiTypesEntity getPoiTypesEntity() {
        return PoiTypesConfig.getInstance().getConfigForType(type);
    }

    private String extraInfoString(String key) {
        if (extra_info == null || extra_info.get(key) == null) {
            return null;
        }
        Object value = extra_info.get(key);
        if (value instanceof JSONArray) {
            return TextUtils.join("、", (JSONArray) value);
        }
        return String.valueOf(value);
    }

    @JSONField(serialize = false)
    public String getAddress() {
        return extraInfoString("address");
    }

    /** The extra_info description, else the description field. */
    @JSONField(serialize = false)
    public String getDescription() {
        String extra = extraInfoString("description");
        return extra != null ? extra : description;
    }

    /** The price field, else the extra_info price. */
    @JSONField(serialize = false)
    public String getPrice() {
        return !TextUtils.isEmpty(price) ? price : extraInfoString("price");
    }

    /** The lines of a station, e.g. ["1号线", "2号线"] → "1号线、2号线". */
    @JSONField(serialize = false)
    public String getLineNames() {
        return extraInfoString("line_names");
    }
}
