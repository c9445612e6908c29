/*
 * Serializable per-group setting with a ts value and a shareLocation flag that starts true unless
 * set otherwise.
 */
package com.garmetro.map.entity.chat;

import java.io.Serializable;

public class GroupSettingEntity implements Serializable {
    public static final boolean SHARE_LOCATION_DEFAULT_VALUE = true;

    public boolean shareLocation = SHARE_LOCATION_DEFAULT_VALUE;
    public long ts;

    public GroupSettingEntity() {
    }
}
