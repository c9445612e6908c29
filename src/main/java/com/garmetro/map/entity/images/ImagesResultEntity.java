/*
 * Holds one page of media results with paging flags, title, count, and optional location, account,
 * preset and video data.
 */
package com.garmetro.map.entity.images;

import com.garmetro.map.entity.video.VideoIntroEntity;

import java.util.List;

public class ImagesResultEntity {
    public int page;
    public LocationEntity loc;
    public List<MediaEntity> images;
    public boolean has_more;
    public String title;
    public int count;
    public AccountEntity account;
    public PresetEntity preset;
    public List<VideoIntroEntity> videos;
}
