package com.garmetro.map.manager;

/**
 * Start-up work that runs after every other manager: the per-city category config cache, so it
 * follows SelectedCityChanged from the start.
 */
public final class LateStartupManager {
    private static boolean initialized;

    public static void Init() {
        if (initialized) {
            return;
        }
        initialized = true;
        CategoryConfigCache.Init();
    }
}
