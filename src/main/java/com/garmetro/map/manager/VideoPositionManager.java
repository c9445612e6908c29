/*
 * Remembers the last playback position, in seconds, of recently played videos by video id, in
 * memory only. A memory warning event halves the cache.
 */
package com.garmetro.map.manager;

import android.util.LruCache;

import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;

public final class VideoPositionManager implements EventObserver {

    private static VideoPositionManager instance = null;
    public static VideoPositionManager getInstance() {
        if (instance == null) {
            instance = new VideoPositionManager();
        }
        return instance;
    }

    /**
     * Holds at most 50 entries and evicts the least recently used. Values are seconds.
     */
    private final LruCache<String, Long> videoPositions = new LruCache<>(50);

    private VideoPositionManager() {
        EventPublisher.addObserver(this, "ReceivedMemoryWarning");
    }

    public final void setVideoCurrentPosition(String videoId, long second) {
        videoPositions.put(videoId, second);
    }

    public final void removeVideoCurrentPosition(String videoId) {
        videoPositions.remove(videoId);
    }

    /**
     * An unknown or evicted id gives 0.
     */
    public final long getVideoLastPlayPositionSecond(String videoId) {
        Long seconds = videoPositions.get(videoId);
        if (seconds == null) {
            return 0;
        }

        return seconds;
    }

    /**
     * Converts whole seconds to milliseconds, so 75 gives 75000.
     */
    public final long getVideoLastPlayPositionInMS(String videoId) {
        long second = getVideoLastPlayPositionSecond(videoId);
        return second * 1000;
    }

    @Override
    public final void onObserverEvent(String eventTag, Object userInfo) {
        if ("ReceivedMemoryWarning".equals(eventTag)) {
            // Keeps the most recently used half, rounding down: 7 entries trim to 3, and 1 trims
            // to 0.
            int halfSize = videoPositions.size() / 2;
            videoPositions.trimToSize(halfSize);
        }
    }

}
