/*
 * Routes named events to observers registered per name. addObserver and removeObserver keep a map
 * from name to observer set, and they take LOCK to change it. publishEvent only acts on the main
 * thread and only for names that have had an observer. It queues the event and, unless a dispatch
 * is already underway, drains the queue in order. An event published from inside an observer
 * callback is therefore delivered after all observers of the current event finish, not nested
 * inside it. Observers are called from a snapshot copy, so they may add or remove observers during
 * a callback.
 */
package com.garmetro.map.utils;

import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public final class EventPublisher {

    public static final String NFC_CARD_INFO_CHANGED = "NfcCardInfoChanged";
    public static final String REDEEM_CODE_STATUS_CHANGED = "RedeemCodeStatusChanged";
    public static final String CATEGORY_CONFIG_CHANGED = "CategoryConfigChanged";


    private static String PUBLISHER_NAME = "CKPublisher";
    public static final String DISMISS_IN_APP_NOTI = "DismissInAppNoti";
    public static final String AREA_DATA_CHANGED = "AreaDataChanged";
    public static final String APP_CONFIG_CHANGED = "AppConfigChanged";
    public static final String APPLICATION_ENTERS_BACKGROUND = "ApplicationEntersBackground";
    public static final String APPLICATION_ENTERS_FOREGROUND = "ApplicationEntersForeground";
    public static final String LOCATION_CHANGED = "LocationChanged";
    public static final String LOCATION_AREA_INFO_CHANGED = "LocationAreaInfoChanged";
    public static final String FAVORITE_POIS_CHANGED = "FavoritePoisChanged";
    public static final String RECEIVED_MEMORY_WARNING = "ReceivedMemoryWarning";
    public static final String WECHAT_ON_REQ = "WechatOnReq";
    public static final String WECHAT_ON_RESP = "WechatOnResp";
    public static final String WECHAT_ON_PAY_RESP = "WechatOnPayResp";
    public static final String NETWORK_STATUS_CHANGED = "NetworkStatusChanged";
    public static final String OFFLINE_MAP_CONFIG_CHANGED = "OfflineMapConfigChanged";
    public static final String DOWNLOAD_OFFLINE_TILE_STATUS_CHANGED = "DownloadOfflineTileStatusChanged";
    public static final String DOWNLOAD_OFFLINE_TILE_SETTING_CHANGED = "DownloadOfflineTileSettingChanged";
    public static final String SWITCH_CURRENT_OFFLINE_TILE = "SwitchCurrentOfflineTile";
    public static final String CHAT_UNREAD_COUNT_CHANGED = "ChatUnreadCountChanged";
    public static final String FINISH_INTERNALLY_SELECTING_CITY_CODE = "FinishInternallySelectingCityCode";
    public static final String SELECTED_CITY_CHANGED = "SelectedCityChanged";
    public static final String POST_DRAFT_NUM_CHANGED = "PostDraftNumChanged";
    public static final String POST_LICK_STATUS_CHANGED = "PostLickStatusChanged";
    public static final String POST_DATA_CHANGED = "PostDataChanged";
    public static final String SELECTED_REGIONS_CHANGED = "selected_regions_changed";
    public static final String RECOMMEND_REGIONS_CHANGED = "recommend_regions_changed";
    public static final String RECEIVED_NEW_ASSISTANT_MSG = "received_new_assistant_msg";

    /**
     * Keys are never removed. Once a name has had an observer it stays in the map, possibly with
     * an empty set, and publishEvent still queues events for it.
     */
    private static HashMap<String, HashSet<EventObserver>> observersByEvent = new HashMap<>();
    private static final Object LOCK = new Object();

    /**
     * One reusable copy of the current observer set. Nested publishes only enqueue while
     * dispatching is true, so the copy is never cleared in the middle of the loop.
     */
    private static HashSet<EventObserver> snapshotObservers = new HashSet<>();
    /**
     * True for the whole queue drain; a publishEvent call made during that time only enqueues its
     * event.
     */
    private static boolean dispatching = false;

    /**
     * FIFO queue, touched only on the main thread. It is empty whenever no dispatch is running.
     */
    private static final Queue<EventMessage> eventQueue = new LinkedList<>();

    /**
     * The set ignores duplicates, so registering the same observer twice for one name delivers to
     * it once. One observer may register under many names.
     */
    public static void addObserver(EventObserver observer, String eventName) {
        synchronized (LOCK) {
            if (!observersByEvent.containsKey(eventName)) {
                observersByEvent.put(eventName, new HashSet<EventObserver>());
            }

            observersByEvent.get(eventName).add(observer);

            new StringBuilder("Add observer for event: ").append(eventName).append(" Observer: ").append(observer);
        }
    }

    public static void removeObserver(EventObserver observer, String eventName) {
        synchronized (LOCK) {
            if (observersByEvent.containsKey(eventName)) {
                if (observersByEvent.get(eventName).remove(observer)) {
                    new StringBuilder("Remove observer for event: ").append(eventName).append(" Observer: ").append(observer);
                }
            }
        }
    }

    /**
     * Removes the observer from every name it was registered under.
     */
    public static void removeObserver(EventObserver observer) {
        synchronized (LOCK) {
            Iterator<String> eventNameIterator = observersByEvent.keySet().iterator();
            while (eventNameIterator.hasNext()) {
                String eventName = eventNameIterator.next();
                if (observersByEvent.get(eventName).remove(observer)) {
                    new StringBuilder("Remove observer for event: ").append(eventName).append(" Observer: ").append(observer);
                }
            }
        }
    }

    public static void publishEvent(@NonNull final String eventName, final Object data) {

        // Calls off the main thread are dropped without delivery.
        if (!isMainThread()) {
            new StringBuilder("Called in non-main thread! ").append(eventName);
            return;
        }
        new StringBuilder("Publish event: ").append(eventName).append(" data: ").append(data).append(" has observers: ").append(observersByEvent.containsKey(eventName));

        if (!observersByEvent.containsKey(eventName)) {
            return;
        }

        // When idle, the event is enqueued and removed straight away, keeping queue order. For
        // example, if an observer of A publishes B, B waits in the queue while A's remaining
        // observers run, and then B is delivered.
        eventQueue.add(new EventMessage(eventName, data));
        if (!dispatching) {
            dispatch(eventQueue.remove());
        }
    }

    /**
     * Intentionally prints nothing.
     */
    public static void print() {
        // 不输出任何内容
    }

    private static void dispatch(@NonNull EventMessage message) {

        // 依次分发队列中的事件, 分发期间新发布的事件只入队
        while (true) {
            dispatching = true;

            snapshotObservers.clear();
            // Never null here: only names present in the map are queued, and keys are never
            // removed.
            HashSet<EventObserver> observers = observersByEvent.get(message.eventName);
            snapshotObservers.addAll(observers);

            // Observers are called in HashSet iteration order, not in registration order. An
            // Exception from one observer is swallowed so the rest still run.
            for (EventObserver observer : snapshotObservers) {
                if (observer != null) {
                    try {
                        observer.onObserverEvent(message.eventName, message.data);
                    } catch (Exception e) {
                        // 单个观察者的异常不影响其他观察者
                    }
                }
            }

            snapshotObservers.clear();

            if (eventQueue.isEmpty()) {
                // The flag is cleared only after the queue is drained, so events queued during the
                // last callback are delivered in this same loop.
                dispatching = false;
                return;
            }
            message = eventQueue.remove();
        }
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Pairs an event name with its payload while the event waits in the queue.
     */
    static final class EventMessage {

        String eventName;
        Object data;

        private EventMessage(@NonNull final String eventName, final Object data) {
            this.eventName = eventName;
            this.data = data;
        }
    }
}
