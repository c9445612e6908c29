/*
 * Holds the pixel height and color for drawing a route line; the no-argument constructor supplies
 * defaults, and the two-argument one takes both values as given.
 */
package com.garmetro.map.view.route;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.utils.CKUtil;

public final class RouteLineStyle {
    private int height;
    private int color;

    /**
     * Defaults are 10 dp converted to pixels and a gray color resource read through the
     * application context.
     */
    RouteLineStyle() {
        height = CKUtil.dip2px(10);
        color = CKMapApplication.getContext().getResources().getColor(R.color.activity_route_bg_gray);
    }

    RouteLineStyle(int height, int color) {
        this.height = height;
        this.color = color;
    }

    public final int getColor() {
        return color;
    }

    public final int getHeight() {
        return height;
    }
}
