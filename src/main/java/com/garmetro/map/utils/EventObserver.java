/*
 * Callback receiving an event name and its payload from EventPublisher.
 */
package com.garmetro.map.utils;

public interface EventObserver {

    void onObserverEvent(String event, Object eventData);
}
