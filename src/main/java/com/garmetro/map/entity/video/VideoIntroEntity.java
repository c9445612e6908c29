package com.garmetro.map.entity.video;

import com.garmetro.map.entity.images.MediaEntity;

/**
 * A video as listed in banners, image walls and related lists (media type "video"): url is the
 * cover image, video_url the stream, duration in seconds, display_ar the width over height to
 * show it at.
 */
public class VideoIntroEntity extends MediaEntity {
    public String title;
    public String subtitle;
    public String video_url;
    public int duration;
    public double display_ar;
}
