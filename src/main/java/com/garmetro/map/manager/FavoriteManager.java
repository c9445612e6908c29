/*
 * Keeps the user's favorite features in a map keyed by properties.id, filled once from the
 * favorite record store when the singleton is first created. add and remove change both the map
 * and the store and publish "FavoritePoisChanged" with the id. Queries read only the map.
 */
package com.garmetro.map.manager;

import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.utils.EventPublisher;

import java.util.Collection;
import java.util.HashMap;

public final class FavoriteManager {
    private static FavoriteManager sInstance = null;

    /**
     * One entry per id, so adding a feature whose id is already present replaces the earlier one.
     */
    private HashMap<String, FeatureEntity> favoriteMap;
    private RecordManager<FeatureEntity> recordStore;

    public static FavoriteManager getInstance() {
        if (sInstance == null) {
            sInstance = new FavoriteManager();
        }
        return sInstance;
    }

    private FavoriteManager() {
        this.favoriteMap = new HashMap<>(10);
        this.recordStore = RecordManager.favoriteRecordManager();
        // 在初始化时加载 recordStore 里记录的所有 FeatureEntity
        for (FeatureEntity feature : this.recordStore.getAllRecords()) {
            this.favoriteMap.put(feature.properties.id, feature);
        }
    }

    public final boolean isFavorite(String poiId) {
        return this.favoriteMap.containsKey(poiId);
    }

    public final boolean isFavorite(FeatureEntity feature) {
        return this.isFavorite(feature.properties.id);
    }

    public final FeatureEntity getFavoriteEntity(String poiId) {
        return this.favoriteMap.get(poiId);
    }

    public final Collection<FeatureEntity> getAllFavoritePoi() {
        // HashMap.values() is a live view, so later add and remove calls show through it; its
        // iteration order is unspecified.
        return this.favoriteMap.values();
    }

    public final boolean isEmpty() {
        return this.favoriteMap.isEmpty();
    }

    public final void remove(FeatureEntity feature) {
        this.favoriteMap.remove(feature.properties.id);
        this.recordStore.remove(feature);
        EventPublisher.publishEvent("FavoritePoisChanged", feature.properties.id);
    }

    public final void add(FeatureEntity feature) {
        this.favoriteMap.put(feature.properties.id, feature);
        this.recordStore.add(feature);
        EventPublisher.publishEvent("FavoritePoisChanged", feature.properties.id);
    }

    public final void refreshDirtyEntity(FeatureEntity feature) {
        // Replaces the entry only for an id that is already a favorite, and only in memory: the
        // record store is not written and no event is published.
        if (this.favoriteMap.containsKey(feature.properties.id)) {
            this.favoriteMap.put(feature.properties.id, feature);
        }
    }
}
