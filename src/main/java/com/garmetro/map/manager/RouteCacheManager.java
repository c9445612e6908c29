/*
 * Fetches route directions between two points and shares one network request among all callers
 * asking for the same route. getDirection first checks a small LRU cache of recent results and
 * replays a fresh hit straight to the callback. Otherwise it queues the callback under the
 * request's cache key, and only the first caller for a key starts a network call. When the
 * response has been parsed in the background, the queued callbacks are notified and the result is
 * cached for sixty seconds. A memory warning event empties the cache, removeCallback detaches
 * callbacks by tag, and the nested enums map route types, time modes and server status codes to
 * and from strings.
 */
package com.garmetro.map.manager;

import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.collection.LruCache;

import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.directions.DirectionResultEntity;
import com.garmetro.map.entity.directions.DirectionTimeModeEntity;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;

public final class RouteCacheManager implements EventObserver {
    /**
     * Holds at most 12 recent results keyed by DirectionRequest.cacheKey. Both successful and
     * server-rejected results are stored, so a failure is replayed to later callers until it
     * expires.
     */
    LruCache<String, CacheEntry> routeCache;
    // Callbacks waiting for an in-flight request, keyed by the request's cache key
    final HashMap<String, List<DirectionCallback>> pendingCallbacks;
    private static RouteCacheManager instance = new RouteCacheManager();

    public static RouteCacheManager getInstance() {
        return instance;
    }
    private RouteCacheManager() {
        routeCache = new LruCache<>(12);
        pendingCallbacks = new HashMap<>(20);
        // Subscribing here is what lets onObserverEvent clear the cache; only the
        // ReceivedMemoryWarning event is acted on.
        EventPublisher.addObserver(this, "ReceivedMemoryWarning");
    }

    @Override
    public final void onObserverEvent(String event, Object obj) {
        if ("ReceivedMemoryWarning".equals(event)) {
            // Pending callbacks are left alone, so in-flight requests still notify their waiters
            // and then repopulate the cache.
            routeCache.evictAll();
        }
    }

    /**
     * Detaches every pending callback whose tag equals the given one, across all keys, and drops
     * null entries along the way. The in-flight requests keep running. An emptied list stays in
     * the map, so a later call for that key joins the running request instead of starting a new
     * one.
     */
    public final void removeCallback(Object tag) {
        for (List<DirectionCallback> callbacks : pendingCallbacks.values()) {
            if (callbacks != null) {
                // Walks backwards so that removing by index does not shift the entries still to be
                // checked.
                for (int size = callbacks.size() - 1; size >= 0; size--) {
                    DirectionCallback callback = callbacks.get(size);
                    if (callback == null || tag.equals(callback.tag)) {
                        callbacks.remove(size);
                    }
                }
            }
        }
    }

