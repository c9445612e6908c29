/*
 * Renders the boarding or alighting row of a transit segment: an icon, a type label, a title built
 * from the departure or arrival stop name, and a way-name description. setStep passes the type to
 * the icon view and then picks which stop to name.
 */
package com.garmetro.map.view.route;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.directions.DirectionStep;

public class StepTransitLineEndsView extends LinearLayout {

    private TextView typeView;
    private TextView titleView;
    private TextView descriptionView;
    private StepTransitIconView iconView;

    public StepTransitLineEndsView(Context context) {
        this(context, null);
    }

    public StepTransitLineEndsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepTransitLineEndsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.view_step_transit_line_ends, this);

        iconView = (StepTransitIconView) findViewById(R.id.stepTransitIcon);
        titleView = (TextView) findViewById(R.id.textTitle);
        typeView = (TextView) findViewById(R.id.textStepType);
        descriptionView = (TextView) findViewById(R.id.textDescription);
    }

    /**
     * The step must carry transit detail with its stops; wayName is shown exactly as given.
     */
    public void setStep(DirectionStep step, StepTransitIconView.Type type, String wayName) {
        iconView.setStep(step, type);
        descriptionView.setText(wayName);

        switch (type) {
            case Start:
                typeView.setText(R.string.activity_route_step_transit_line_start_type);
                String startStationName = step.transitDetail.getDepartureStop().getName();
                // The stop name fills a one-argument string resource, and start and end use the
                // same template.
                String startTitle = getResources().getString(R.string.activity_route_step_transit_line_ends_title, startStationName);
                titleView.setText(startTitle);
                break;
            // Any type other than Start, Transfer included, takes the end label and the arrival
            // stop name; the icon view still shows whatever that type selects.
            default:
                typeView.setText(R.string.activity_route_step_transit_line_end_type);
                String endStationName = step.transitDetail.getArrivalStop().getName();
                String endTitle =getResources().getString(R.string.activity_route_step_transit_line_ends_title, endStationName);
                titleView.setText(endTitle);
                break;
        }
    }
}
