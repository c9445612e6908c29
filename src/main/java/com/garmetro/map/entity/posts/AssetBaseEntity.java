/*
 * Shared fields of a post asset: its size, its type string, its id and the location it is bound
 * to.
 */
package com.garmetro.map.entity.posts;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class AssetBaseEntity implements Serializable {

    public int width;
    public int height;
    public BindLocEntity bind_loc;
    public String type;
    public String asset_id;

    public enum Type {
        IMAGE("image");

        private String value;

        Type(String value) {
            this.value = value;
        }

        /**
         * Wire form of the type, e.g. IMAGE gives "image", for comparison with the type field.
         */
        public final String getValue() {
            return value;
        }
    }

    @JSONField(serialize = false)
    public boolean hasBoundPoi() {
        return bind_loc != null && bind_loc.brief_poi != null;
    }

    @JSONField(serialize = false)
    public boolean hasLocation() {
        // Delegates to BindLocEntity.hasLocation, which also accepts a known city or area.
        return bind_loc != null && bind_loc.hasLocation();
    }
}
