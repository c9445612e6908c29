/*
 * Keeps two region lists, the user's selected regions and the recommended regions, each loaded
 * lazily from private SharedPreferences as a JSON array or built from defaults on first use.
 * Regions placed in the selected list are taken out of the recommended one, so the two stay apart
 * while edits go through these methods. Each change publishes "selected_regions_changed" or
 * "recommend_regions_changed" through EventPublisher, but nothing reaches storage until persist()
 * is called.
 */
package com.garmetro.map.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.RegionEntity;
import com.garmetro.map.network.SurfApi;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventPublisher;

import java.util.ArrayList;
import java.util.List;

public final class RegionManager {

    private static final String TAG = "SurfRegionsManager";
    private static final String PREFS_NAME = TAG;

    private static final String KEY_SELECTED_REGIONS = "key_selected_regions_v4.0.0_4000";
    private static final String KEY_RECOMMEND_REGIONS = "key_recommend_regions_v4.0.0_4000";

    private static RegionManager instance = null;
    /**
     * Static, but only assigned by the constructor, so the static loadRegions works only after
     * getInstance() or Init() has run.
     */
    private static SharedPreferences prefs = null;

    /**
     * Null means not yet loaded; the list getters fill these, and the add, remove and move methods
     * do nothing while they are null (addSelectedRegion returns false).
     */
    private List<RegionEntity> selectedRegions = null;
    private List<RegionEntity> recommendRegions = null;

    private RegionManager() {
        prefs = CKMapApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // 最多30个地区
    private static final int MAX_SELECTED_REGIONS = 30;
    // 最多显示12个推荐地区
    private static final int MAX_VISIBLE_RECOMMEND_REGIONS = 12;
    // 最多12个推荐地区
    private static final int MAX_RECOMMEND_REGIONS = 12;

    public static RegionManager getInstance() {
        if (instance == null) {
            instance = new RegionManager();
        }
        return instance;
    }

    public static void Init() {
        getInstance();
    }

    /**
     * Default selection: "world" first, then the current area and city (or just the city when
     * hasOnlyOneNonHiddenCities() is true, or neither when no area entity is found), then
     * "random", so at most four entries.
     */
    private void resetSelectedRegions() {
        selectedRegions = new ArrayList<>(4);
        selectedRegions.add(new RegionEntity("world", RegionEntity.Type.AREA.getValue()));

        AreaEntity areaEntity = AreasManager.getAreaEntity(MainMapStatusManager.getMapModeStatus().getAreaCode());
        if (areaEntity != null) {
            if (areaEntity.hasOnlyOneNonHiddenCities()) {
                selectedRegions.add(new RegionEntity(MainMapStatusManager.getMapModeStatus().getCityCode(), RegionEntity.Type.CITY.getValue()));
            } else {
                selectedRegions.add(new RegionEntity(areaEntity.areacode, RegionEntity.Type.AREA.getValue()));
                selectedRegions.add(new RegionEntity(MainMapStatusManager.getMapModeStatus().getCityCode(), RegionEntity.Type.CITY.getValue()));
            }
        }

        selectedRegions.add(new RegionEntity("random", RegionEntity.Type.AREA.getValue()));

        // 处理推荐地区中原有的已选地区
        if (recommendRegions != null) {
            removeSelectedFromRecommend();
        }

        // 触发已选地区变更的事件
        EventPublisher.publishEvent("selected_regions_changed", null);
    }

    /**
     * Each removal goes through removeRecommendRegion, so one "recommend_regions_changed" event is
     * published per selected entry, even when nothing was removed.
     */
    private void removeSelectedFromRecommend() {
        if (recommendRegions == null) {
            return;
        }

        if (selectedRegions == null) {
            return;
        }

        for (RegionEntity item: selectedRegions) {
            removeRecommendRegion(item);
        }
    }

    private void resetRecommendRegions() {
        String[] areaCodes = { "dongjing", "jingdu", "jp", "shouer", "jizhoudao", "kr", "mangu", "qingmai", "th", "huzhimingshi", "henei", "vn" };
        recommendRegions = new ArrayList<>(MAX_RECOMMEND_REGIONS);
        for (int i = 0; i < MAX_RECOMMEND_REGIONS; i++) {
            String code = areaCodes[i];
            // Codes of at most two characters become AREA entries and longer ones CITY: "jp" is an
            // area, "dongjing" a city.
            if (code.length() <= 2) {
                recommendRegions.add(new RegionEntity(code, RegionEntity.Type.AREA.getValue()));
            } else {
                recommendRegions.add(new RegionEntity(code, RegionEntity.Type.CITY.getValue()));
            }
        }

        // 处理已选中的地区不再出现在推荐地区中
        if (selectedRegions != null) {
            removeSelectedFromRecommend();
        }

        // 保证最多只保存12个推荐地区
        if (recommendRegions.size() > MAX_RECOMMEND_REGIONS) {
            recommendRegions = recommendRegions.subList(0, MAX_RECOMMEND_REGIONS);
            // 触发推荐地区更变事件
            EventPublisher.publishEvent("recommend_regions_changed", null);
        }
    }

    /**
     * A missing or empty value, a null parse result or any parse exception all give a new empty
     * list, which callers then keep as the current list.
     */
    private static List<RegionEntity> loadRegions(String prefsKey) {
        String json = prefs.getString(prefsKey, "");
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>(0);
        }

        try {
            List<RegionEntity> regions = JSONArray.parseArray(json, RegionEntity.class);
            return regions == null ? new ArrayList<RegionEntity>(0) : regions;
        } catch (Exception errors) {
            // 为避免编解码产生问题, 先catch
            return new ArrayList<>(0);
        }
    }

