/*
 * One page of brief POI results, with a count and whether more pages follow.
 */
package com.garmetro.map.entity;

import java.util.List;

public class BriefPoiResultEntity {

    public int page;
    public boolean hasMore;
    public int count;
    public List<BriefPoiEntity> features;
}
