/*
 * String keys for the map's scenes, kept in a holder that cannot be instantiated, with a
 * source-only annotation for marking values that hold one of these keys.
 */
package com.garmetro.map.mapbox;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class MapScenes {
    private MapScenes() {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SceneDef {}
    public static final String SCENE_MAIN = "main";
    public static final String SCENE_ROUTES_OVERVIEW = "routes_overview";
    public static final String SCENE_ROUTES_DETAIL = "routes_detail";
    public static final String SCENE_XITU_MAP = "xitu_map";
    public static final String SCENE_OTHERS = "others";
}
