/*
 * Int constants for the map's camera modes, with a source-only annotation for marking values that
 * hold one of them.
 */
package com.garmetro.map.mapbox;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class MapModes {
    private MapModes() {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ModeDef {}

    public static final int MODE_NORMAL = 0;
    public static final int MODE_FOLLOW = 1;
    public static final int MODE_COMPASS = 2;
}
