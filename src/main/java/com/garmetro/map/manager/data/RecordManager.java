/*
 * Keeps capped, newest-first lists of records, one manager per RecordType, each loaded from that
 * type's JSON file in app storage. Managers are cached in a static map, created on first request,
 * and each reads its file in the constructor. Invalid feature and route entries are dropped while
 * loading. Changes only mark the in-memory list dirty. saveToDisk rewrites the file when the list
 * is dirty and is triggered by the "ApplicationEntersBackground" event or by flushAll.
 * refreshDirtyRecord swaps an updated object into the listed managers wherever an equal element
 * exists, so copies held in several lists stay consistent.
 */
package com.garmetro.map.manager.data;

import android.content.Context;

import com.alibaba.fastjson.JSONReader;
import com.alibaba.fastjson.JSONWriter;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.BriefPoiEntity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.PoiPacks.BasicPoiPackEntity;
import com.garmetro.map.entity.RouteRecordEntity;
import com.garmetro.map.entity.posts.PostEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.FileUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.LinkedList;

public final class RecordManager<T> implements EventObserver {
    private static final String LOG_TAG = "RecordManager";

    // 使用RecordType作为Key来缓存实例
    private static HashMap<RecordType<?>, RecordManager<?>> instances = new HashMap<>();

    /**
     * The first call creates the manager and reads its file; the cast holds because every entry is
     * stored under the type it was built with.
     */
    public static <T> RecordManager<T> getManagerForType(RecordType<T> recordType) {
        if (!instances.containsKey(recordType)) {
            RecordManager<T> newInstance = new RecordManager<T>(recordType);
            instances.put(recordType, newInstance);
        }
        return (RecordManager<T>) instances.get(recordType);
    }

    public static RecordManager<FeatureEntity> searchRecordManager() {
        return RecordManager.getManagerForType(RecordType.SEARCH_RECORD);
    }

    public static RecordManager<String> searchCityRecordManager() {
        return RecordManager.getManagerForType(RecordType.SEARCH_CITY_RECORD);
    }

    public static RecordManager<FeatureEntity> favoriteRecordManager() {
        return RecordManager.getManagerForType(RecordType.FAVORITE_RECORD);
    }

    public static RecordManager<FeatureEntity> poiForRouteRecordManager() {
        return RecordManager.getManagerForType(RecordType.POI_FOR_ROUTE_RECORD);
    }

    public static RecordManager<FeatureEntity> viewedPoiRecordManager() {
        return RecordManager.getManagerForType(RecordType.VIEWED_POI_RECORD);
    }

    public static RecordManager<BriefPoiEntity> boundPoiBriefRecordManager() {
        return RecordManager.getManagerForType(RecordType.BOUND_POI_BRIEF_RECORD);
    }

    public static RecordManager<RouteRecordEntity> routeRecordManager() {
        return RecordManager.getManagerForType(RecordType.ROUTE_RECORD);
    }

    public static RecordManager<PostEntity> postRecordManager() {
        return RecordManager.getManagerForType(RecordType.POST_RECORD);
    }

    public static RecordManager<BasicPoiPackEntity> poiPackFavoriteRecordManager() {
        return RecordManager.getManagerForType(RecordType.POI_PACK_FAVORITE_RECORD);
    }

    public static RecordManager<String> closedBannerAdRecordManager() {
        return RecordManager.getManagerForType(RecordType.CLOSED_BANNER_AD_RECORD);
    }

    /**
     * 强制刷新所有记录到磁盘
     */
    public static void flushAll() {
        // Only managers already created are written, and each writes only if it is dirty.
        for (RecordManager<?> manager : instances.values()) {
            manager.saveToDisk();
        }
    }

    /**
     * replaceRecord requires an exact class match, so only some of these managers change. A
     * FeatureEntity updates the search, favorite and poi-for-route lists, while the route list
     * ignores it because its class is RouteRecordEntity.
     */
    public static void refreshDirtyRecord(Object dirtyRecord) {
        if (dirtyRecord != null) {
            searchRecordManager().replaceRecord(dirtyRecord);
            favoriteRecordManager().replaceRecord(dirtyRecord);
            poiForRouteRecordManager().replaceRecord(dirtyRecord);
            routeRecordManager().replaceRecord(dirtyRecord);
            poiForRouteRecordManager().replaceRecord(dirtyRecord);
        }
    }

    // -------------- Instance begins --------------

    private boolean dirty = false;

