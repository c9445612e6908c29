/*
 * Maps POI type keys to names read from the OSMTypes.json asset, parsed once on a background
 * thread when the singleton is first created. Until that AsyncTask finishes, lookups go to an
 * empty JSONObject and return null. If parsing yields null, the empty object stays in place.
 */
package com.garmetro.map.manager;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.utils.FileUtil;

public class OSMTypeManager {
    private static final String OSM_TYPES_FILE = "OSMTypes.json";
    private static OSMTypeManager instance;
    private JSONObject osmTypes;

    private OSMTypeManager() {
        this.osmTypes = new JSONObject();
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return parseFromAssetFile();
            }

            @Override
            protected void onPostExecute(Object o) {
                // onPostExecute runs on the main thread, so the field is swapped there rather than
                // in the background step.
                JSONObject osmTypes = (JSONObject) o;
                applyOsmTypes(osmTypes);
            }

            private JSONObject parseFromAssetFile() {
                String json = FileUtil.readAssetFile(CKMapApplication.getContext(), OSM_TYPES_FILE);
                return JSON.parseObject(json);
            }

            private void applyOsmTypes(JSONObject osmTypes) {
                if (osmTypes != null) {
                    OSMTypeManager.this.osmTypes = osmTypes;
                }
            }
        }.execute();
    }

    /**
     * Forces singleton creation so the asset load starts early.
     */
    public static void Init() {
        getInstance();
    }

    public static OSMTypeManager getInstance() {
        if (instance == null) {
            synchronized (OSMTypeManager.class) {
                if (instance == null) {
                    instance = new OSMTypeManager();
                }
            }
        }
        return instance;
    }

    public String getOSMPoiTypeName(String key) {
        // Returns null for unknown keys and for any lookup made before loading completes.
        return this.osmTypes.getString(key);
    }
}
