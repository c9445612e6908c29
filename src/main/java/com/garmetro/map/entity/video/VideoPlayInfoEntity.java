/*
 * Bundles a video with its next-video entry and its related videos and points of interest for
 * playback. getRelatedPoi walks the nested related_pois holder and hands back its first entry, or
 * null.
 */
package com.garmetro.map.entity.video;

import com.garmetro.map.entity.FeatureEntity;

import java.util.ArrayList;

public class VideoPlayInfoEntity {
    public VideoEntity video;
    public VideoIntroEntity next_video;
    public RelatedVideos related_videos;
    public RelatedPois related_pois;

    public VideoEntity getVideo() {
        return this.video;
    }

    /**
     * Returns null when the holder is missing, its list is missing, or the list is empty, so
     * callers must null-check. Otherwise only the first of several entries is returned.
     */
    public FeatureEntity getRelatedPoi() {
        if (this.related_pois == null) return null;
        if (this.related_pois.pois == null) return null;
        if (this.related_pois.pois.isEmpty()) return null;
        return this.related_pois.pois.get(0);
    }

    public static class RelatedPois {
        public String title;
        /**
         * Package-private, unlike title, so code outside this package reaches it only through
         * getRelatedPoi.
         */
        ArrayList<FeatureEntity> pois;
    }

    public static class RelatedVideos {
        public String title;
        public ArrayList<VideoIntroEntity> videos;
    }
}
