/*
 * Shows a non-transit leg of a route: a walking or driving icon, a title made of the mode name,
 * distance and duration, and a description that names the destination.
 */
package com.garmetro.map.view.route;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.TimeUtil;
import com.garmetro.map.view.TextAwesome;

public class StepTransitWalkingView extends LinearLayout {
    private TextAwesome iconView;
    private TextView titleView;
    private TextView descriptionView;

    public StepTransitWalkingView(Context context) {
        this(context, null);
    }

    public StepTransitWalkingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepTransitWalkingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.view_step_transit_walking, this);

        iconView = (TextAwesome) findViewById(R.id.awesomeIcon);
        titleView = (TextView) findViewById(R.id.textTitle);
        descriptionView = (TextView) findViewById(R.id.textDescription);
    }

    public void setStep(DirectionStep step, String toName) {
        // Duration in seconds and distance in meters go through the utility formatters before
        // being joined into the title.
        String time = TimeUtil.getFormattedTime(step.getDurationInSec());
        String distance = CKUtil.getFormattedChineseDistance(step.getDistanceInMeter());

        // Only the exact mode "WALKING" gets the walking icon; any other mode, null included, gets
        // the driving icon.
        if ("WALKING".equals(step.getTravelMode())) {
            iconView.setText(R.string.fa_vehicle_walk);
        } else {
            iconView.setText(R.string.fa_vehicle_drive);
        }

        // The title is the mode name followed directly by the distance, then two spaces and the
        // time; the description appends a fixed phrase and toName, so a null toName shows as
        // "null".
        titleView.setText(step.getTravelModeName() + distance + "  " + time);
        descriptionView.setText(step.getTravelModeName() + "前往" + toName);
    }
}
