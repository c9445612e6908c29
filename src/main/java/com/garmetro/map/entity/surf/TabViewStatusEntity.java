/*
 * Records the loading and scroll state of one surf tab: the page last requested, whether more
 * pages exist, the request status, the loaded items and the list position. RegionTabEntity creates
 * one per tab through the package-private constructor. clear resets everything to the first-page
 * state but keeps the tab and the same list instance. Two states for equal tabs compare equal
 * whatever data they hold.
 */
package com.garmetro.map.entity.surf;

import java.util.ArrayList;
import java.util.List;

public class TabViewStatusEntity<T> {

    public static final int START_REQUEST_PAGE = 1;

    public int lastRequestPage = START_REQUEST_PAGE;
    /**
     * hasMore starts true and status starts as SUCCESS; these are the same values clear restores.
     */
    public boolean hasMore = true;
    public RequestStatus status = RequestStatus.SUCCESS;
    public boolean canResurf;
    public SurfTabsResultEntity.SurfTabEntity tabEntity;
    public List<T> dataList;
    public SurfDataRequestKeyEntity requestKey;
    public int scrollY; // state 记录滚动到的Y值
    public int firstVisibleItem; // listView用的firstVisibleItem数据标记
    public int firstVisibleItemOffset; // listView用的firstVisibleItem的偏移数据标记

    TabViewStatusEntity(SurfTabsResultEntity.SurfTabEntity tabEntity) {
        this.tabEntity = tabEntity;
        this.dataList = new ArrayList<>();
    }

    public boolean isEmpty() {
        return this.dataList == null || this.dataList.isEmpty();
    }

    /**
     * tabEntity comes from the constructor argument and must be non-null for equals and hashCode
     * to work.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof TabViewStatusEntity) {
            TabViewStatusEntity o = (TabViewStatusEntity) obj;
            return this.tabEntity.equals(o.tabEntity);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.tabEntity.hashCode();
    }

    /**
     * Empties the existing list in place instead of replacing it, so any holder of that list sees
     * it emptied. canResurf, tabEntity and requestKey keep their values, and a null dataList would
     * throw here even though isEmpty accepts null.
     */
    public void clear() {
        this.dataList.clear();
        this.lastRequestPage = START_REQUEST_PAGE;
        this.scrollY = 0;
        this.firstVisibleItem = 0;
        this.firstVisibleItemOffset = 0;
        this.hasMore = true;
        this.status = RequestStatus.SUCCESS;
    }

    public enum RequestStatus {
        LOADING, ERROR, SUCCESS
    }

}
