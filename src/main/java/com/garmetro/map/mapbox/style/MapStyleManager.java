/*
 * Lazy singleton that keeps the named map styles parsed from a JSON config. It reads a downloaded
 * copy from the app's files directory when one exists, otherwise the bundled asset. On the first
 * launch of a new app version it deletes the downloaded copy first, so the bundled config applies.
 * Init schedules one server fetch, which only writes the local file; the styles held in memory
 * stay as parsed until loadStyles runs again, and here that runs only in the constructor.
 */
package com.garmetro.map.mapbox.style;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.network.MapConfigApi;
import com.garmetro.map.utils.FileUtil;

import java.io.File;
import java.util.HashMap;

public final class MapStyleManager {
    private static final String TAG = "MapStyleManager";

    private static final String CONFIG_FILE_NAME = "map_styles_config.json";
    private static MapStyleManager instance;

    private HashMap<String, MapStyle> styles;
    private boolean initialized;

    private MapStyleManager() {
        this.styles = new HashMap<>(5);
        this.initialized = false;

        if (com.garmetro.map.thirdPart.Analytics.isFirstLaunchThisVersion()) {
            try {
                new File(getLocalConfigPath()).delete();
            } catch (Exception ignored) {
            }
        }
        this.loadStyles();
    }

    /**
     * The first call builds the manager, which reads and parses the config file at once.
     */
    public static MapStyleManager getInstance() {
        if (instance == null) {
            instance = new MapStyleManager();
        }
        return instance;
    }

    private static String getAssetConfigPath() {
        return "mapbox/" + CONFIG_FILE_NAME;
    }

    static String getLocalConfigPath() {
        return CKMapApplication.getContext().getFilesDir() + "/" + CONFIG_FILE_NAME;
    }

    private void loadStyles() {
        File localConfigFile = new File(MapStyleManager.getLocalConfigPath());
        String stringConfig;

        // Existence alone decides the source, even if the local file is empty.
        if (localConfigFile.exists()) {
            stringConfig = FileUtil.readLocalFile(localConfigFile.getAbsolutePath());
        } else {
            stringConfig = FileUtil.readAssetFile(CKMapApplication.getContext(), MapStyleManager.getAssetConfigPath());
        }
        JSONObject json = JSONObject.parseObject(stringConfig);

        // Cleared first, so a reload replaces every entry.
        this.styles.clear();
        // Each top-level key is a style name whose value holds url, max_zoom_level and
        // min_zoom_level; keys with an empty value are skipped.
        for (final String styleName : json.keySet()) {
            if (TextUtils.isEmpty(json.getString(styleName))) {
                continue;
            }

            JSONObject object = json.getJSONObject(styleName);
            MapStyle mapStyle = new MapStyle();
            mapStyle.styleName = styleName;
            mapStyle.styleUrl = object.getString("url");
            mapStyle.maxZoom = object.getDouble("max_zoom_level");
            mapStyle.minZoom = object.getDouble("min_zoom_level");

            this.styles.put(styleName, mapStyle);
        }
    }

    /**
     * Later calls return at once; the single fetch is posted to the main thread after 10 seconds.
     */
    public final void Init() {
        if (this.initialized) {
            return;
        }

        this.initialized = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                MapStyleManager.this.refreshStyles();
            }
        }, 10000L);
    }

    private void refreshStyles() {
        MapConfigApi.getMapStylesConfig(new StylesRefreshCallback(this));
    }

    private static void deleteLocalConfig() {
        try {
            new File(getLocalConfigPath()).delete();
        } catch (Exception ignored) {
        }
    }

    public final MapStyle getDefaultStyle() {
        return this.styles.get(MapStyle.DEFAULT);
    }

    /**
     * An unknown name falls back to the default style, which is null when the config has no
     * "default" entry.
     */
    public final MapStyle getStyle(String styleName) {
        MapStyle mapStyle = this.styles.get(styleName);
        if (mapStyle == null) {
            mapStyle = this.getDefaultStyle();
            new StringBuilder("Try to get non-exist map style: ").append(styleName).append(" Existing styles: ").append(this.styles.keySet());
        }
        return mapStyle;
    }
}
