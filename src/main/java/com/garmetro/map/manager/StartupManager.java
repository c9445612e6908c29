package com.garmetro.map.manager;

/**
 * Start-up work that runs right after AppConfig.Init, before the data managers: the stats pings of
 * PingMonitor, which start and stop with the config's ping interval (AppConfigChanged).
 */
public final class StartupManager {
    private static boolean initialized;

    public static void Init() {
        if (initialized) {
            return;
        }
        initialized = true;
        PingMonitor.Init();
    }
}
