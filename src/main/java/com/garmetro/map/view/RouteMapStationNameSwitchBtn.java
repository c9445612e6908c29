/*
 * Inflates a switch-button layout into this FrameLayout, keeps its icon view, and lets callers
 * toggle the icon's text color between a highlight color and a plain color.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garmetro.map.R;

public class RouteMapStationNameSwitchBtn extends FrameLayout {

    private TextAwesome iconView;

    public RouteMapStationNameSwitchBtn(Context context) {
        this(context, null);
    }

    public RouteMapStationNameSwitchBtn(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RouteMapStationNameSwitchBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(this.getContext(), R.layout.view_route_map_station_name_switch_btn, this);

        // The layout must contain a view with id btnIcon of type TextAwesome, or this cast fails.
        this.iconView = (TextAwesome) findViewById(R.id.btnIcon);
    }

    public void highlightName(boolean enable) {
        // true picks color_0076ff, false picks taupe; only the icon's text color changes.
        int color = enable ? getResources().getColor(R.color.color_0076ff) : getResources().getColor(R.color.taupe);

        this.iconView.setTextColor(color);
    }

}
