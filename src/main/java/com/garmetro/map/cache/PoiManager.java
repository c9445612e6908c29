/*
 * Keeps an in-memory LRU cache of POI feature entities and a quadtree of visible areas and cities,
 * shared through one lazily created instance. Feature lookups answer from the cache, or fetch from
 * PoiApi and store valid results, and memory-warning events empty the cache. Area-data-change
 * events rebuild the tree on an AsyncTask. Until that build finishes and sets treeReady,
 * queryAreas returns an empty list, so callers must tolerate empty answers right after start-up or
 * a change.
 */
package com.garmetro.map.cache;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import androidx.collection.LruCache;

import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.FavoriteManager;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.PoiApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public class PoiManager implements Handler.Callback, EventObserver {

    private static final String TAG = "CKPoiManager";

    /**
     * Root bounds for the area tree cover the whole globe. The tree is built at depth 0, so a
     * node's depth lines up with a zoom level.
     */
    private static BoundingBox WORLD_BOUNDS = new BoundingBox(-180f, 90f, 180f, -90f);

    private static PoiManager instance = null;

    private LruCache<String, FeatureEntity> featureCache;

    private AreaTreeBuilder areaTreeBuilder;
    private QuadTree quadTree;
    /**
     * Stays false while a build is pending. queryAreas checks it rather than using quadTree, which
     * the background build replaces.
     */
    private boolean treeReady = false;

    private PoiManager() {
        // The default LruCache sizing counts entries, so at most 40 features are kept.
        this.featureCache = new LruCache<>(40);
        // Starts the first background build before subscribing to the two events handled in
        // onObserverEvent.
        this.rebuildAreaTree();

        EventPublisher.addObserver(this, "ReceivedMemoryWarning");
        EventPublisher.addObserver(this, "AreaDataChanged");
    }

    public static void Init() {
        getInstance();
    }

    public static PoiManager getInstance() {
        if (instance == null) {
            synchronized (PoiManager.class) {
                if (instance == null) {
                    instance = new PoiManager();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean handleMessage(Message msg) {
        return true;
    }

    @Override
    public void onObserverEvent(String event, Object args) {

        if (event.equals("ReceivedMemoryWarning")) {
            // Memory warning
            featureCache.evictAll();
        } else if (event.equals("AreaDataChanged")) {
            rebuildAreaTree();
        }
    }

    public FeatureEntity getCachePoiFeatures(String poiId) {
        return this.featureCache.get(poiId);
    }

    /**
     * On a cache hit the callback runs at once on the caller's thread; on a miss it runs later
     * from the network callback. A null callback is allowed, in which case only the cache is
     * updated.
     */
    public void getFeatureEntity(final String poiId, final String area, final ResultCallback<FeatureEntity> callback) {

        final FeatureEntity cached = featureCache.get(poiId);
        if (cached == null) {
            PoiApi.getPoiFeature(poiId, area, new ResultCallback<CKHTTPJsonResponse>() {
                @Override
                public void onError(Request request, Exception e) {
                    featureCache.remove(poiId);
                    if (callback != null) {
                        callback.onError(request, e);
                    }
                }

                @Override
                public void onResponse(CKHTTPJsonResponse response) {
                    if (response.isRespOK()) {
                        FeatureEntity entity = response.data.getObject("poi", FeatureEntity.class);
                        // Only a valid entity is stored. Before caching it, favorites and records
                        // holding an older copy are refreshed with it. Every failure path removes
                        // the key so that no stale entry stays behind.
                        if (FeatureEntity.isValid(entity)) {

                            FavoriteManager.getInstance().refreshDirtyEntity(entity);
                            RecordManager.refreshDirtyRecord(entity);
                            featureCache.put(poiId, entity);
                            if (callback != null) {
                                callback.onResponse(entity);
                            }
                        } else {
                            featureCache.remove(poiId);
                            if (callback != null) {
                                callback.onError(null, new Exception("illegal poi"));
                            }
                        }
                    } else {
                        featureCache.remove(poiId);
                        if (callback != null) {
                            callback.onError(null, new Exception(response.toString()));
                        }
                    }
                }
            });

        } else {
            if (callback != null) {
                callback.onResponse(cached);
            }
        }
    }

    /**
     * Entries are keyed by properties.id, so getFeatureEntity finds them only when that same id is
     * passed as poiId.
     */
    public void cacheFeatureEntity(FeatureEntity... entries) {
        for (FeatureEntity fEntry : entries) {
            featureCache.put(fEntry.properties.id, fEntry);
        }
    }

    /**
     * Cancels a running builder with interruption before starting a new one. AsyncTask does not
     * run onPostExecute for a cancelled task, so a cancelled builder never sets treeReady.
     */
    private void rebuildAreaTree() {
        this.treeReady = false;
        if (areaTreeBuilder != null && !areaTreeBuilder.isCancelled()) {
            boolean isCancelled = areaTreeBuilder.cancel(true);
            new StringBuilder("cancel last AreaTreeBuilder: ").append(isCancelled);
        }
        areaTreeBuilder = new AreaTreeBuilder(AreasManager.getVisibleAreas());
        areaTreeBuilder.execute();
    }

    public ArrayList<PoiNode> queryAreas(BoundingBox bounds, int zoom) {
        if (!treeReady) {
            return new ArrayList<>(0);
        } else {
            // The tree is searched one level deeper than the map zoom. For zoom 3 it returns nodes
            // inside the bounds with minZoom ≤ 4 ≤ maxZoom.
            int searchZoom = zoom + 1;
            return quadTree.queryPois(bounds, searchZoom);
        }
    }

    final class AreaTreeBuilder extends AsyncTask<Void, Integer, Void> {

        List<AreaEntity> areas;

        AreaTreeBuilder(List<AreaEntity> areas) {
            this.areas = areas;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the AsyncTask worker thread; onPostExecute then runs on the main thread.
            buildTree(areas);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            onAreaTreeBuilt();
        }
    }

    /**
     * Each area, and each of its visible cities, becomes one PoiNode carrying its own zoom range.
     * All of them go into a fresh tree, which is then trimmed of empty single-child chains.
     */
    private void buildTree(List<AreaEntity> areas) {
        ArrayList<PoiNode> nodes = new ArrayList<>();
        for (AreaEntity areaEntity : areas) {
            TypedPoi areaPoi = new TypedPoi(areaEntity.areacode, areaEntity.area, TypedPoi.AREA);
            PoiNode areaNode = new PoiNode((float) areaEntity.lat, (float) areaEntity.lng, areaEntity.minzoom, areaEntity.maxzoom, areaPoi);
            nodes.add(areaNode);

            List<CityEntity> cities = areaEntity.getVisibleCities();

            for (CityEntity cityEntity : cities) {
                TypedPoi cityPoi = new TypedPoi(cityEntity.citycode, cityEntity.city, TypedPoi.CITY);
                PoiNode cityNode = new PoiNode((float) cityEntity.lat, (float) cityEntity.lng, cityEntity.minzoom, cityEntity.maxzoom, cityPoi);
                nodes.add(cityNode);
            }
        }

        quadTree = new QuadTree("Area");
        quadTree.buildTree(nodes, WORLD_BOUNDS, 0);
        quadTree.trimToSize();
    }

    private void onAreaTreeBuilt() {
        // Clearing areaTreeBuilder means the next rebuild does not try to cancel a task that has
        // already finished.
        getInstance().treeReady = true;
        areaTreeBuilder = null;
    }
}
