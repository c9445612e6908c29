/*
 * Describes each persisted record list: its element class, its size cap and the file it is saved
 * to. The constructor is private, so the constants below are the only types, and RecordManager
 * uses each one by identity as a cache key. Several constants share the same element class, but
 * each has its own file and its own separate list. For example, the search and favorite lists both
 * hold FeatureEntity yet stay apart.
 */
package com.garmetro.map.manager.data;

import com.garmetro.map.entity.BriefPoiEntity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.PoiPacks.BasicPoiPackEntity;
import com.garmetro.map.entity.RouteRecordEntity;
import com.garmetro.map.entity.posts.PostEntity;

public final class RecordType<T> {

    /**
     * The number is the cap applied in RecordManager.add; the oldest records past it are dropped.
     */
    public static final RecordType<FeatureEntity> SEARCH_RECORD         = new RecordType<FeatureEntity>(FeatureEntity.class, 100, "SearchRecord");
    public static final RecordType<String> SEARCH_CITY_RECORD           = new RecordType<String>(String.class, 20, "SearchCityRecord");
    public static final RecordType<FeatureEntity> FAVORITE_RECORD       = new RecordType<FeatureEntity>(FeatureEntity.class, 200, "FavoriteRecord");
    public static final RecordType<RouteRecordEntity> ROUTE_RECORD      = new RecordType<RouteRecordEntity>(RouteRecordEntity.class, 100, "RouteRecord");
    public static final RecordType<FeatureEntity> POI_FOR_ROUTE_RECORD  = new RecordType<FeatureEntity>(FeatureEntity.class, 100, "PoiForRouteRecord");
    public static final RecordType<String> CLOSED_BANNER_AD_RECORD      = new RecordType<String>(String.class, 100, "ClosedBannerAdRecord");
    public static final RecordType<FeatureEntity> VIEWED_POI_RECORD     = new RecordType<FeatureEntity>(FeatureEntity.class, 20, "ViewedPoiRecord");
    public static final RecordType<BriefPoiEntity> BOUND_POI_BRIEF_RECORD = new RecordType<BriefPoiEntity>(BriefPoiEntity.class, 10, "BoundPoiBriefRecord");
    public static final RecordType<PostEntity> POST_RECORD              = new RecordType<PostEntity>(PostEntity.class, 2000, "PostRecord");
    public static final RecordType<BasicPoiPackEntity> POI_PACK_FAVORITE_RECORD = new RecordType<BasicPoiPackEntity>(BasicPoiPackEntity.class, 200, "PoiPackFavoriteRecord");

    // --------   Instance

    // RecordManager<T>中的记录实体类
    private Class<T> recordClass;

    // RecordManager<T>中记录数量上限 (删除旧记录)
    private int maxCount;

    // 记录的缓存文件名
    private String fileName;

    /**
     * The file name is built from the short name. SEARCH_RECORD, for example, is stored in
     * "record_SearchRecord.json", so renaming a short name makes existing files unreachable.
     */
    private RecordType(Class<T> recordClass, int maxCount, String shortName) {
        this.recordClass = recordClass;
        this.maxCount = maxCount;
        this.fileName = "record_" + shortName + ".json";
    }

    public Class<T> getRecordClass() {
        return recordClass;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public String getFileName() {
        return fileName;
    }
}
