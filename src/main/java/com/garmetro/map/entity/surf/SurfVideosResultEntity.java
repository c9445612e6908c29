/*
 * Holds a page of surf videos as VideoEntity items on top of the shared result fields.
 */
package com.garmetro.map.entity.surf;

import com.garmetro.map.entity.SurfResultBaseEntity;
import com.garmetro.map.entity.video.VideoEntity;

import java.util.List;

public class SurfVideosResultEntity extends SurfResultBaseEntity {

    public List<VideoEntity> videos;

}
