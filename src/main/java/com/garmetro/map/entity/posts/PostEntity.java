/*
 * Holds one post as parsed from JSON: its uploader, assets, timestamps, likes, badge level and
 * cover, plus fields inherited from PostBaseEntity. Location helpers rely on each asset's own
 * checks or on the inherited bind_loc. getExtraPostDistance prefers the post's own bound POI and
 * otherwise takes the nearest asset POI, measuring and formatting meters through CKUtil.
 * overwriteAttributes copies the editable fields from another instance in place.
 */
package com.garmetro.map.entity.posts;

import com.alibaba.fastjson.annotation.JSONField;
import com.garmetro.map.utils.CKUtil;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.Serializable;
import java.util.List;

public class PostEntity extends PostBaseEntity {

    public static final int BADGE_LEVEL_NONE = 0;
    public static final int BADGE_LEVEL_20 = 20;
    public static final int BADGE_LEVEL_10 = 10;

    public UploaderEntity uploader;
    public String thumbnail;
    public List<AssetEntity> assets;

    public long upload_ts;
    public long edit_ts;
    public List<String> liked_user_ids;
    public int liked_count;
    public double display_ar;
    public int badge_level;
    public CoverEntity cover;

    /**
     * fastjson leaves this method out of serialized output; a null asset list gives false, the
     * same as an empty one.
     */
    @JSONField(serialize = false)
    public boolean hasAssetsLocation() {
        if (assets == null) {
            return false;
        }
        for (AssetEntity asset : assets) {
            if (asset.hasLocation()) {
                return true;
            }
        }
        return false;
    }

    @JSONField(serialize = false)
    public String getExtraPostDistance(LatLng location) {
        // Every path with no usable distance returns an empty string rather than null.
        if (location == null) {
            return "";
        }
        if (this.hasPostLocation()) {
            // When the post has its own location, only its brief POI counts; if that POI is
            // missing the method returns empty without falling back to the assets.
            if (bind_loc.brief_poi == null) {
                return "";
            }
            int m = CKUtil.getDistanceInMeter(bind_loc.brief_poi.lat, bind_loc.brief_poi.lng, location.getLatitude(), location.getLongitude());
            return CKUtil.getFormattedDistance(m);
        }
        // Otherwise use the shortest distance among the assets' bound POIs
        if (this.assets == null) {
            return "";
        }
        // -1 means no asset with a bound POI has been seen yet; for example, distances of 350 and
        // then 120 leave m at 120.
        int m = -1;
        for (AssetEntity asset : this.assets) {
            if (!asset.hasBoundPoi()) {
                continue;
            }
            int distance = CKUtil.getDistanceInMeter(asset.bind_loc.brief_poi.lat, asset.bind_loc.brief_poi.lng, location.getLatitude(), location.getLongitude());
            if (m < 0) {
                m = distance;
            } else {
                m = Math.min(distance, m);
            }
            // Zero cannot get any smaller, so the scan stops early.
            if (m == 0) {
                break;
            }
        }
        // Covers both cases where no asset had a bound POI (m is still -1) and a zero-meter
        // minimum; each gives an empty string.
        if (m <= 0) {
            return "";
        }
        return CKUtil.getFormattedDistance(m);
    }

    /**
     * Copies only description, topics, bound location and edit time, by reference; the uploader,
     * assets, likes and cover stay as they were, and a null argument changes nothing.
     */
    public void overwriteAttributes(PostEntity other) {
        if (other == null) {
            return;
        }
        this.desc = other.desc;
        this.topics = other.topics;
        this.bind_loc = other.bind_loc;
        this.edit_ts = other.edit_ts;
    }

    public static class CoverEntity implements Serializable {
        public String img_url;
        public String asset_id;
        public int width;
        public int height;
        public String topic;
        public String loc_tag;
    }

}