    /**
     * Delivers a route for the request to the callback, either from the cache or from the network.
     * The tag is stored on the callback so removeCallback can find it later. On a cache hit or an
     * empty key the callback runs before this method returns; otherwise it runs later, from the
     * background task's completion.
     */
    public final void getDirection(Object tag, final DirectionRequest request, DirectionCallback callback) {
        callback.tag = tag;
        final String cacheKey = request.cacheKey;
        // An empty key fails at once with ERROR, and nothing is queued or fetched.
        if (TextUtils.isEmpty(cacheKey)) {
            callback.onFail(Status.ERROR, null);
            return;
        }
        CacheEntry entry = routeCache.get(cacheKey);
        if (entry != null) {
            // Ages are counted in whole seconds, the same test as CacheEntry.isFresh. An entry
            // fetched at 1000 and checked at 1059 gives 59 < 60, which is a hit; checked at 1060
            // it is dropped and a new fetch follows.
            if (System.currentTimeMillis() / 1000 - entry.fetchedAt < CacheEntry.ttlSeconds) {
                DirectionResultEntity resultEntity = entry.result;
                // A cached entry may hold a failed result, in which case its own status is passed
                // to onFail.
                if (resultEntity.getResultStatus() == Status.SUCCESS) {
                    callback.onSuccess(resultEntity);
                } else {
                    callback.onFail(resultEntity.getResultStatus(), resultEntity);
                }
                return;
            } else {
                routeCache.remove(cacheKey);
            }
        }
        // A list that is already present means a request for this key is in flight, so the
        // callback only waits for it.
        List<DirectionCallback> callbacks = pendingCallbacks.get(cacheKey);
        if (callbacks != null) {
            callbacks.add(callback);
            return;
        }
        callbacks = new ArrayList<>();
        callbacks.add(callback);
        // The list must be stored before the request starts so that callers arriving in the
        // meantime join it.
        pendingCallbacks.put(cacheKey, callbacks);
        com.garmetro.map.network.DirectionRequest.getDirection(null, request.getStartPoi(), request.getEndPoi(), request.getMode(), request.timeEntity, request.prefId, new ResultCallback<CKHTTPJsonResponse>(request) {
            @Override 
            public final void onResponse(final CKHTTPJsonResponse response) {
                final DirectionRequest directionRequest = (DirectionRequest) tag;
                // Parsing runs in doInBackground off the main thread. onPostExecute runs on the
                // main thread, and that is where the callbacks are notified and the cache is
                // updated.
                new AsyncTask<Void, Void, DirectionResultEntity>() {
                    @Override 
                    protected final DirectionResultEntity doInBackground(Void... objs) {
                        return DirectionResultEntity.createDirectionResult(response, directionRequest);
                    }

                    @Override 
                    protected final void onPostExecute(DirectionResultEntity resultEntity) {
                        // A null parse result counts as FAIL_UNKNOWN_ERROR and is not cached, so
                        // the next call fetches again.
                        if (resultEntity == null) {
                            notifyFailure(RouteCacheManager.Status.FAIL_UNKNOWN_ERROR, resultEntity);
                        } else {
                            // A parsed but non-OK response maps its server code through
                            // Status.getStatusByCode; for example "003102" gives FAIL_TOO_FAR.
                            if (response.isRespOK()) {
                                notifySuccess(resultEntity);
                            } else {
                                notifyFailure(RouteCacheManager.Status.getStatusByCode(response.code), resultEntity);
                            }
                            // The result is cached after the callbacks are notified, whether or
                            // not the response was OK.
                            RouteCacheManager.this.routeCache.put(cacheKey, new CacheEntry(resultEntity));
                        }
                    }
                }.execute();
            }

            // Removing the list before notifying ends the sharing for this key, so the next
            // getDirection starts a fresh request.
            private void notifyFailure(Status status, DirectionResultEntity result) {
                List<DirectionCallback> callbacks = pendingCallbacks.remove(cacheKey);
                if (callbacks != null) {
                    for (DirectionCallback callback : callbacks) {
                        if (callback != null) {
                            callback.onFail(status, result);
                        }
                    }
                }
            }

            // Notifies each waiting callback, then removes the key, so the next getDirection for
            // it reads the cache or starts a new request.
            private void notifySuccess(DirectionResultEntity result) {
                List<DirectionCallback> callbacks = pendingCallbacks.get(cacheKey);
                if (callbacks != null) {
                    for (DirectionCallback callback : callbacks) {
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }
                    pendingCallbacks.remove(cacheKey);
                }
            }

            @Override 
            public final void onError(Request request, Exception exception) {
                // Transport failures carry no result and are not cached; isNoNetWorkError chooses
                // between ERROR_NO_NETWORK and the generic ERROR.
                notifyFailure(isNoNetWorkError(exception) ? Status.ERROR_NO_NETWORK : Status.ERROR, null);
            }
        });
    }

    /**
     * Receives the outcome of getDirection. context is kept for subclasses, and tag is set by
     * getDirection so removeCallback can match against it.
     */
    public abstract static class DirectionCallback {
        protected Object context;
        Object tag;

