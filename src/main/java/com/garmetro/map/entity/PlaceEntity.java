/*
 * Status codes for places; the default is STATUS_HIDDEN, so an unset status counts as hidden in
 * RegionEntity.isValid.
 */
package com.garmetro.map.entity;

import java.io.Serializable;

public class PlaceEntity implements Serializable {
    public static final int STATUS_OK = 10; // 状态正常，已激活
    public static final int STATUS_PREPARE = 20; // 准备 (还未激活)
    public static final int STATUS_HIDDEN = 30; // 隐藏 (不显示)
    public int status = STATUS_HIDDEN;
}
