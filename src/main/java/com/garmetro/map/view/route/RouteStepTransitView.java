/*
 * Fills one transit leg row with the vehicle type icon and name, the line name, headsign, headway,
 * stop count with duration, boarding and alighting stop names, and an optional colored line strip.
 * A boolean styleable attribute, defaulting to true, picks between two layouts at construction.
 * setStep then reads everything from the step's transitDetail.
 */
package com.garmetro.map.view.route;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.utils.TimeUtil;
import com.garmetro.map.view.TextAwesome;

public class RouteStepTransitView extends FrameLayout {
    private TextAwesome awesomeIcon;
    private TextView textVehicleType;
    private TextView textName;
    private TextView textLabelHeadSign;
    private TextView textHeadSign;
    private TextView textLabelHeadWay;
    private TextView textHeadWay;
    private TextView textStopAndTime;
    private TextView departureStopName;
    private TextView arrivalStopName;
    private View viewLine;

    public RouteStepTransitView(Context context) {
        this(context, null);
    }

    public RouteStepTransitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RouteStepTransitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RouteStepTransitView);
        // Index 0 of the styleable defaults to true. So without the attribute the standard layout
        // is used, and only an explicit false picks the indicator-disabled layout.
        boolean an = a.getBoolean(0, true);
        a.recycle();

        if (an) {
            inflate(context, R.layout.view_route_step_transit, this);
        } else {
            inflate(context, R.layout.view_route_step_transit_indicator_disable, this);
        }

        awesomeIcon = (TextAwesome)findViewById(R.id.awesomeIcon);
        textVehicleType = (TextView)findViewById(R.id.textVehicleType);
        textName = (TextView)findViewById(R.id.textName);
        textLabelHeadSign = (TextView)findViewById(R.id.textLabelHeadSign);
        textHeadSign = (TextView)findViewById(R.id.textHeadSign);
        textLabelHeadWay = (TextView)findViewById(R.id.textLabelHeadWay);
        textHeadWay = (TextView)findViewById(R.id.textHeadWay);
        textStopAndTime = (TextView)findViewById(R.id.textStopAndTime);
        departureStopName = (TextView)findViewById(R.id.departureStopName);
        arrivalStopName = (TextView)findViewById(R.id.arrivalStopName);
        // viewLine is null-checked in setStep, so a layout may leave it out.
        viewLine = findViewById(R.id.viewLine);
    }

    /**
     * transitDetail, its line and its departure and arrival stops must be non-null. None of them
     * is checked before use.
     */
    public void setStep(DirectionStep directionStep) {
        awesomeIcon.setText(directionStep.transitDetail.getVehicleTypeIconIdentifier());
        textVehicleType.setText(directionStep.transitDetail.getVehicleTypeName());
        textName.setText(directionStep.transitDetail.getLine().getFullLineName());

        // A null or empty headsign shows "--", so the row never shows a blank value.
        if (!TextUtils.isEmpty(directionStep.transitDetail.getHeadSign())) {
            textHeadSign.setText(directionStep.transitDetail.getHeadSign());
        } else {
            textHeadSign.setText("--");
        }

        // A headway of zero or less also shows "--". A positive value goes through the same time
        // formatter used for durations and gets a fixed suffix.
        if (directionStep.transitDetail.getHeadway() > 0) {
            textHeadWay.setText(TimeUtil.getFormattedTime(directionStep.transitDetail.getHeadway()) + "/趟");
        } else {
            textHeadWay.setText("--");
        }

        // Stop count and leg duration share one TextView on two lines. For example, 5 stops over a
        // leg give the count with its suffix, a newline, then the formatted duration.
        textStopAndTime.setText(
            directionStep.transitDetail.getNumberOfStops() + "站" + "\n" + TimeUtil.getFormattedTime(
                directionStep.getDurationInSec()));
        departureStopName.setText(directionStep.transitDetail.getDepartureStop().getName());
        arrivalStopName.setText(directionStep.transitDetail.getArrivalStop().getName());

        if (viewLine != null) {
            // The line's own color paints the strip, so the strip matches the transit line.
            viewLine.setBackgroundColor(directionStep.transitDetail.getLine().getColor());
        }
    }
}
