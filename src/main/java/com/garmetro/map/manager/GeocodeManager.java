/*
 * Reverse-geocodes coordinates into address or area entities, with one LRU cache and one table of
 * waiting callbacks per result class. findNearestKey first snaps a request to a cached or
 * in-flight coordinate within the radius, so nearby points share one result and one network call.
 * A cache hit answers the callback at once. Otherwise the callback joins the queue for that key,
 * and only the caller that creates the queue starts a request. The response handler caches the
 * result under the key carried as the request's tag, then notifies that queue once and drops it.
 */
package com.garmetro.map.manager;

import androidx.collection.LruCache;

import com.garmetro.map.entity.GeocodeAddressEntity;
import com.garmetro.map.entity.GeocodeAreaEntity;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.GeocodeRequest;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import okhttp3.Request;

public final class GeocodeManager implements EventObserver {
    private static final int DEFAULT_ADDRESS_RADIUS = 100;
    private static final int DEFAULT_AREA_RADIUS = 2000;

    /**
     * Created when the class loads; the constructor registers it for memory warnings.
     */
    private static GeocodeManager sInstance = new GeocodeManager();

    /**
     * Keyed by result class. Values are stored as Object and cast back by the typed callers.
     */
    private Map<Class, LruCache<LatLng, Object>> lruCaches;
    /**
     * For each class, coordinate key to the callbacks waiting on its request. A key present here
     * means a request for it is in flight.
     */
    private Map<Class, HashMap<LatLng, List<GeocodeCallback<Object>>>> pendingCallbacks;

    public static GeocodeManager getInstance() {
        return sInstance;
    }

    private GeocodeManager() {
        this.lruCaches = new HashMap<>();
        this.pendingCallbacks = new HashMap<>();

        EventPublisher.addObserver(this, "ReceivedMemoryWarning");

        // Capacities count entries: 20 addresses and 50 areas.
        LruCache<LatLng, Object> addressLRU = new LruCache<>(20);
        HashMap<LatLng, List<GeocodeCallback<Object>>> addressPCB = new HashMap<>();
        this.lruCaches.put(GeocodeAddressEntity.class, addressLRU);
        this.pendingCallbacks.put(GeocodeAddressEntity.class, addressPCB);

        LruCache<LatLng, Object> areaLRU = new LruCache<>(50);
        HashMap<LatLng, List<GeocodeCallback<Object>>> areaPCB = new HashMap<>();
        this.lruCaches.put(GeocodeAreaEntity.class, areaLRU);
        this.pendingCallbacks.put(GeocodeAreaEntity.class, areaPCB);
    }

    @Override
    public final void onObserverEvent(String event, Object obj) {
        if ("ReceivedMemoryWarning".equals(event)) {
            for (Map.Entry<Class, LruCache<LatLng, Object>> entry : this.lruCaches.entrySet()) {
                // Every cache except the area cache is cleared. Area entries survive because
                // getAreaInfo reads only the cache and never fetches.
                if (entry.getKey() != GeocodeAreaEntity.class) {
                    entry.getValue().evictAll();
                }
            }
        }
    }