        public DirectionCallback(Object context) {
            this.context = context;
        }

        protected abstract void onFail(Status status, DirectionResultEntity directionResultEntity);

        protected abstract void onSuccess(DirectionResultEntity directionResultEntity);
    }

    /**
     * Describes one route query. Its cache key comes from the route type, the endpoint
     * coordinates, the preference id and the time settings, so two requests share a cache entry or
     * an in-flight fetch only when all of these match.
     */
    public static final class DirectionRequest {
        String cacheKey;
        String prefId;
        private FeatureEntity startPoi;
        private FeatureEntity endPoi;
        private RouteType routeType;
        DirectionTimeModeEntity timeEntity;

        public DirectionRequest(RouteType routeType, FeatureEntity startPoi, FeatureEntity endPoi, DirectionTimeModeEntity timeEntity, String prefId) {
            this.routeType = routeType;
            this.startPoi = startPoi;
            this.endPoi = endPoi;
            this.timeEntity = timeEntity;
            this.prefId = prefId;
            buildCacheKey();
        }

        /**
         * Joins the parts with no separators. For example, Walking from 1.0,2.0 to 3.0,4.0 with
         * prefId "p" and no time entity gives "Walking1.0,2.03.0,4.0p". A null prefId is appended
         * as the text "null", and both endpoints must return a LatLng.
         */
        private void buildCacheKey() {
            LatLng startLatLng = this.startPoi.getLatLng();
            LatLng endLatLng = this.endPoi.getLatLng();
            String start = startLatLng.getLatitude() + "," + startLatLng.getLongitude();
            String end = endLatLng.getLatitude() + "," + endLatLng.getLongitude();
            StringBuilder sb = new StringBuilder();
            sb.append(this.routeType);
            sb.append(start);
            sb.append(end);
            sb.append(this.prefId);
            if (this.timeEntity != null) {
                sb.append(this.timeEntity.timestamp);
                sb.append(this.timeEntity.time_mode);
                sb.append(this.timeEntity.time_zone_offset);
            }
            this.cacheKey = sb.toString();
        }

        public final RouteType getRouteType() {
            return this.routeType;
        }

        public final FeatureEntity getStartPoi() {
            return this.startPoi;
        }

        public final FeatureEntity getEndPoi() {
            return this.endPoi;
        }

        final DirectionTimeModeEntity getTimeEntity() {
            return this.timeEntity;
        }

        /**
         * Each setter rebuilds the key so it keeps matching the current fields; the route type and
         * endpoints cannot change after construction.
         */
        public final void setTimeEntity(DirectionTimeModeEntity directionTimeModeEntity) {
            this.timeEntity = directionTimeModeEntity;
            buildCacheKey();
        }

        public final void setPrefId(String prefId) {
            this.prefId = prefId;
            buildCacheKey();
        }

        /**
         * Mode number sent with the request: Walking gives 1, Transit 2 and Driving 3, and the
         * default branch also yields 1.
         */
        public final int getMode() {
            switch (routeType) {
                case Walking:
                    return 1;
                case Transit:
                    return 2;
                case Driving:
                    return 3;
                default:
                    return 1;
            }
        }
    }

    /**
     * One cached result together with its fetch time in seconds since the epoch.
     */
    static final class CacheEntry {
        long fetchedAt;
        protected DirectionResultEntity result;
        /**
         * A single lifetime shared by every entry, read by both getDirection and isFresh.
         */
        static long ttlSeconds = 60L;

        CacheEntry(DirectionResultEntity directionResultEntity) {
            this.result = directionResultEntity;
            this.fetchedAt = System.currentTimeMillis() / 1000;
        }

        final boolean isFresh() {
            return (System.currentTimeMillis() / 1000) - this.fetchedAt < ttlSeconds;
        }
    }

    /**
     * Time option for a transit query, with display text, a wire string and hint text; only First
     * and Last carry a hint.
     */
    public enum TimeMode {
        Departure,
        Arrival,
        First,
        Last;

