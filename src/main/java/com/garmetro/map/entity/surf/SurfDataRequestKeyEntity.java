/*
 * Identifies one request for surf data by region, tab and page number. equals and hashCode are
 * built from all three, so two keys match only when every part matches.
 */
package com.garmetro.map.entity.surf;

import com.garmetro.map.entity.RegionEntity;

public class SurfDataRequestKeyEntity {

    public RegionEntity regionEntity; // non-null
    public SurfTabsResultEntity.SurfTabEntity tabEntity; // non-null
    public int page;

    public SurfDataRequestKeyEntity(RegionEntity regionEntity, SurfTabsResultEntity.SurfTabEntity tabEntity,
                                    int page) {
        this.regionEntity = regionEntity;
        this.tabEntity = tabEntity;
        this.page = page;
    }

    /**
     * Both region and tab must be non-null on this key, as their field comments require, or this
     * throws a NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof SurfDataRequestKeyEntity) {
            SurfDataRequestKeyEntity o = (SurfDataRequestKeyEntity) obj;
            return this.regionEntity.equals(o.regionEntity) &&
                    this.tabEntity.equals(o.tabEntity) &&
                    this.page == o.page;
        }
        return false;
    }

    /**
     * Sums the three hashes, and equal keys always give equal sums; for example, page 1 and page 2
     * of the same region and tab differ by exactly 1.
     */
    @Override
    public int hashCode() {
        return this.regionEntity.hashCode() + this.tabEntity.hashCode() + page;
    }

}
