/*
 * Part of the stand-in for the app's backend (see StandinServer): reads the shipped data set in
 * stubs/com/garmetro/map/standin/server/data/ (or the folder named by System property
 * ckmap.server.data), plus small geo helpers the handlers share.
 */
package com.garmetro.map.standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Data {

    public static final String DATA_PROPERTY = "ckmap.server.data";
    private static final String DATA_PATH = "stubs/com/garmetro/map/standin/server/data";

    private Data() {}

    /** The data folder. */
    public static File dir() {
        String set = System.getProperty(DATA_PROPERTY);
        if (set != null) return new File(set);
        File base = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (File d = base; d != null; d = d.getParentFile()) {
            File candidate = new File(d, DATA_PATH);
            if (candidate.isDirectory()) return candidate;
            candidate = new File(d, "main/" + DATA_PATH);
            if (candidate.isDirectory()) return candidate;
        }
        return new File(base, DATA_PATH);
    }

    /** The raw bytes of a data file, e.g. bytes("images/tower.png"). */
    public static byte[] bytes(String name) throws IOException {
        try (InputStream in = new FileInputStream(new File(dir(), name))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    public static String text(String name) throws IOException {
        return new String(bytes(name), StandardCharsets.UTF_8);
    }

    /** A fresh parse of a JSON object file (key order kept), so callers may change it freely. */
    public static JSONObject object(String name) throws IOException {
        return JSON.parseObject(text(name), Feature.OrderedField);
    }

    /** A fresh parse of a JSON array file. */
    public static JSONArray array(String name) throws IOException {
        return JSON.parseArray(text(name));
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /** "lat,lng" (the app's _loc / location format) as {lat, lng}; null when it does not parse. */
    public static double[] latLng(String text) {
        if (text == null) return null;
        String[] parts = text.split(",");
        if (parts.length != 2) return null;
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
