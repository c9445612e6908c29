/*
 * Adds features to fastjson's process-wide default serializer and parser masks by OR-ing their
 * bits in. The change therefore applies to every later JSON call that relies on those defaults.
 */
package com.garmetro.map.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class JsonFeatureConfig {
    private JsonFeatureConfig() {
    }

    public static void Init() {

        initGenerateFeature(SerializerFeature.DisableCircularReferenceDetect);

        initParserFeature(Feature.DisableASM);
    }

    /**
     * Bits already set are kept, so repeated or duplicate features change nothing. Calling with no
     * features leaves the mask as it was.
     */
    public static void initGenerateFeature(SerializerFeature... features) {
        int mask = JSON.DEFAULT_GENERATE_FEATURE;
        for (int i = 0; i < features.length; ++i) {
            SerializerFeature feature = features[i];
            mask |= feature.getMask();
        }

        JSON.DEFAULT_GENERATE_FEATURE = mask;
    }

    public static void initParserFeature(Feature... features) {
        int mask = JSON.DEFAULT_PARSER_FEATURE;
        for (int i = 0; i < features.length; i++) {
            Feature feature = features[i];
            mask |= feature.getMask();
        }

        JSON.DEFAULT_PARSER_FEATURE = mask;
    }
}
