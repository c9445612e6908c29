/*
 * Counts POI show and action events per POI id, keeps the counts in one SharedPreferences file per
 * event class, and uploads them, subtracting what the server accepted. Each record adds one to a
 * source-name count under the pid and starts an upload of the cumulative counts. sendEvent lets
 * only one request per pid and class be in flight. On success, clearHandledEvent subtracts the
 * sent counts, so counts added during the request stay stored. Init must run first: it fills both
 * static maps, which the other methods read without null checks, and starts PoiEventSendTask to
 * resend what earlier runs left.
 */
package com.garmetro.map.manager;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.EventApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Request;

public final class PoiEventRecordManager {
    private static final String TAG = "PoiEventRecordManager";
    /**
     * Pids with a request in flight, one set per class; each set is also the lock for its own
     * changes.
     */
    private static HashMap<Class<? extends PoiEvent>, Set<String>> sendingPidsByClass = new HashMap<>(2);
    /**
     * One preferences file per class, named by the class's simple name; each instance also locks
     * read-modify-write on its file.
     */
    static HashMap<Class<? extends PoiEvent>, SharedPreferences> preferencesByClass = new HashMap<>(2);

    /**
     * Must be called before any record or send, or preferencesByClass.get returns null and those
     * calls throw NullPointerException.
     */
    public static void Init(final Application app) {
        for (Class<? extends PoiEvent> eventClass : PoiEvent.getEventClasses()) {
            sendingPidsByClass.put(eventClass, new HashSet<String>());
            preferencesByClass.put(eventClass, getPreferences(app, eventClass));
        }

        new PoiEventSendTask().execute();
    }

