/*
 * Local photo album with its cover image and assets, each asset holding a file path and a
 * modification time. Albums are equal when their ids match, and contains checks whether a path
 * belongs to the album.
 */
package com.garmetro.map.entity.posts;

import java.util.List;

public class AlbumEntity {
    public String id;
    public String name;
    public String image;
    public List<LocalAssetEntity> localAssets;
    public int selectedAssetsCount; // 已选资源个数

    public AlbumEntity() {

    }

    public AlbumEntity(String id, String name, String image, List<LocalAssetEntity> localAssetsList) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.localAssets = localAssetsList;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        if (obj instanceof AlbumEntity) {
            AlbumEntity albumEntity = (AlbumEntity) obj;
            // Identity is the id alone, and this album's id must be non-null.
            return albumEntity.id.equals(id);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public boolean contains(String assetPath) {
        // Scans the assets in order, comparing each asset's path; a null asset list gives no
        // match.
        if (localAssets != null) {
            for (LocalAssetEntity localAsset : localAssets) {
                if (localAsset.assetFilePath.equals(assetPath)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static class LocalAssetEntity {
        public int year;
        public int month;
        public int day;
        public String assetFilePath;
        public long dateModifiedInMills;

        public LocalAssetEntity(String filePath, long modifiedDateInSeconds) {
            this.assetFilePath = filePath;
            // Stored in milliseconds, e.g. 1500 seconds becomes 1500000. year, month and day stay
            // 0 here.
            this.dateModifiedInMills = modifiedDateInSeconds * 1000;
        }
    }
}
