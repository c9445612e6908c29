/*
 * Converts colours between ARGB ints, "#RRGGBB" strings and HSV float arrays, and scales or clamps
 * brightness (HSV value) while keeping hue and saturation. It also picks placeholder colour
 * resources by index.
 */
package com.garmetro.map.utils;

import android.graphics.Color;

import androidx.annotation.NonNull;

import com.garmetro.map.R;

public final class ColorUtil {

    /**
     * Holds colour resource ids rather than colour values, so callers must resolve them through
     * resources.
     */
    public static int[] PLACEHOLDER_COLORS = new int[]{
            R.color.ebe4e7, R.color.eae5e3, R.color.ebe9e1, R.color.e9ebe8,
            R.color.e4e9eb, R.color.e4e7eb, R.color.e4e4eb
    };

    /**
     * Negative indexes map to the first entry and larger ones wrap around; index 9 with 7 entries
     * gives entry 2.
     */
    public static int getImagePlaceHolderColor(int index) {
        if (index < 0) { index = 0; }
        return PLACEHOLDER_COLORS[index % PLACEHOLDER_COLORS.length];
    }

    @NonNull
    public static String intColorToHex(int intColor) {
        // The mask drops alpha, so 0x80FF0000 becomes "#FF0000".
        return String.format("#%06X", (0xFFFFFF & intColor));
    }

    @NonNull
    public static float[] hexColorToHSV(@NonNull String hexColor) {
        return intColorToHSV(Color.parseColor(hexColor));
    }

    @NonNull
    public static float[] intColorToHSV(int intColor) {
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(intColor), Color.green(intColor), Color.blue(intColor), hsv);
        return hsv;
    }

    @NonNull
    public static String adjustBrightness(@NonNull String hexColor, float factor) {
        float[] hsv = hexColorToHSV(hexColor);
        // The value is multiplied and clamped to 0..1; V 0.6 with factor 2 gives 1.0. HSVToColor
        // returns an opaque colour.
        hsv[2] = Math.min(Math.max(0f, hsv[2] * factor), 1f);
        return intColorToHex(Color.HSVToColor(hsv));
    }

    public static int adjustBrightness(int intColor, float factor) {
        float[] hsv = intColorToHSV(intColor);
        hsv[2] = Math.min(Math.max(0f, hsv[2] * factor), 1f);
        return Color.HSVToColor(hsv);
    }

    @NonNull
    public static String clampBrightness(@NonNull String hexColor, float min, float max) {
        float[] hsv = hexColorToHSV(hexColor);
        // A colour already inside [min, max] is returned as given, so the original string or int,
        // alpha included, is kept. Only an out-of-range value is rebuilt as an opaque colour.
        if (hsv[2] > max || hsv[2] < min) {
            hsv[2] = Math.min(Math.max(min, hsv[2]), max);
            return intColorToHex(Color.HSVToColor(hsv));
        }
        return hexColor;
    }

    public static int clampBrightness(int intColor, float min, float max) {
        float[] hsv = intColorToHSV(intColor);
        if (hsv[2] > max || hsv[2] < min) {
            hsv[2] = Math.min(Math.max(min, hsv[2]), max);
            return Color.HSVToColor(hsv);
        }
        return intColor;
    }
}
