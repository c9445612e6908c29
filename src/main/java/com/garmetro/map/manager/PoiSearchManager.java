/*
 * Caches POI search results and merges identical searches that are still in flight. Each search
 * method builds a string key from its parameters. A cache hit answers at once; if a request for
 * the same key is already pending, the callback joins that key's list; otherwise the method stores
 * a new list and starts a SearchRequest whose callback comes from createCallback with the key as
 * its tag. That callback parses the reply, caches successful results, takes the pending list out
 * of the map and notifies each waiting caller. Memory warnings halve the cache, and
 * removeSearchCallback drops a caller's callbacks so they are not notified.
 */
package com.garmetro.map.manager;

import android.util.LruCache;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.SearchRequest;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;

public final class PoiSearchManager implements EventObserver {

    private static PoiSearchManager instance = new PoiSearchManager();
    /**
     * Uses default entry counting, so at most 100 results are kept, evicting the least recently
     * used.
     */
    private final LruCache<Object, PoiSearchResult> cache = new LruCache<>(100);
    /**
     * Maps a search key to the callbacks waiting on its request; createCallback removes the entry
     * when that request finishes.
     */
    private final HashMap<Object, List<PoiSearchCallback<CKHTTPJsonResponse>>> pendingCallbacks = new HashMap<>(20);

    private PoiSearchManager() {
        EventPublisher.addObserver(this, "ReceivedMemoryWarning");
    }

    public static PoiSearchManager getInstance() {
        return PoiSearchManager.instance;
    }

    @Override
    public final void onObserverEvent(String eventName, Object userInfo) {
        if ("ReceivedMemoryWarning".equals(eventName)) {
            // Keeps the most recently used half; for example, 60 entries become 30, and a single
            // entry gives a target of 0, which empties the cache.
            int trimCount = this.cache.size() / 2;
            this.cache.trimToSize(trimCount);
        }
    }

