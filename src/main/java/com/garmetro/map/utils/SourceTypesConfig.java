/*
 * Builds, on the first getInstance call, a map from source type to SourceTypesEntity read from the
 * bundled SourceTypes.json array. getSourceName then turns a type into a display name. The
 * instance is created without a lock.
 */
package com.garmetro.map.utils;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.SourceTypesEntity;

import java.io.InputStream;
import java.util.HashMap;

public final class SourceTypesConfig {
    static SourceTypesConfig instance;
    private static final String LOG_TAG = "SourceTypesConfig";
    HashMap<String, SourceTypesEntity> sourceTypes = new HashMap<>();

    private SourceTypesConfig() {
        Context context = CKMapApplication.getContext();
        InputStream inputStream;
        try {
            // Only the bundled asset is read; nothing refreshes or saves this config.
            inputStream = context.getAssets().open("SourceTypes.json");
            int length = inputStream.available();
            byte[] buffer = new byte[length];
            // The buffer is sized by available(), and the whole buffer is decoded as UTF-8.
            inputStream.read(buffer);
            String jsonStr = new String(buffer, "utf-8");
            JSONArray rootNode = JSONArray.parseArray(jsonStr);
            for (int i = 0; i < rootNode.size(); i++) {
                JSONObject typeNode = (JSONObject) rootNode.get(i);
                // Each element is written back to JSON text and bound to the entity class.
                SourceTypesEntity entity = JSON.parseObject(typeNode.toString(), SourceTypesEntity.class);
                // A later entry with the same type replaces an earlier one.
                sourceTypes.put(entity.type, entity);

            }

        } catch (Exception e) {
            CKUtil.logExceptionStacktrace(LOG_TAG, e);
        }
    }

    public static SourceTypesConfig getInstance() {
        if (instance == null) {
            instance = new SourceTypesConfig();
        }
        return instance;
    }

    public final String getSourceName(String type) {
        SourceTypesEntity entity = sourceTypes.get(type);
        // A missing type or an empty name both give the same fallback name that PoiTypesConfig
        // uses for its default entry.
        if (entity == null || TextUtils.isEmpty(entity.name)) {
            return "途鉴";
        }
        return entity.name;
    }
}
