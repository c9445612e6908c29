/*
 * Collects the shared-preference key strings used across the app. It also declares the PrefKeyDef
 * annotation, which tells lint which of these strings may be passed where a key is expected.
 * Adding a key means adding both the constant and its entry in the StringDef list, or annotated
 * parameters will be flagged when the new key is passed.
 */
package com.garmetro.map.constants;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class PrefKeys {

    public static final String PROPAGATE = "propagate";
    /**
     * Each value is the literal key under which data is saved, so renaming a string makes the data
     * saved under the old key unreachable.
     */
    public static final String SEARCH_HISTORY = "search_history";                   // 搜索历史记录
    public static final String USE_OFFLINE = "use_offline";                         // 离线数据
    public static final String AREA_SET = "area_set";                               // 选择区域
    public static final String CITY_HISTORY = "city_history";                       // 最近访问的城市
    public static final String RECOMMENDED = "recommended";                         // 推荐
    public static final String CITY_PACK = "city_pack";
    public static final String MONTH_PACK = "month_pack";
    public static final String ALL_CITY_LIST = "all_city_list";                     // 所有城市列表
    public static final String SEARCH_POI = "search_poi";                           // 保存POI记录
    public static final String CLICK_HISTORY = "click_history";                     // 保存点击事件
    public static final String CLICK_FLAG = "click_flag";                           // 记录是否有点击事件
    public static final String SEARCH_CITY = "search_city";                         // 搜索栏已选择的城市
    public static final String DRAG_MAP = "drag_map";
    public static final String SEARCH_ONLY_CITY = "search_only_city";               // 搜索栏已选择的城市(无区域)


    /**
     * Only these listed constants pass the lint check for parameters annotated with PrefKeyDef.
     */
    @StringDef({PROPAGATE,
        SEARCH_HISTORY,
        CITY_HISTORY,
        USE_OFFLINE,
        AREA_SET,
        RECOMMENDED,
        CITY_PACK,
        MONTH_PACK,
        ALL_CITY_LIST,
        SEARCH_POI,
        CLICK_HISTORY,
        CLICK_FLAG,
        SEARCH_CITY,
        SEARCH_ONLY_CITY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PrefKeyDef {
    }

}
