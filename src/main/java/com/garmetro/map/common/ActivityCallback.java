package com.garmetro.map.common;

/**
 * A screen told when its content has loaded (subway/CustomWebviewActivity's web page).
 */
public interface ActivityCallback {
    default void onContentLoaded() {
    }
}
