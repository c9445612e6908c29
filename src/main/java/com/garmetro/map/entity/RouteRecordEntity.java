/*
 * A saved route between a start and an end feature, marked favorite by a non-null timestamp. sort
 * drops incomplete records and orders the rest with RecordComparator, which reads the current map
 * city from MainMapStatusManager. Favorites come first, newest first. Non-favorites starting in
 * the current city follow, then other start cities by code.
 */
package com.garmetro.map.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.garmetro.map.manager.MainMapStatusManager;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RouteRecordEntity implements Serializable {

    public FeatureEntity startPoint;
    public FeatureEntity endPoint;
    public Long favoriteTimestamp; // not favorite if null

    public RouteRecordEntity() {

    }

    public RouteRecordEntity(FeatureEntity startPoint, FeatureEntity endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    public static boolean isValid(RouteRecordEntity entity) {
        if (entity == null) {
            return false;
        }

        return FeatureEntity.isValid(entity.startPoint) && FeatureEntity.isValid(entity.endPoint);
    }

    public static List<RouteRecordEntity> sort(List<RouteRecordEntity> list) {
        // Walking from the end keeps the indices of unvisited items stable while removing; the
        // list passed in is changed and then returned itself.
        for (int i = list.size() - 1; i >= 0; i--) {
            RouteRecordEntity entity = list.get(i);
            if (entity == null || entity.startPoint == null || entity.endPoint == null) {
                list.remove(i);
            }
        }

        String cityCode = MainMapStatusManager.getMapModeCityCode();
        Collections.sort(list, new RecordComparator(cityCode));
        return list;
    }

    @Override
    public int hashCode() {
        // Combines the two points like a two-field key: a start hash of 5 and an end hash of 7
        // give 31 * 5 + 7 = 162, and a null point contributes 0.
        int result = startPoint != null ? startPoint.hashCode() : 0;
        return 31 * result + (endPoint != null ? endPoint.hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RouteRecordEntity)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        RouteRecordEntity entity = (RouteRecordEntity) obj;
        // Equality follows both endpoints in order, so a route and its reverse differ.
        return this.startPoint.equals(entity.startPoint) && this.endPoint.equals(entity.endPoint);
    }

    @JSONField(serialize = false)
    public boolean isInTheSameCity() {
        return this.startPoint.getCityCode().equals(this.endPoint.getCityCode());
    }

    @JSONField(serialize = false)
    public String getStartPointCity() {
        return this.startPoint.getCityName();
    }

    @JSONField(serialize = false)
    public String getEndPointCity() {
        return this.endPoint.getCityName();
    }

    @JSONField(serialize = false)
    public boolean isFavorite() {
        return this.favoriteTimestamp != null;
    }

    static class RecordComparator implements Comparator<RouteRecordEntity> {

        private String cityCode;

        private RecordComparator(String cityCode) {
            this.cityCode = cityCode;
        }

        @Override
        public int compare(RouteRecordEntity o1, RouteRecordEntity o2) {
            if (o1.favoriteTimestamp == null && o2.favoriteTimestamp == null) {
                if (o1.startPoint.getCityCode().equals(o2.startPoint.getCityCode())) {
                    // Non-favorites from the same start city tie, and Collections.sort is stable,
                    // so they keep their prior relative order.
                    return 0;
                } else if (cityCode.equals(o1.startPoint.getCityCode())) {
                    return -1;
                } else if (cityCode.equals(o2.startPoint.getCityCode())) {
                    return 1;
                } else {
                    // When neither start city is the current one, they fall back to lexicographic
                    // order of city code.
                    return o1.startPoint.getCityCode().compareTo(o2.startPoint.getCityCode());
                }
            } else {
                if (o1.favoriteTimestamp == null) {
                    return 1;
                } else if (o2.favoriteTimestamp == null) {
                    return -1;
                } else {
                    // The arguments are swapped so newer, larger timestamps come first: 200 versus
                    // 100 gives Long.compare(100, 200) = -1, which places the 200 record ahead.
                    return Long.compare(o2.favoriteTimestamp, o1.favoriteTimestamp);
                }
            }
        }
    }

}