    private static SharedPreferences getPreferences(final Context context, final Class<? extends PoiEvent> eventClass) {
        return context.getSharedPreferences(eventClass.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Starts the same background resend that Init starts.
     */
    private static void sendAllEventsAsync() {
        new PoiEventSendTask().execute();
    }

    static void sendAllEvents(final Class<? extends PoiEvent> eventClass) {
        new StringBuilder("sendAllEvent: ").append(eventClass);
        final SharedPreferences preferences = preferencesByClass.get(eventClass);
        for (String pid : preferences.getAll().keySet()) {
            final PoiEvent event;
            // Only the read is done under the lock; the send runs outside it, so records on other
            // threads are not held up by the network call.
            synchronized (preferences) {
                final String eventJSON = preferences.getString(pid, null);
                event = JSON.parseObject(eventJSON, eventClass);
                // A pid removed after the key set was read gives a null string, which parses to
                // null and is removed and skipped.
                if (event == null) {
                    preferences.edit().remove(pid).apply();
                    continue;
                }
            }
            sendEvent(event);
        }
    }

    public static void recordShowEvent(final String pid, final String area, final String poiSourceName) {
        new StringBuilder("recordShowEvent: ").append(pid).append(" : ").append(area).append(" : ").append(poiSourceName);
        recordEvent(pid, area, poiSourceName, ShowEvent.class);
    }

    public static void recordActionEvent(final String pid, final String area, final String action) {
        new StringBuilder("recordActionEvent: ").append(pid).append(" : ").append(area).append(" : ").append(action);
        recordEvent(pid, area, action, ActionEvent.class);
    }

    private static void recordEvent(final String pid, final String area, final String sourceName, final Class<? extends PoiEvent> eventClass) {
        new StringBuilder("recordEvent: ").append(pid).append(" : ").append(area).append(" : ").append(sourceName);
        final SharedPreferences preferences = preferencesByClass.get(eventClass);
        PoiEvent event;
        // The read, update and write happen under one lock so two records for the same pid cannot
        // lose an increment.
        synchronized (preferences) {
            final String eventJSON = preferences.getString(pid, null);
            event = JSON.parseObject(eventJSON, eventClass);
            // The first record for a pid starts that source at 1. Later records set the area to
            // the newest value and add one, so two show records from "map" store {map=2}.
            if (event == null) {
                event = PoiEvent.newEventOfClass(eventClass);
                event.pid = pid;
                event.area = area;
                event.params.put(sourceName, 1);
            } else {
                event.area = area;
                if (event.params.containsKey(sourceName)) {
                    event.params.put(sourceName, event.params.get(sourceName) + 1);
                } else {
                    event.params.put(sourceName, 1);
                }
            }
            preferences.edit().putString(pid, JSON.toJSONString(event)).apply();
        }
        // The upload carries the cumulative stored counts, not just this increment.
        sendEvent(event);
    }

    private static void sendEvent(final PoiEvent event) {
        // Looked up by runtime class, which matches the ShowEvent and ActionEvent keys that Init
        // put in.
        final Set<String> pids = sendingPidsByClass.get(event.getClass());
        synchronized (pids) {
            // While a request for this pid is in flight nothing is sent; the increment stays
            // stored and goes out with a later record or the next resend.
            if (pids.contains(event.pid)) {
                new StringBuilder("sendEvent: the poi ").append(event.pid).append(" is sending!");
                return;
            }
            pids.add(event.pid);
        }

        new StringBuilder("sendEvent: ").append(event);
        PoiEvent.sendToServer(event, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public final void onError(Request request, Exception e) {
                new StringBuilder("onError: ").append(e.getMessage());
                CKUtil.logExceptionStacktrace(TAG, e);
                synchronized (pids) {
                    pids.remove(event.pid);
                }
            }

            @Override
            public final void onResponse(CKHTTPJsonResponse response) {
                // Only an OK response or code "011001" subtracts counts; any other code only
                // releases the pid.
                if (response.isRespOK()) {
                    clearHandledEvent(event);
                } else if ("011001".equals(response.code)) {
                    // this response code is handled like a success
                    clearHandledEvent(event);
                } else {
                    new StringBuilder("onResponse: ").append(response.code).append(", ").append(response.msg);
                }

                // The pid is released only after the counts are reduced, so a new send for the
                // same pid cannot start with stale totals.
                synchronized (pids) {
                    pids.remove(event.pid);
                }
            }
        });
    }

    /**
     * Subtracts each sent count from the stored one. If {map=2} was sent and another record made
     * the store {map=3}, {map=1} is kept; if the store was still {map=2}, the pid is removed.
     */
    private static void clearHandledEvent(final PoiEvent event) {
        final SharedPreferences preferences = preferencesByClass.get(event.getClass());
        synchronized (preferences) {
            final PoiEvent savedEvent = JSON.parseObject(preferences.getString(event.pid, null), event.getClass());
            // With no stored record left, the key is removed and nothing is subtracted.
            if (savedEvent == null) {
                preferences.edit().remove(event.pid).apply();
                new StringBuilder("clearHandledEvent: the ").append(event.pid).append(" should exist, but not!");
                return;
            }

            for (String sourceName : event.params.keySet()) {
                // A source that was sent but is no longer stored is skipped.
                if (!savedEvent.params.containsKey(sourceName)) {
                    new StringBuilder("clearHandledEvent: the ").append(event.pid).append(" should contains ").append(sourceName)
                            .append(", but not!");
                    continue;
                }
                final Integer count = savedEvent.params.get(sourceName) - event.params.get(sourceName);
                // A count of zero or below removes the source, so negative counts are never
                // stored.
                if (count > 0) {
                    savedEvent.params.put(sourceName, count);
                } else {
                    savedEvent.params.remove(sourceName);
                    if (count < 0) {
                        new StringBuilder("clearHandledEvent: the ").append(event.pid).append(" source(").append(sourceName)
                                .append(") count should > 0, but is ").append(count);
                    }
                }
            }
            new StringBuilder("clearHandledEvent: result ").append(savedEvent);

            // Once every source reaches zero the key is removed, so sendAllEvents no longer
            // resends it.
            if (savedEvent.params.isEmpty()) {
                preferences.edit().remove(event.pid).apply();
            } else {
                preferences.edit().putString(event.pid, JSON.toJSONString(savedEvent)).apply();
            }
        }
    }

    /**
     * Where a POI was reached, with one name for each of two naming schemes.
     */
    public enum PoiSource {
        MAP,
        SEARCH_KEY,
        SEARCH_TYPE,
        HISTORY,
        FAVORITE,
        CUSTOM,
        CHAT_MSG,
        W3,
        ;

        /**
         * Every constant gets a name; MAP falls through to "main".
         */
        public final String getUmengSourceName() {
            switch (this) {
                case SEARCH_KEY:
                    return "search_keyword";
                case SEARCH_TYPE:
                    return "search_types";
                case HISTORY:
                    return "check_history";
                case FAVORITE:
                    return "check_favorite";
                case CUSTOM:
                    return "custom_poi";
                case CHAT_MSG:
                    return "chat_msg";
                case W3:
                    return "w3";
                default:
                    return "main";
            }
        }

        /**
         * SEARCH_KEY and SEARCH_TYPE both give "search"; CUSTOM, CHAT_MSG and W3 give null.
         */
        public final String getCKSourceName() {
            switch (this) {
                case SEARCH_KEY:
                case SEARCH_TYPE:
                    return "search";

                case HISTORY:
                    return "history";
                case FAVORITE:
                    return "favorite";
                case MAP:
                    return "map";

                default:
                    return null;
            }
        }
    }

    /**
     * The class alone decides the preferences file, the in-flight set and the endpoint; the body
     * adds nothing.
     */
    static class ShowEvent extends PoiEvent {
        public ShowEvent() {
        }
    }

    static class ActionEvent extends PoiEvent {
        public ActionEvent() {
        }
    }

    /**
     * Public fields are what fastjson writes and reads; params maps a source name to a count the
     * server has not yet accepted.
     */
    abstract static class PoiEvent {
        public String pid;
        public String area;
        public Map<String, Integer> params = new HashMap<>();

        private PoiEvent() {
        }

        /**
         * Only the two subclasses are supported; any other class throws.
         */
        private static PoiEvent newEventOfClass(final Class<? extends PoiEvent> eventClass) {
            if (eventClass == ShowEvent.class) {
                return new ShowEvent();
            } else if (eventClass == ActionEvent.class) {
                return new ActionEvent();
            } else {
                throw new RuntimeException("can't support the " + eventClass.getName() + " event");
            }
        }

        /**
         * Builds a new set on each call, and its iteration order is not fixed.
         */
        static Set<Class<? extends PoiEvent>> getEventClasses() {
            Set<Class<? extends PoiEvent>> classes = new HashSet<>();
            classes.add(ShowEvent.class);
            classes.add(ActionEvent.class);
            return classes;
        }

        /**
         * Picks the endpoint from the runtime type and passes the pid, the area and the joined
         * source names and counts.
         */
        private static void sendToServer(final PoiEvent event, final ResultCallback<CKHTTPJsonResponse> callback) {
            Pair<String, String> params = event.joinParams();
            if (event instanceof ShowEvent) {
                EventApi.sendShowEvent(event.pid, event.area, params.first, params.second, callback);
            } else if (event instanceof ActionEvent) {
                EventApi.sendActionEvent(event.pid, event.area, params.first, params.second, callback);
            } else {
                throw new RuntimeException("can't support the " + event.getClass().getName() + " event");
            }
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName() + "{" +
                    "pid='" + pid + '\'' +
                    ", area='" + area + '\'' +
                    ", params=" + params +
                    '}';
        }

        /**
         * keySet and values of the same unchanged HashMap iterate in matching order, so the nth
         * name pairs with the nth count, for example "map,search" with "2,1".
         */
        private Pair<String, String> joinParams() {
            final String keies = TextUtils.join(",", this.params.keySet());
            final String values = TextUtils.join(",", this.params.values());
            return new Pair<>(keies, values);
        }
    }
}