    private RecordType<T> recordType;

    /**
     * Index 0 is the newest record; add keeps the size at or below the type's maxCount.
     */
    private LinkedList<T> records;

    /**
     * Reads the file as a JSON array of the type's record class. A missing or unreadable file
     * leaves an empty list marked dirty, so the next save writes the file.
     */
    @SuppressWarnings("unchecked")
    private RecordManager(RecordType<T> recordType) {
        this.recordType = recordType;
        try {
            Context context = CKMapApplication.getContext();
            File recordFile = context.getFileStreamPath(recordType.getFileName());
            if (recordFile.exists()) {
                JSONReader reader = new JSONReader(new FileReader(recordFile));
                // The list is created only once the file has opened. The finally block can then
                // treat null as nothing loaded; a failure partway keeps the records read so far.
                records = new LinkedList<T>();
                reader.startArray();
                while (reader.hasNext()) {
                    T record = reader.readObject(recordType.getRecordClass());
                    // Only entries that fail the validity checks are skipped; other record classes
                    // are kept as read.
                    if (record instanceof FeatureEntity) {
                        if (FeatureEntity.isValid((FeatureEntity) record)) {
                            records.add(record);
                        }
                    } else if (record instanceof RouteRecordEntity) {
                        if (RouteRecordEntity.isValid((RouteRecordEntity) record)) {
                            records.add(record);
                        }
                    } else {
                        records.add(record);
                    }
                }
                reader.endArray();
                reader.close();
            }
            // A list just read from disk already matches the file, so there is nothing to save.
            dirty = false;
        } catch (Exception e) {
            CKUtil.logExceptionStacktrace(LOG_TAG, e);
        } finally {
            // 文件不存在或读取失败时, 初始化空的记录列表
            if (records == null) {
                records = new LinkedList<T>();
                dirty = true;// 空列表需要重新保存
            }
        }

        // 注册监听
        EventPublisher.addObserver(this, "ApplicationEntersBackground");
    }

    /**
     * Rewrites the whole file as one JSON array. dirty is cleared only after the array is closed
     * without error, so a failed write is tried again on the next save.
     */
    private void saveToDisk() {
        if (!dirty) {
            return;
        }
        FileWriter out = null;
        JSONWriter writer = null;
        try {
            Context context = CKMapApplication.getContext();
            out = new FileWriter(context.getFileStreamPath(recordType.getFileName()));
            writer = new JSONWriter(out);

            writer.startArray();
            for (T record : records) {
                writer.writeObject(record);
            }
            writer.endArray();
            dirty = false;
        } catch (Exception e) {
            CKUtil.logExceptionStacktrace(LOG_TAG, e);
        } finally {
            FileUtil.closeIO(writer);
            FileUtil.closeIO(out);
        }
    }

    /**
     * Returns the live list, so changes made through it do not set dirty and may not be saved.
     */
    public final LinkedList<T> getAllRecords() {
        return records;
    }

    public final boolean isEmpty() {
        return records.isEmpty();
    }

    /**
     * Removes any equal record first, so the list holds no duplicates by equals. For example, with
     * maxCount 20 and 20 records, a new record makes 21 and the oldest is dropped. Re-adding an
     * existing one moves it to the front with the size unchanged.
     */
    public final boolean add(T record) {
        dirty = true;
        records.remove(record);
        records.addFirst(record);
        // 超出上限时, 从尾部删除
        while (records.size() > recordType.getMaxCount()) {
            records.removeLast();
        }
        return true;
    }

    /**
     * Marks dirty even when the record was not present.
     */
    public final boolean remove(T entity) {
        dirty = true;
        return records.remove(entity);
    }

    public final boolean clearAllRecords() {
        dirty = true;
        records.clear();
        return true;
    }

    /**
     * The object's class must equal the record class exactly, so subclasses are ignored. The first
     * equal element is replaced in place, keeping the list order.
     */
    @SuppressWarnings("unchecked")
    private void replaceRecord(Object object) {
        if (object != null && object.getClass() == recordType.getRecordClass()) {
            int position = records.indexOf(object);
            if (position >= 0) {
                dirty = true;
                records.set(position, (T) object);
            }
        }
    }

    @Override
    public final void onObserverEvent(String eventName, Object eventData) {
        // Other events are ignored; only moving to the background triggers a save.
        if (eventName.equals("ApplicationEntersBackground")) {
            saveToDisk();
        }
    }
}
