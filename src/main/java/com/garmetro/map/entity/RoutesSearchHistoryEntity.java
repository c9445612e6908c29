/*
 * Stores one route search as a database row through ORMLite. Each row holds the start and end
 * titles with their latitude and longitude, an integer route type and a long time stamp. Every
 * field is persisted, and uid is generated by the database. Plain getters and setters cover every
 * field except uid, and the entity is Serializable.
 */
package com.garmetro.map.entity;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * 路线搜索历史对象实体
 */
public class RoutesSearchHistoryEntity implements Serializable {

    /**
     * Left at 0 by both constructors; ORMLite fills it in when the row is created.
     */
    @DatabaseField(generatedId = true)
    private int uid;

    @DatabaseField
    private String fromTitle; // 起点

    @DatabaseField
    private double fromLat;

    @DatabaseField
    private double fromLon;

    @DatabaseField
    private String toTitle; // 终点

    @DatabaseField
    private double toLat;

    @DatabaseField
    private double toLon;

    @DatabaseField
    private int routeType; // 路线方式

    @DatabaseField
    private long timeStamp; // 搜索历史项建立时间

    /**
     * ORMLite uses this no-argument constructor to build an object before filling its fields from
     * a row.
     */
    public RoutesSearchHistoryEntity() {}

    /**
     * Sets every persisted field except uid: start title and coordinates, end title and
     * coordinates, route type, then time stamp.
     */
    public RoutesSearchHistoryEntity(String fromTitle, double fromLat, double fromLon, String toTitle, double toLat, double toLon, int routeType, long timeStamp) {
        this.fromTitle = fromTitle;
        this.fromLat = fromLat;
        this.fromLon = fromLon;
        this.toTitle = toTitle;
        this.toLat = toLat;
        this.toLon = toLon;
        this.routeType = routeType;
        this.timeStamp = timeStamp;
    }

    public String getFromTitle() {
        return fromTitle;
    }

    public void setFromTitle(String fromTitle) {
        this.fromTitle = fromTitle;
    }

    public double getFromLat() {
        return fromLat;
    }

    public void setFromLat(double fromLat) {
        this.fromLat = fromLat;
    }

    public double getFromLon() {
        return fromLon;
    }

    public void setFromLon(double fromLon) {
        this.fromLon = fromLon;
    }

    public String getToTitle() {
        return toTitle;
    }

    public void setToTitle(String toTitle) {
        this.toTitle = toTitle;
    }

    public double getToLat() {
        return toLat;
    }

    public void setToLat(double toLat) {
        this.toLat = toLat;
    }

    public double getToLon() {
        return toLon;
    }

    public void setToLon(double toLon) {
        this.toLon = toLon;
    }

    public int getRouteType() {
        return routeType;
    }

    public void setRouteType(int routeType) {
        this.routeType = routeType;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
