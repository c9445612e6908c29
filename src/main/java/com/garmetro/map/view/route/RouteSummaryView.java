/*
 * Shows a route's headline: its duration and distance joined by two spaces, with the route summary
 * text below.
 */
package com.garmetro.map.view.route;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.directions.DirectionRouteEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.TimeUtil;

public class RouteSummaryView extends RelativeLayout {

    private TextView titleText;
    private TextView descriptionText;

    public RouteSummaryView(Context context) {
        this(context, null);
    }

    public RouteSummaryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RouteSummaryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_route_summary, this);
        titleText = (TextView) findViewById(R.id.textTitle);
        descriptionText = (TextView) findViewById(R.id.textDescription);
    }

    /**
     * The title is built from `TimeUtil.getFormattedTime` of the duration in seconds and
     * `CKUtil.getFormattedChineseDistance` of the distance in meters. `route` must not be null.
     */
    public void setRoute(DirectionRouteEntity route) {
        titleText.setText(TimeUtil.getFormattedTime(route.getDurationInSec()) + "  " + CKUtil.getFormattedChineseDistance(route.getDistanceInMeter()));
        descriptionText.setText(route.getSummary());
    }
}
