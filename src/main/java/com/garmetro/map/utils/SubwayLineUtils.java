package com.garmetro.map.utils;

/**
 * Display names of subway lines by line key. The app ships no line table, so a key is shown as
 * it is (the server writes the line names themselves into a station's description).
 */
public final class SubwayLineUtils {
    private static SubwayLineUtils instance;

    public static synchronized SubwayLineUtils getInstance() {
        if (instance == null) {
            instance = new SubwayLineUtils();
        }
        return instance;
    }

    public String getSubwayNameByLine(String line) {
        return line;
    }
}
