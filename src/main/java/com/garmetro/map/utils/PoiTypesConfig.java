/*
 * Loads the POI type configuration from JSON into a map of types keyed by type name and two lists
 * of collections, then asks the server for a newer copy. The constructor prefers a copy saved in
 * the app's external documents directory, falls back to the bundled asset, and then starts the
 * server refresh. A successful response is parsed by the same parseConfig and written over the
 * saved copy, so the next launch starts from it. parseConfig is called both from the constructor
 * and from the response callback, and each call replaces all three containers in place. Lookups
 * for unknown types fall back to the default entry.
 */
package com.garmetro.map.utils;

import android.content.Context;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.PoiTypesCollectionEntity;
import com.garmetro.map.entity.PoiTypesEntity;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.PoiTypeApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import okhttp3.Request;

public class PoiTypesConfig {
    public static final String MY_LOCATION_TYPE = "myLocation";
    public static final String CUSTOM_POI_TYPE = "custom_poi";

    public static final String OSM_SOURCE = "osm";

    public static final String AIRPORT_TYPE = "airport";
    public static final String FERRY_TYPE = "ferry";
    public static final String BUS_TERMINAL_TYPE = "busterminal";
    public static final String RAILWAY_STATION_TYPE = "railway_station";
    public static final String FERRY_STATION_TYPE = "ferry_station";
    public static final String SUBWAY_STATION_TYPE = "subway_station";
    public static final String GUIDE_TYPE = "guide";
    public static final String AREA_TYPE = "area";
    public static final String CITY_TYPE = "city";

    public static final String NAME_KEY_A = "a_n";
    public static final String NAME_KEY_C = "c_n";
    /**
     * Key of the fallback entry: getConfigForType returns it for any unknown type, isKnownType
     * excludes it, and parseConfig inserts it when the JSON lacks it.
     */
    public static final String DEFAULT_TYPE = "garmetro";

    /**
     * 包含所有支持的 category
     */
    private static final Set<String> VALID_CATEGORIES = new HashSet<>(Arrays.asList(new String[]{
            "show_detail",
            "area_name",
            "jump_detail",
            "general",
            "info"}));

    private static final String LOG_TAG = "PoiTypesConfig";
    /**
     * One name serves both the copy saved after a server refresh and the bundled asset.
     */
    private static final String POI_TYPES_FILE_NAME = "PoiTypes3.json";
    private static final String JSON_KEY_VERSION = "version";
    private static final String JSON_KEY_CATEGORIES = "categories";
    private static final String JSON_KEY_POST_COLLECTIONS = "post_collections";
    private static final String JSON_KEY_ROUTE_COLLECTIONS = "route_collections";

    private static PoiTypesConfig instance;
    /**
     * Read from the parsed JSON and sent with the server request; it stays null if the JSON had no
     * version or failed to parse.
     */
    private String version;
    /**
     * Key is the type field in PoiTypesEntity, value is the entity description
     */
    private HashMap<String, PoiTypesEntity> types = new HashMap<>();
    /**
     * Filled by parseConfig from the post_collections array, in JSON order.
     */
    private ArrayList<PoiTypesCollectionEntity> postCollections = new ArrayList<>();
    private ArrayList<PoiTypesCollectionEntity> routeCollections = new ArrayList<>();

