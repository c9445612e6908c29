package com.garmetro.map.manager;

import com.garmetro.map.entity.PoiLikeEntity;

import java.util.HashMap;

/**
 * The last known like state of each POI, by POI id, for this process.
 */
public final class PoiLikeManager {

    private static PoiLikeManager instance;

    private final HashMap<String, PoiLikeEntity> poiLikes = new HashMap<>();

    public static synchronized PoiLikeManager getInstance() {
        if (instance == null) {
            instance = new PoiLikeManager();
        }
        return instance;
    }

    public PoiLikeEntity getPoiLikeEntity(String pid) {
        return poiLikes.get(pid);
    }

    public void putPoiLikeEntity(PoiLikeEntity poiLikeEntity) {
        poiLikes.put(poiLikeEntity.pid, poiLikeEntity);
    }
}
