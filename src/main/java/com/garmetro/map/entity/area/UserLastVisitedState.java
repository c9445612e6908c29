/*
 * Keeps the user's last area-browsing position in static fields shared by the whole process: the
 * selected area set and area, two list scroll offsets, and the open pack with its position. Each
 * clear method resets one group, setting the offsets to 0 and packPosition to -1, which is its
 * initial value. clearAllState runs all three.
 */
package com.garmetro.map.entity.area;

import com.garmetro.map.entity.AreaEntity;

public class UserLastVisitedState {

    public static AreaSet   selectedAreaSet;

    public static AreaEntity selectedAreaEntity;

    public static int       areaSetViewOffset;

    public static int       cityListViewOffset;

    public static CityPack      cityPack;

    public static CityMonthPack cityMonthPack;

    public static int packPosition = -1;

    public static void clearAllState() {
        clearSelectedAreaSetState();
        clearCityListViewState();
        clearPackViewState();
    }

    private static void clearSelectedAreaSetState() {
        selectedAreaSet = null;
        areaSetViewOffset = 0;
    }

    public static void clearCityListViewState() {
        selectedAreaEntity = null;
        cityListViewOffset = 0;
    }

    public static void clearPackViewState() {
        cityPack = null;
        cityMonthPack = null;
        packPosition = -1;
    }
}