        public final String getLocalizedName() {
            switch (this) {
                case Departure:
                    return "出发";
                case Arrival:
                    return "到达";
                case First:
                    return "首班车";
                case Last:
                    return "末班车";
                default:
                    return "";
            }
        }

        public final String getString() {
            switch (this) {
                case Departure:
                    return "departure";
                case Arrival:
                    return "arrival";
                case First:
                    return "first";
                case Last:
                    return "last";
                default:
                    return "";
            }
        }

        public final String getHintText() {
            switch (this) {
                case Departure:
                    return "";
                case Arrival:
                    return "";
                case First:
                    return "首班车：根据您所选择的日期并结合该日期当天的列车运行时刻表，查找出最早能够到达目的地的路线";
                case Last:
                    return "末班车：根据您所选择的日期并结合该日期当天的列车运行时刻表，查找出最晚能够到达目的地的路线";
                default:
                    return "";
            }
        }

        /**
         * Maps a wire string back to a constant in two steps. Any unrecognised string falls back
         * to Departure, while a null string throws NullPointerException from the string switch.
         */
        public static TimeMode getValueByString(String value) {
            char c = 65535;
            switch (value) {
                case "departure":
                    c = 0;
                    break;
                case "arrival":
                    c = 1;
                    break;
                case "last":
                    c = 3;
                    break;
                case "first":
                    c = 2;
                    break;
            }
            switch (c) {
                case 0:
                    return Departure;
                case 1:
                    return Arrival;
                case 2:
                    return First;
                case 3:
                    return Last;
                default:
                    return Departure;
            }
        }
    }

    public enum RouteType {
        Walking,
        Transit,
        Driving;

        /**
         * Any string other than "walking" or "driving", null included, yields Transit, which
         * matches getString's default branch.
         */
        public static RouteType getValueByString(String value) {
            return "walking".equals(value) ? Walking : "driving".equals(value) ? Driving : Transit;
        }

        public final String getString() {
            switch (this) {
                case Walking:
                    return "walking";
                case Driving:
                    return "driving";
                default:
                    return "transit";
            }
        }

        public final String getLocalizedName() {
            switch (this) {
                case Walking:
                    return "步行";
                case Driving:
                    return "驾车";
                case Transit:
                    return "公共交通";
                default:
                    return "";
            }
        }
    }

    public enum Status {
        LOADING,
        ERROR,
        ERROR_NO_NETWORK,
        FAIL_TOO_CLOSE,
        FAIL_TOO_FAR,
        FAIL_TRY_OTHER_MODES,
        FAIL_UNKNOWN_ERROR,
        SUCCESS,
        UNSUPPORTED_COUNTRY;

        /**
         * Maps a server result code: "0" gives SUCCESS, "003101" to "003104" give the four
         * specific failures in order, and anything else gives FAIL_UNKNOWN_ERROR. A null code
         * throws from hashCode.
         */
        public static Status getStatusByCode(String code) {
        	char c=65535;
        	// Switches on the string's hash and then confirms with equals. The cases have no
        	// break, so control falls into the later cases, but their equals checks fail for a
        	// code already matched, so c keeps its value.
        	switch(code.hashCode()) {
        	case 1420096223:
        		if(code.equals("003101"))
        			c=1;
        	case 1420096224:
        		if(code.equals("003102"))
                    c = 2;
            case 1420096225:
            	if(code.equals("003103"))
            		c=3;
            case 1420096226:
            	if(code.equals("003104"))
            		c=4;
            case 48:
            	if(code.equals("0"))
            		c=0;
        	}
        	
            switch (c) {
                case 0:
                    return SUCCESS;
                case 1:
                    return FAIL_TOO_CLOSE;
                case 2:
                    return FAIL_TOO_FAR;
                case 3:
                    return FAIL_TRY_OTHER_MODES;
                case 4:
                    return UNSUPPORTED_COUNTRY;
                default:
                    return FAIL_UNKNOWN_ERROR;
            }
        }
    }
}
