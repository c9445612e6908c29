/*
 * Keeps the list state for one media catalog: the loaded image list, the videos, the scroll
 * position, the last page fetched and whether more pages exist. replaceAll resets this state from
 * a fresh result, and refreshData then appends each later page onto the same list. The position
 * fields are public, and replaceAll resets only two of them.
 */
package com.garmetro.map.entity.images;

import com.garmetro.map.entity.video.VideoIntroEntity;

import java.util.ArrayList;
import java.util.List;

public class ImageCatalogPageStatusEntity {
    public int currentFirstItem;
    public int currentItemOffset;
    public int scrollY;
    public int lastRequestPage;
    public boolean hasMore = true;
    public List<MediaEntity> imageEntityList = new ArrayList<>(0);
    public List<VideoIntroEntity> videoIntroEntities;
    private String catalogId;

    public ImageCatalogPageStatusEntity(String catalogId) {
        this.catalogId = catalogId;
    }

    /**
     * Takes the result's image list as the list itself rather than copying it, so later
     * refreshData appends go into that list; a null result or null images empties the current list
     * instead. A null result also leaves hasMore true and lastRequestPage at 0, and scrollY is not
     * reset.
     */
    public void replaceAll(ImagesResultEntity resultEntity) {

        if (resultEntity != null && resultEntity.images != null) {
            imageEntityList = resultEntity.images;
        } else {
            imageEntityList.clear();
        }

        if (resultEntity != null && resultEntity.videos != null) {
            videoIntroEntities = resultEntity.videos;
        } else {
            videoIntroEntities = null;
        }

        this.currentFirstItem = 0;
        this.currentItemOffset = 0;
        this.lastRequestPage = resultEntity == null ? 0 : resultEntity.page;
        this.hasMore = resultEntity == null || resultEntity.has_more;
    }

    /**
     * A null result changes nothing; a page without images still updates the page number and the
     * hasMore flag.
     */
    public void refreshData(ImagesResultEntity resultEntity) {

        if (resultEntity == null)
            return;


        if (resultEntity.images != null) {
            this.imageEntityList.addAll(resultEntity.images);
        }

        this.lastRequestPage = resultEntity.page;
        this.hasMore = resultEntity.has_more;
    }
}
