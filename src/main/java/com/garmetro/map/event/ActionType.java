/*
 * Enumerates three route action kinds: data, clear and search.
 */
package com.garmetro.map.event;

public enum ActionType {
    ROUTES_DATA,
    ROUTES_CLEAR,
    ROUTES_SEARCH
}
