/*
 * Asset picked into a post draft but not yet uploaded, with its local path, size, coordinates and
 * POI binding state. Equality is by asset_local_path. When no POI state is set explicitly, it is
 * derived from whether a POI is bound.
 */
package com.garmetro.map.entity.posts;

import com.alibaba.fastjson.annotation.JSONField;
import com.garmetro.map.mapbox.MapboxUtils;
import com.garmetro.map.utils.CKUtil;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class DraftAssetEntity extends AssetBaseEntity {

    public String full_path;
    public long size;
    /**
     * Explicit binding state; when it is null, getPoiBindingLocState derives one.
     */
    public PoiBindingLocState poiBindingLocState;
    // 表明用户是否主动为该 asset 绑定了 poi
    public boolean hasActivelyBound;
    public LatLng latLng;
    public String loc;
    public String asset_local_path; // 选择资源对应的本地相册中的路径

    public enum PoiBindingLocState {
        UN_BOUND, // 未绑定POI
        CONFIRMING, // 等候用户确认POI中
        BOUND, // 已绑定POI
    }

    public DraftAssetEntity() {

    }

    public DraftAssetEntity(String type) {
        this.type = type;
    }

    @JSONField(serialize = false)
    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
        this.loc = latLng == null ? null :
                CKUtil.latLngToFormatString(latLng.getLatitude(), latLng.getLongitude());
    }

    @JSONField(serialize = false)
    public boolean latLngEquals(LatLng otherLatLng) {
        // Returns false when either point is null, so two unset positions never match; otherwise
        // MapboxUtils decides.
        if (otherLatLng == null) {
            return false;
        }

        if (latLng == null) {
            return false;
        }

        return MapboxUtils.equals(latLng, otherLatLng);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj instanceof DraftAssetEntity) {
            DraftAssetEntity other = (DraftAssetEntity) obj;
            // Two drafts match only when their local paths are equal, so an asset with no local
            // path matches no other asset.
            return asset_local_path != null && asset_local_path.equals(other.asset_local_path);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // A null path hashes to 0.
        return asset_local_path != null ? asset_local_path.hashCode() : 0;
    }

    public PoiBindingLocState getPoiBindingLocState() {
        // CONFIRMING can only come from the explicit field; the fallback yields BOUND or UN_BOUND
        // from hasBoundPoi.
        if (poiBindingLocState == null) {
            return hasBoundPoi() ? PoiBindingLocState.BOUND : PoiBindingLocState.UN_BOUND;
        } else {
            return poiBindingLocState;
        }
    }

}