    /**
     * Removes the owner's callbacks, and any null entries, from every queue. The queues and their
     * requests stay, so results still get cached. owner must not be null, because equals is called
     * on it.
     */
    public final void removeCallback(Object owner) {
        for (HashMap<LatLng, List<GeocodeCallback<Object>>> pendingCBs : this.pendingCallbacks.values()) {
            for (List<GeocodeCallback<Object>> callbacks : pendingCBs.values()) {
                if (callbacks != null) {
                    ListIterator<GeocodeCallback<Object>> iterator = callbacks.listIterator();
                    while (iterator.hasNext()) {
                        GeocodeCallback<Object> callback = iterator.next();
                        if (callback == null || owner.equals(callback.owner)) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    public final void reverseGeocodeToAddress(Object owner, LatLng coordinate, GeocodeCallback<GeocodeAddressEntity> callback) {
        // 100 meters.
        reverseGeocodeToAddress(owner, coordinate, 100, callback); // default radius 100 meter
    }

    public final void reverseGeocodeToAddress(Object owner, LatLng coordinate, int radius, GeocodeCallback<GeocodeAddressEntity> callback) {
        requestGeocode(owner,
                coordinate,
                callback,
                GeocodeAddressEntity.class,
                radius);
    }

    public final void reverseGeocodeToArea(Object owner, LatLng coordinate, GeocodeCallback<GeocodeAreaEntity> callback) {
        // 2000 meters, the same value as DEFAULT_AREA_RADIUS.
        reverseGeocodeToArea(owner, coordinate, 2000, callback);
    }

    public final void reverseGeocodeToArea(Object owner, LatLng coordinate, int radius, GeocodeCallback<GeocodeAreaEntity> callback) {
        requestGeocode(owner,
                coordinate,
                callback,
                GeocodeAreaEntity.class,
                radius);
    }

    public final GeocodeAreaEntity getAreaInfo(LatLng coordinate) {
        return getAreaInfo(coordinate, DEFAULT_AREA_RADIUS);
    }

    /**
     * Never starts a request. The result is null when no cached area lies within the radius,
     * including when the nearest key is only in flight. The get also makes the entry most recently
     * used.
     */
    public final GeocodeAreaEntity getAreaInfo(LatLng coordinate, int radius) {
        LruCache<LatLng, Object> cache = this.lruCaches.get(GeocodeAreaEntity.class);
        LatLng key = findNearestKey(coordinate, GeocodeAreaEntity.class, radius);
        return (GeocodeAreaEntity) (cache.get(key));
    }

    private void requestGeocode(Object owner, LatLng coordinate, GeocodeCallback callback, final Class resultClass, int radius) {
        // For example, with a cached key 60 m away and radius 100, the cached key is used and the
        // call is answered from the cache.
        final LatLng key = findNearestKey(coordinate, resultClass, radius);
        LruCache<LatLng, Object> cache = this.lruCaches.get(resultClass);
        Object hit = cache.get(key);
        if (hit != null) {
            if (callback != null) {
                ((GeocodeCallback<Object>) callback).owner = owner;
                ((GeocodeCallback<Object>) callback).onSuccess(hit);
            }
            return;
        }
        HashMap<LatLng, List<GeocodeCallback<Object>>> pcb = this.pendingCallbacks.get(resultClass);
        // owner is set before queueing so removeCallback can match it later.
        if (callback != null) {
            ((GeocodeCallback<Object>) callback).owner = owner;
        }
        List<GeocodeCallback<Object>> callbacks = pcb.get(key);
        if (callbacks != null) {
            // A request for this key is already running, so the callback only waits on it.
            if (callback != null) {
                callbacks.add(callback);
            }
            return;
        }
        // A null callback still creates the queue and the request, so a call without a callback
        // fills the cache in advance.
        callbacks = new LinkedList<>();
        if (callback != null) {
            callbacks.add(callback);
        }
        pcb.put(key, callbacks);

        if (resultClass == GeocodeAddressEntity.class) {
            // The snapped key, not the raw coordinate, is sent and passed as the tag, and the
            // handlers read the key back from tag.
            GeocodeRequest.reverseGeocode(key.getLatitude(), key.getLongitude(),
                    new ResultCallback<CKHTTPJsonResponse>(key) {
                        @Override
                        public final void onError(Request request, Exception e) {
                            failCallbacks(resultClass, (LatLng) tag);
                        }

                        @Override
                        public final void onResponse(CKHTTPJsonResponse response) {
                            if (response.isRespOK()) {
                                // The address comes from the "result" field of data. The area
                                // branch below maps the whole data object instead.
                                GeocodeAddressEntity address = response.data.getObject("result", GeocodeAddressEntity.class);
                                if (address != null) {
                                    (lruCaches.get(GeocodeAddressEntity.class)).put((LatLng) tag, address);
                                    succeedCallbacks(resultClass, (LatLng) tag, address);
                                } else {
                                    failCallbacks(resultClass, (LatLng) tag);
                                }
                            } else {
                                failCallbacks(resultClass, (LatLng) tag);
                            }
                        }
                    });
        } else if (resultClass == GeocodeAreaEntity.class) {
            GeocodeRequest.getAreaCode(key.getLatitude(), key.getLongitude(),
                    new ResultCallback<CKHTTPJsonResponse>(key) {
                        @Override
                        public final void onError(Request request, Exception e) {
                            failCallbacks(resultClass, (LatLng) tag);
                        }

                        @Override
                        public final void onResponse(CKHTTPJsonResponse response) {
                            if (response.isRespOK()) {
                                GeocodeAreaEntity areaEntity = response.data.toJavaObject(GeocodeAreaEntity.class);
                                if (areaEntity != null) {
                                    (lruCaches.get(GeocodeAreaEntity.class)).put((LatLng) tag, areaEntity);
                                    succeedCallbacks(resultClass, (LatLng) tag, areaEntity);
                                } else {
                                    failCallbacks(resultClass, (LatLng) tag);
                                }
                            } else {
                                failCallbacks(resultClass, (LatLng) tag);
                            }
                        }
                    });
        }
    }

    /**
     * Forgets the key and then notifies every queued callback once, so the next request for it
     * goes to the network again.
     */
    private void failCallbacks(Class resultClass, LatLng key) {
        HashMap<LatLng, List<GeocodeCallback<Object>>> pcb = this.pendingCallbacks.get(resultClass);
        // Removing the queue before iterating means a callback that re-requests from onFail gets a
        // fresh queue, not the list being looped over.
        List<GeocodeCallback<Object>> callbacks = pcb.remove(key);
        if (callbacks == null) {
            return;
        }
        for (GeocodeCallback<Object> cb : callbacks) {
            if (cb != null) {
                cb.onFail();
            }
        }
    }

    private void succeedCallbacks(Class resultClass, LatLng key, Object result) {
        HashMap<LatLng, List<GeocodeCallback<Object>>> pcb = this.pendingCallbacks.get(resultClass);
        // The queue stays in place during notification and is removed after. The result is already
        // cached, so re-requests made from onSuccess are answered from the cache.
        List<GeocodeCallback<Object>> callbacks = pcb.get(key);
        if (callbacks == null) {
            return;
        }
        for (GeocodeCallback<Object> cb : callbacks) {
            if (cb != null) {
                cb.onSuccess(result);
            }
        }
        pcb.remove(key);
    }

    /**
     * Matching order: exact in-flight key, exact cached key, any cached key within the radius,
     * then any in-flight key within the radius.
     */
    private LatLng findNearestKey(LatLng coordinate, Class resultClass, int radius) {
        HashMap<LatLng, List<GeocodeCallback<Object>>> pcb = this.pendingCallbacks.get(resultClass);
        Set<LatLng> pcbKeys = pcb.keySet();
        if (pcbKeys.contains(coordinate)) {
            return coordinate;
        }
        LruCache<LatLng, Object> cache = this.lruCaches.get(resultClass);
        Set<LatLng> cacheKeys = cache.snapshot().keySet();
        if (cacheKeys.contains(coordinate)) {
            return coordinate;
        }
        // Takes the first key in iteration order that is within the radius, not the closest. With
        // keys at 80 m and 20 m and radius 100, either may be chosen.
        for (LatLng key : cacheKeys) {
            if (CKUtil.getDistanceInMeter(coordinate, key) <= radius) {
                return key;
            }
        }
        for (LatLng key : pcbKeys) {
            if (CKUtil.getDistanceInMeter(coordinate, key) <= radius) {
                return key;
            }
        }
        // Nothing within the radius, so the coordinate itself becomes a new key.
        return coordinate;
    }

    /**
     * owner is set by the manager on each request. key holds whatever the subclass passes in, and
     * the manager does not read it.
     */
    public static abstract class GeocodeCallback<Result> {
        Object owner;
        protected Object key;

        public GeocodeCallback(Object key) {
            this.key = key;
        }

        protected abstract void onSuccess(Result result);

        protected abstract void onFail();
    }
}