    /**
     * A list that is still null leaves its stored value untouched; apply() writes to disk
     * asynchronously and reports no failure.
     */
    public final void persist() {
        SharedPreferences.Editor editor = prefs.edit();

        if (selectedRegions != null) {
            editor.putString(KEY_SELECTED_REGIONS, JSONArray.toJSONString(selectedRegions));
        }

        if (recommendRegions != null) {
            editor.putString(KEY_RECOMMEND_REGIONS, JSONArray.toJSONString(recommendRegions));
        }

        editor.apply();
    }

    public final boolean addSelectedRegion(RegionEntity item) {
        if (selectedRegions == null) {
            return false;
        }

        // Removing an equal entry first turns a re-add into a move to the end: at 30 entries,
        // re-adding one drops to 29 and appends it again, while a new region is refused with a
        // toast.
        selectedRegions.remove(item);

        if (selectedRegions.size() >= MAX_SELECTED_REGIONS) {
            CKUtil.showCenterShortToast(CKMapApplication.getContext(), "最多选择"+ MAX_SELECTED_REGIONS);
            return false;
        }

        selectedRegions.add(item);

        EventPublisher.publishEvent("selected_regions_changed", null);

        // 从 推荐地区 中移除被选中的（如存在）
        removeRecommendRegion(item);

        return true;
    }

    public final void removeSelectedRegion(RegionEntity item) {
        if (selectedRegions == null) {
            return;
        }

        selectedRegions.remove(item);

        EventPublisher.publishEvent("selected_regions_changed", null);
    }

    /**
     * Index 0 stays fixed and both indexes must lie in 1..size-1, or the call is ignored; [world,
     * A, B, random] with fromIndex 3 and toIndex 1 gives [world, random, A, B].
     */
    public final void moveSelectedRegion(int fromIndex, int toIndex) {
        if (selectedRegions == null) {
            return;
        }

        if (selectedRegions.isEmpty()) {
            return;
        }

        // 第一位固定不动
        if (fromIndex <= 0) {
            return;
        }

        if (toIndex <= 0) {
            return;
        }

        if (fromIndex >= selectedRegions.size()) {
            return;
        }

        if (toIndex >= selectedRegions.size()) {
            return;
        }

        final RegionEntity item = selectedRegions.get(fromIndex);

        selectedRegions.remove(fromIndex);
        selectedRegions.add(toIndex, item);

        EventPublisher.publishEvent("selected_regions_changed", null);
    }

