/*
 * Carries named groups of recommended POIs together with a city code and an area code, and gives
 * each group a null-safe emptiness check.
 */
package com.garmetro.map.entity.posts;

import com.alibaba.fastjson.annotation.JSONField;
import com.garmetro.map.entity.BriefPoiEntity;

import java.util.List;

public class PostLocRecommendsResultEntity {

    public List<RecommendEntity> recommends;
    public String citycode;
    public String areacode;

    public static class RecommendEntity {
        public String name;
        public List<BriefPoiEntity> pois;

        /**
         * A null list counts the same as an empty one; fastjson skips this method when
         * serializing.
         */
        @JSONField(serialize = false)
        public boolean isPoisEmpty() {
            return pois == null || pois.isEmpty();
        }
    }

}
