/*
 * Launch advertisement record with an image, a display window, an action target, and city, area
 * and build-number filters; records are ordered by order.
 */
package com.garmetro.map.entity;

import java.io.Serializable;
import java.util.List;

public class LaunchAdEntity implements Serializable, Comparable {

    public final static String ACTION_TYPE_SYSTEM = "system_action";
    public final static String ACTION_TYPE_OPEN_MP = "open_mp";
    public final static String ACTION_TYPE_WEBPAGE = "webpage";

    public String ad_id;
    public String image_link;
    public long start_at;
    public long expire_at;
    public int duration;

    public String action_type;
    public String target_link;
    public String mp_id;

    public int order;

    public List<String> citycodes;
    public List<String> areacodes;

    public int build_number_from;
    public int build_number_to;

    @Override
    public int compareTo(Object another) {
        // Anything that is not a LaunchAdEntity sorts after this one; otherwise records sort by
        // ascending order, so 2 against 5 gives -3 and 2 comes first.
        if (!(another instanceof LaunchAdEntity)) {
            return -1;
        }
        LaunchAdEntity entity = (LaunchAdEntity) another;
        return this.order - entity.order;
    }
}
