/*
 * Names the three main view modes, each tied to a fixed int so a mode can be stored and restored
 * as a number.
 */
package com.garmetro.map.constants;

public enum MainViewMode {
    MAP(0),
    SURF(1),
    USER(2);

    private int value;
    MainViewMode(int value) { this.value = value; }

    public int getValue() {
        return value;
    }

    public static MainViewMode fromInt(int value) {
        for (MainViewMode mode : MainViewMode.values()) {
            if (mode.getValue() == value) {
                return mode;
            }
        }
        // Any unmatched int falls back to MAP, so fromInt(5) returns MAP.
        return MainViewMode.MAP;
    }
}
