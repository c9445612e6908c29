/*
 * Builds a debug string of a view's position and size, such as "[10.0 20.0] [100 50]".
 */
package com.garmetro.map.utils;

import android.view.View;

public final class ViewUtil {
    public static String viewRect(View view) {
        return "[" + view.getX() + " " + view.getY() + "] [" + view.getWidth() + " " + view.getHeight() + "]";
    }
}
