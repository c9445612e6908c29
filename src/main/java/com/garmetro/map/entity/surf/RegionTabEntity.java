/*
 * Keeps the surf state for one region: the region, its tab list, the selected tab and one cached
 * TabViewStatusEntity per tab. setTabsResultEntity rebuilds the cache in tab order, so
 * selectedTabPosition indexes the tabs and the cache alike. Lookups return null when either list
 * is missing or the position is past the end. Two instances for the same region are equal whatever
 * their tabs hold.
 */
package com.garmetro.map.entity.surf;

import com.garmetro.map.entity.RegionEntity;

import java.util.ArrayList;
import java.util.List;

public class RegionTabEntity {

    public RegionEntity regionEntity; // non-null
    public SurfTabsResultEntity tabsResultEntity;
    public int selectedTabPosition; // 当前区域选中的item位置
    public List<TabViewStatusEntity> cacheTabPageStatus;

    public RegionTabEntity(RegionEntity regionEntity) {
        this.regionEntity = regionEntity;
    }

    /**
     * Only the upper bound is checked, so a negative selectedTabPosition would make get throw.
     */
    public SurfTabsResultEntity.SurfTabEntity getSelectedSurfTab() {
        if (tabsResultEntity == null) return null;
        if (tabsResultEntity.tabs == null) return null;
        if (selectedTabPosition >= tabsResultEntity.tabs.size()) return null;
        return tabsResultEntity.tabs.get(selectedTabPosition);
    }

    /**
     * A new tab list replaces all cached page status with fresh, empty entries in the same order.
     * A null result or null tab list nulls tabsResultEntity but keeps the old cache, and
     * selectedTabPosition is never reset here.
     */
    public void setTabsResultEntity(SurfTabsResultEntity resultEntity) {
        this.tabsResultEntity = resultEntity;
        if (tabsResultEntity != null && tabsResultEntity.tabs != null) {
            this.cacheTabPageStatus = new ArrayList<>(tabsResultEntity.tabs.size());
            for (SurfTabsResultEntity.SurfTabEntity tabEntity : tabsResultEntity.tabs) {
                this.cacheTabPageStatus.add(new TabViewStatusEntity(tabEntity));
            }
        }
    }

    public TabViewStatusEntity getSelectedTabViewStatus() {
        return getTabViewStatus(selectedTabPosition);
    }

    private TabViewStatusEntity getTabViewStatus(int position) {
        if (cacheTabPageStatus == null) return null;
        if (position >= cacheTabPageStatus.size()) return null;
        return cacheTabPageStatus.get(position);
    }

    /**
     * Equality and hashCode use only regionEntity, which must be non-null as its field comment
     * requires, or both throw.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof RegionTabEntity) {
            RegionTabEntity o = (RegionTabEntity) obj;
            return this.regionEntity.equals(o.regionEntity);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.regionEntity.hashCode();
    }

}
