/*
 * Post being composed locally: the draft assets, the local paths the user selected, OSS upload
 * endpoints, and device and album details. Removing an asset by index also removes its path from
 * the selected list, which keeps the two lists in step. Topics are kept as an ordered list without
 * duplicates.
 */
package com.garmetro.map.entity.posts;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PostDraftEntity extends PostBaseEntity {

    public List<DraftAssetEntity> assets;
    /**
     * Paths chosen by the user. removeAsset removes the entry matching the removed asset's
     * asset_local_path.
     */
    public List<String> selectAssetsLocalPathList;

    public List<OssEndpoint> ossEndpoints;
    public String ck_id;
    public String device_id;
    public String upload_loc;
    public String albumId;

    public static class OssEndpoint implements Serializable {
        public String endpoint;
        public String bucket;

        public OssEndpoint() {

        }

        public OssEndpoint(String endpoint, String bucket) {
            this.endpoint = endpoint;
            this.bucket = bucket;
        }
    }

    public PostDraftEntity() {
        // Starts with an empty id so the inherited equals and hashCode, which call methods on
        // post_id, work before a real id is set.
        post_id = "";
    }

    public PostDraftEntity(long create_ts, String device_id) {
        post_id = "";
        this.create_ts = create_ts;
        this.device_id = device_id;
    }

    @JSONField(serialize = false)
    public void resetSelectedAssetsPath(List<String> assetsPath) {
        // The list is created on first use, and the new contents replace the old ones. assetsPath
        // must be non-null.
        if (selectAssetsLocalPathList == null) {
            selectAssetsLocalPathList = new ArrayList<>();
        }

        selectAssetsLocalPathList.clear();
        selectAssetsLocalPathList.addAll(assetsPath);
    }

    @JSONField(serialize = false)
    private void removeSelectedAssetsPath(String path) {
        if (selectAssetsLocalPathList == null) {
            return;
        }

        // Removes only the first equal path.
        selectAssetsLocalPathList.remove(path);
    }

    @JSONField(serialize = false)
    public void removeAsset(int index) {
        if (assets == null) {
            return;
        }

        // An index past the end is ignored, and the index must not be negative.
        if (assets.size() <= index) {
            return;
        }

        // The asset is read before removal so that its path is known for the selected list.
        DraftAssetEntity assetEntity = assets.get(index);
        assets.remove(index);
        removeSelectedAssetsPath(assetEntity.asset_local_path);
    }

    @JSONField(serialize = false)
    public boolean hasSelectedAssets() {
        return selectAssetsLocalPathList != null && !selectAssetsLocalPathList.isEmpty();
    }

    @JSONField(serialize = false)
    public boolean hasAssetsLocation() {
        if (assets == null) {
            return false;
        }

        // Returns true as soon as any one asset has a location.
        for (DraftAssetEntity assets : assets) {
            if (assets.hasLocation()) {
                return true;
            }
        }

        return false;
    }

    @JSONField(serialize = false)
    public void setSelectedAlbumId(String albumId) {
        this.albumId = albumId;
    }

    @JSONField(serialize = false)
    public void addTopic(String topic) {
        if (TextUtils.isEmpty(topic)) {
            return;
        }

        if (topics == null) {
            topics = new ArrayList<>();
        }

        // Removing and then adding moves an existing topic to the end, e.g. [a, b] plus a gives
        // [b, a]. Null or empty topics are ignored.
        topics.remove(topic);
        topics.add(topic);
    }
}