    /**
     * An equal entry is dropped first, then the last entry if 12 remain; a random item goes to
     * index 0, while any other goes to index 1 behind a leading random entry, otherwise to index
     * 0.
     */
    public final void addRecommendRegion(RegionEntity item) {
        if (recommendRegions == null) {
            return;
        }

        recommendRegions.remove(item);

        if (recommendRegions.size() >= MAX_RECOMMEND_REGIONS) {
            recommendRegions.remove(recommendRegions.size() - 1);
        }

        // 随机区域永远放第一位
        if (recommendRegions.isEmpty()) {
            recommendRegions.add(item);
        } else if (!item.isRandom() && recommendRegions.get(0).isRandom()) {
            recommendRegions.add(1, item);
        } else {
            recommendRegions.add(0, item);
        }

        EventPublisher.publishEvent("recommend_regions_changed", null);
    }

    public final void removeRecommendRegion(RegionEntity item) {
        if (recommendRegions == null) {
            return;
        }

        recommendRegions.remove(item);

        EventPublisher.publishEvent("recommend_regions_changed", null);
    }

    /**
     * Returns the live list, so direct edits by callers publish no event; stored data is loaded
     * whenever the key exists, even an empty array.
     */
    public final List<RegionEntity> getSelectedRegionList(boolean fallbackIfEmpty) {
        if (selectedRegions != null) {
            return selectedRegions;
        }

        if (prefs.contains(KEY_SELECTED_REGIONS)) {
            selectedRegions = loadRegions(KEY_SELECTED_REGIONS);
        } else if (fallbackIfEmpty) {
            resetSelectedRegions();
        }

        // With nothing stored and no fallback, the field stays null and this empty list is not
        // kept, so the next call tries again.
        if (selectedRegions == null) {
            // 这里不能返回 null, 不然会导致后面的代码出问题
            return new ArrayList<>(0);
        } else {
            return selectedRegions;
        }
    }

    private List<RegionEntity> getRecommendRegionList() {
        if (recommendRegions != null) {
            return recommendRegions;
        }

        if (prefs.contains(KEY_RECOMMEND_REGIONS)) {
            recommendRegions = loadRegions(KEY_RECOMMEND_REGIONS);
        } else {
            resetRecommendRegions();
        }

        if (recommendRegions == null) {
            // 这里不能返回 null, 不然会导致后面的代码出问题
            return new ArrayList<>(0);
        } else {
            return recommendRegions;
        }
    }

    /**
     * Trims only when more than 12 are stored, such as from loaded data; subList returns a view of
     * the stored list, not a copy.
     */
    public final List<RegionEntity> getVisibleRecommendRegionList() {
        List<RegionEntity> items = getRecommendRegionList();
        if (items.size() > MAX_VISIBLE_RECOMMEND_REGIONS) {
            items = items.subList(0, MAX_VISIBLE_RECOMMEND_REGIONS);
        }
        return items;
    }

    /**
     * 上报选中地区数据
     */
    public final void reportSelectedRegions() {
        // Passing false means reporting never creates default selections; with none stored the
        // report string is empty.
        List<RegionEntity> items = getSelectedRegionList(false);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            RegionEntity region = items.get(i);

            if (i != 0) {
                sb.append(",");
            }

            // Entries are comma-joined as "a|code" for AREA and "c|code" for any other type, e.g.
            // "a|world,c|x".
            if (RegionEntity.Type.AREA.getValue().equals(region.type)) {
                sb.append("a|");
            } else {
                sb.append("c|");
            }
            sb.append(region.code);
        }

        SurfApi.reportSelectedRegions(this, sb.toString());
    }
}