    /**
     * tag must be non-null. The loop walks backward so that removing by index does not skip
     * elements, and null entries are purged too. Emptied lists stay in the map, so the next search
     * with that key sees an empty list and starts a fresh request instead of waiting.
     */
    public final void removeSearchCallback(Object tag) {
        for (List<PoiSearchCallback<CKHTTPJsonResponse>> callbacks : this.pendingCallbacks.values()) {
            if (callbacks == null) {
                continue;
            }
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                PoiSearchCallback<CKHTTPJsonResponse> callback = callbacks.get(i);
                if (callback == null || tag.equals(callback.callerTag)) {
                    callbacks.remove(i);
                }
            }
        }
    }

    public final void searchPoi(Object tag, String area, String city, String query, String type, String pid, String ptype,
                                String from, boolean near, double lat, double lng, int page, boolean orderByGrade,
                                PoiSearchManager.PoiSearchCallback<CKHTTPJsonResponse> callback) {
        // tag identifies the caller for removeSearchCallback. The string built below is the cache
        // and dedup key. area and from are not part of it.
        callback.callerTag = tag;
        // Unlike the other searches, lat and lng are appended with Double's default string form
        // rather than CKUtil.coordToString.
        final String cacheKey = new StringBuilder()
                .append(city)
                .append(query)
                .append(type)
                .append(pid)
                .append(ptype)
                .append(near)
                .append(lat)
                .append(lng)
                .append(page)
                .append(orderByGrade)
                .toString();
        // On a hit, onSuccess runs synchronously before this method returns, with the same result
        // object held in the cache.
        PoiSearchResult result = this.cache.get(cacheKey);
        if (result != null) {
            callback.onSuccess(result);
            return;
        }
        List<PoiSearchCallback<CKHTTPJsonResponse>> callbacks = this.pendingCallbacks.get(cacheKey);
        // A request for this key is already in flight, so this callback waits for it instead of
        // issuing a duplicate.
        if (callbacks != null && !callbacks.isEmpty()) {
            callbacks.add(callback);
            return;
        }
        callbacks = new ArrayList<>();
        callbacks.add(callback);
        this.pendingCallbacks.put(cacheKey, callbacks);
        // The manager itself is passed as the first argument of the request, and the key travels
        // as the result callback's tag.
        SearchRequest.searchPoi(this, area, city, query, type, pid, ptype, from, near, lat, lng, page, orderByGrade,
                this.createCallback(cacheKey));
    }

    public final void searchMoreNamePoi(Object tag, SearchRequest.MorePoiSearchFor searchFor, String city, String query, int page, boolean near,
                                        double lat, double lng, PoiSearchCallback<CKHTTPJsonResponse> callback) {
        callback.callerTag = tag;
        // searchFor's value plus the literal "name" keeps these keys apart from
        // searchMoreAddressPoi keys built from the same parameters, which use "address" instead.
        final String cacheKey = new StringBuilder()
                .append(searchFor.getValue())
                .append("name")
                .append(city)
                .append(query)
                .append(page)
                .append(near)
                .append(CKUtil.coordToString(lat))
                .append(CKUtil.coordToString(lng))
                .toString();
        PoiSearchResult result = this.cache.get(cacheKey);
        if (result != null) {
            callback.onSuccess(result);
            return;
        }
        List<PoiSearchCallback<CKHTTPJsonResponse>> callbacks = this.pendingCallbacks.get(cacheKey);
        if (callbacks != null && !callbacks.isEmpty()) {
            callbacks.add(callback);
            return;
        }
        callbacks = new ArrayList<>();
        callbacks.add(callback);
        this.pendingCallbacks.put(cacheKey, callbacks);
        // city is passed last here, after the callback.
        SearchRequest.searchMoreNamePoi(this, searchFor.getValue(), query, page, near, lat, lng, createCallback(cacheKey), city);
    }

    public final void searchMoreAddressPoi(Object tag, SearchRequest.MorePoiSearchFor searchFor, String city, String query, int page, boolean near,
                                           double lat, double lng, PoiSearchManager.PoiSearchCallback<CKHTTPJsonResponse> callback) {
        callback.callerTag = tag;
        // The "address" marker separates these keys from name searches with equal parameters.
        final String cacheKey = new StringBuilder()
                .append(searchFor.getValue())
                .append("address")
                .append(city)
                .append(query)
                .append(page)
                .append(near)
                .append(CKUtil.coordToString(lat))
                .append(CKUtil.coordToString(lng))
                .toString();
        PoiSearchResult result = this.cache.get(cacheKey);
        if (result != null) {
            callback.onSuccess(result);
            return;
        }
        List<PoiSearchCallback<CKHTTPJsonResponse>> callbacks = this.pendingCallbacks.get(cacheKey);
        if (callbacks != null && !callbacks.isEmpty()) {
            callbacks.add(callback);
            return;
        }
        callbacks = new ArrayList<>();
        callbacks.add(callback);
        this.pendingCallbacks.put(cacheKey, callbacks);
        SearchRequest.searchMoreAddressPoi(this, searchFor.getValue(), query, page, near, lat, lng, createCallback(cacheKey), city);
    }

    public final void searchRoutePoi(Object tag, String area, String city, String query, String typeColl, int page, PoiSearchManager.PoiSearchCallback<CKHTTPJsonResponse> callback) {
        callback.callerTag = tag;
        // area is not part of this key.
        final String cacheKey = city + query + typeColl + page;
        // The key is a plain concatenation, so city "sh", query "cafe", typeColl "food" and page 2
        // give "shcafefood2"; lookup and request then follow the same steps as the other searches.
        PoiSearchResult result = this.cache.get(cacheKey);
        if (result != null) {
            callback.onSuccess(result);
            return;
        }
        List<PoiSearchCallback<CKHTTPJsonResponse>> callbacks = this.pendingCallbacks.get(cacheKey);
        if (callbacks != null && !callbacks.isEmpty()) {
            callbacks.add(callback);
            return;
        }
        callbacks = new ArrayList<>();
        callbacks.add(callback);
        this.pendingCallbacks.put(cacheKey, callbacks);
        SearchRequest.searchRoutePoi(this, area, city, query, typeColl, page, createCallback(cacheKey));
    }

    /**
     * The key becomes this callback's tag, read back as this.tag to address both the cache and the
     * pending map. Every outcome removes the pending list, so the next search with the key either
     * hits the cache or starts a new request.
     */
    private ResultCallback<CKHTTPJsonResponse> createCallback(String cacheKey) {
        return new ResultCallback<CKHTTPJsonResponse>(cacheKey) {
            @Override
            public final void onError(Request request, Exception e) {
                // Transport errors cache nothing; every waiting caller receives the same
                // exception.
                List<PoiSearchCallback<CKHTTPJsonResponse>> callbacks = pendingCallbacks.remove(this.tag);
                if (callbacks == null) {
                    return;
                }
                for (PoiSearchCallback<CKHTTPJsonResponse> callback : callbacks) {
                    if (callback != null) {
                        callback.onError(request, e);
                    }
                }
            }

            @Override
            public final void onResponse(CKHTTPJsonResponse response) {
                if (response.isRespOK()) {
                    JSONObject data = response.data;
                    // A missing "features" array counts as empty. Each element is converted on its
                    // own, so an invalid or unparsable feature is skipped (and logged on
                    // exception) without losing the rest of the page.
                    final int page = data.getIntValue("page");
                    JSONArray entities = new JSONArray(0);
                    if (data.containsKey("features")) {
                        entities = data.getJSONArray("features");
                    }
                    ArrayList<FeatureEntity> entitiesList = new ArrayList<>(entities.size());
                    final int N = entities.size();
                    for (int i = 0; i < N; i++) {
                        try {
                            FeatureEntity entity = entities.getObject(i, FeatureEntity.class);
                            if (FeatureEntity.isValid(entity)) {
                                entitiesList.add(entity);
                            }
                        } catch (Exception e) {
                            CKUtil.logExceptionStacktrace("ResultCallback", e);
                        }
                    }
                    final boolean hasMore = data.getBooleanValue("hasMore");

                    PoiSearchResult result = new PoiSearchResult(page, entitiesList, hasMore);
                    // Caching happens before notification, so a callback that repeats the same
                    // search gets a cache hit.
                    cache.put(this.tag, result);

                    List<PoiSearchCallback<CKHTTPJsonResponse>> callbacks = pendingCallbacks.remove(this.tag);
                    if (callbacks == null) {
                        return;
                    }
                    for (PoiSearchCallback<CKHTTPJsonResponse> callback : callbacks) {
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }
                } else {
                    // A non-OK reply is not cached; each waiting caller gets the raw response
                    // through onFail.
                    List<PoiSearchCallback<CKHTTPJsonResponse>> callbacks = pendingCallbacks.remove(this.tag);
                    if (callbacks == null) {
                        return;
                    }
                    for (PoiSearchCallback<CKHTTPJsonResponse> callback : callbacks) {
                        if (callback != null) {
                            callback.onFail(response);
                        }
                    }
                }
            }
        };
    }

    /**
     * onResponse is final and empty. Callers get results through onSuccess or onFail and transport
     * errors through onError. callerTag holds the caller's tag for removeSearchCallback.
     */
    public static abstract class PoiSearchCallback<T> extends ResultCallback<T> {

        private Object callerTag;

        public PoiSearchCallback() {
            super();
        }

        public PoiSearchCallback(Object tag) {
            super(tag);
        }

        // Results are delivered through onSuccess / onFail instead.
        @Override
        public final void onResponse(T response) {

        }

        /**
         * Called synchronously on a cache hit or after an OK response; the result object may be
         * shared with other callers and with the cache.
         */
        protected abstract void onSuccess(PoiSearchResult result);

        protected abstract void onFail(T response);
    }

    /**
     * Built only by the manager and has no setters. getFeatures returns the list instance stored
     * in the cache, so changes to it are seen by later cache hits.
     */
    public static final class PoiSearchResult {
        private int page;
        private List<FeatureEntity> features;
        private boolean hasMore;

        private PoiSearchResult(int page, List<FeatureEntity> features, boolean hasMore) {
            this.page = page;
            this.features = features;
            this.hasMore = hasMore;
        }

        public final int getPage() {
            return this.page;
        }

        public final List<FeatureEntity> getFeatures() {
            return this.features;
        }

        public final boolean hasMore() {
            return this.hasMore;
        }
    }
}
