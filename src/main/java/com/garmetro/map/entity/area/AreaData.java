/*
 * Holds the parsed area catalogue (areas, area sets, city packs and monthly packs) and derives two
 * filtered views of the areas. Each view is built on its first call by keeping only the areas
 * whose matching city list is non-empty, then cached, so later edits to areas are not reflected.
 * The areas field must be set before either getter runs. Both getters are synchronized so
 * concurrent first calls build one list, and @JSONField(serialize = false) keeps these derived
 * lists out of fastjson output.
 */
package com.garmetro.map.entity.area;

import com.alibaba.fastjson.annotation.JSONField;
import com.garmetro.map.entity.AreaEntity;

import java.util.ArrayList;
import java.util.List;

public class AreaData {
    public String version;
    public ArrayList<AreaEntity> areas;
    public String default_city;
    public List<AreaSet> area_sets;
    public List<CityPack> city_packs;
    public List<CityMonthPack> city_month_packs;

    private List<AreaEntity> visibleAreas;
    private List<AreaEntity> nonHiddenAreas;


    /**
     * 该方法取 getter 会运行时初始化需要展示的 areas.
     * This method get the areas to be displayed.
     */
    @JSONField(serialize = false)
    public synchronized List<AreaEntity> getVisibleAreas() {
        if (visibleAreas == null) {
            visibleAreas = new ArrayList<>();
            for (AreaEntity areaEntity : areas) {
                if (!areaEntity.getVisibleCities().isEmpty()) {
                    visibleAreas.add(areaEntity);
                }
            }
        }
        return visibleAreas;
    }

    @JSONField(serialize = false)
    public synchronized List<AreaEntity> getNonHiddenAreas() {
        if (nonHiddenAreas == null) {
            nonHiddenAreas = new ArrayList<>();
            for (AreaEntity areaEntity : areas) {
                if (!areaEntity.getNonHiddenCities().isEmpty()) {
                    nonHiddenAreas.add(areaEntity);
                }
            }
        }
        return nonHiddenAreas;
    }
}