    private PoiTypesConfig() {
        Context context = CKMapApplication.getContext();
        try {
            File configFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), POI_TYPES_FILE_NAME);
            InputStream inputStream;
            // A copy saved by an earlier server refresh takes priority over the asset shipped with
            // the app.
            if (configFile.exists()) {
                inputStream = new FileInputStream(configFile);
            } else {
                inputStream = context.getAssets().open(POI_TYPES_FILE_NAME);
            }
            // The buffer is sized by available(), and the string is built from only the len bytes
            // that read() returned.
            int length = inputStream.available();
            byte[] buffer = new byte[length];
            int len = inputStream.read(buffer);
            String jsonStr = new String(buffer, 0, len, "utf-8");
            parseConfig(jsonStr);
            inputStream.close();
        } catch (IOException e) {
            CKUtil.logExceptionStacktrace(LOG_TAG, e);
        }

        //refresh types info from server
        refreshFromServer();
    }

    /**
     * Forces construction, so the local load and the server request start at this point rather
     * than at first lookup.
     */
    public static void Init() {
        getInstance();
    }

    public static PoiTypesConfig getInstance() {
        if (instance == null) {
            synchronized (PoiTypesConfig.class) {
                // The second check inside the lock stops a thread that waited on the lock from
                // building a second instance.
                if (instance == null) {
                    instance = new PoiTypesConfig();
                }
            }
        }
        return instance;
    }

    public static boolean isValidCategory(String category) {
        return VALID_CATEGORIES.contains(category);
    }

    /**
     * A null feature gives false; otherwise the feature's type is resolved through
     * getConfigForType, so an unknown type is judged by the default entry's category.
     */
    public static boolean isInfoCategory(FeatureEntity feature) {
        return feature != null && getInstance().getConfigForType(feature.getPoiTypesEntity().type).category.equals("info");
    }

    /**
     * Returns the same list object each time, and parseConfig clears and refills it on refresh, so
     * holders see the new contents.
     */
    public ArrayList<PoiTypesCollectionEntity> getPostTypeCollections() {
        return postCollections;
    }

    public ArrayList<PoiTypesCollectionEntity> getRouteCollectionsEntities() {
        return routeCollections;
    }

    /**
     * parse config json to memory
     */
    final void parseConfig(String jsonStr) {
        // Clearing first makes a refresh replace the old data rather than merge with it; if
        // parsing throws partway, the containers keep only what was added before the failure.
        types.clear();
        postCollections.clear();
        routeCollections.clear();
        try {
            JSONObject rootNode = JSON.parseObject(jsonStr);
            version = rootNode.getString(JSON_KEY_VERSION);
            JSONObject catsNode = rootNode.getJSONObject(JSON_KEY_CATEGORIES);
            // Each key under categories is a category name whose array holds that category's type
            // entries.
            Iterator<String> categoryNames = catsNode.keySet().iterator();
            while (categoryNames.hasNext()) {
                String category = categoryNames.next();
                JSONArray typesNode = catsNode.getJSONArray(category);
                for (int i = 0; i < typesNode.size(); i++) {
                    PoiTypesEntity entity = typesNode.getObject(i, PoiTypesEntity.class);

                    // The category comes from the enclosing key; if the same type appears under
                    // two categories, the later put replaces the earlier one.
                    entity.category = category;
                    types.put(entity.type, entity);
                }
            }

            JSONArray postCollectionsNode = rootNode.getJSONArray(JSON_KEY_POST_COLLECTIONS);
            for (int i = 0; i < postCollectionsNode.size(); i++) {
                PoiTypesCollectionEntity collectionEntity = postCollectionsNode.getObject(i, PoiTypesCollectionEntity.class);
                postCollections.add(collectionEntity);
            }

            JSONArray routeCollectionsNode = rootNode.getJSONArray(JSON_KEY_ROUTE_COLLECTIONS);
            for (int i = 0; i < routeCollectionsNode.size(); i++) {
                PoiTypesCollectionEntity collectionEntity = routeCollectionsNode.getObject(i, PoiTypesCollectionEntity.class);
                routeCollections.add(collectionEntity);
            }
        } catch (Exception e) {
            CKUtil.logExceptionStacktrace(LOG_TAG, e);
        }

        // These run after the try block so the entries exist even when parsing failed; my-location
        // is always overwritten, while the default entry is added only when the JSON did not
        // supply one.
        types.put(MY_LOCATION_TYPE, new PoiTypesEntity("#efefef", "fa_location_arrow", MY_LOCATION_TYPE, 0, "我的位置", "general"));
        if (!types.containsKey(DEFAULT_TYPE)) {
            types.put(DEFAULT_TYPE, new PoiTypesEntity("#67BEB6", "fa-info", DEFAULT_TYPE, 0, "途鉴", "general"));
        }
    }

    /**
     * POI 类型添加，避免服务器返回数据不完整导致的问题
     */
    private void addDefaultTypes() {
        types.put(MY_LOCATION_TYPE, new PoiTypesEntity("#efefef", "fa_location_arrow", MY_LOCATION_TYPE, 0, "我的位置", "general"));
        if (!types.containsKey(DEFAULT_TYPE)) {
            types.put(DEFAULT_TYPE, new PoiTypesEntity("#67BEB6", "fa-info", DEFAULT_TYPE, 0, "途鉴", "general"));
        }
    }

    /**
     * get new config data from server
     */
    private void refreshFromServer() {
        // Errors are ignored, so the in-memory and saved config stay as they were.
        PoiTypeApi.getPoiTypes(version, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                if (response.isRespOK()) {
                    // The response is parsed before it is written, so memory is updated even if
                    // the write below fails.
                    String jsonStr = response.data.toJSONString();
                    parseConfig(jsonStr);
                    try {
                        Context context = CKMapApplication.getContext();
                        File configFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), POI_TYPES_FILE_NAME);
                        FileWriter fileWriter = new FileWriter(configFile);
                        fileWriter.write(jsonStr);
                        fileWriter.close();
                    } catch (IOException eFile) {
                        // the parsed config stays in memory even if it could not be saved
                    }
                }
            }
        });
    }

    /**
     * Unknown types recurse once with the default key: getConfigForType("xyz") finds no entry and
     * returns getConfigForType("garmetro").
     */
    public PoiTypesEntity getConfigForType(String type) {
        PoiTypesEntity entity = types.get(type);
        return entity == null ? getConfigForType(DEFAULT_TYPE) : entity;
    }

    public boolean isKnownType(String type) {
        // The default type gives false even though it is in the map, so callers can tell a real
        // match from the fallback.
        return !DEFAULT_TYPE.equals(type) && types.containsKey(type);
    }
}
