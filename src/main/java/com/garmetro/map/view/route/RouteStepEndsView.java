/*
 * Fills the start or end row of a route list from a route and a map feature. The constructor picks
 * one of two layouts from a boolean styleable attribute, caches the child views and builds one
 * oval background that every later setStep call recolors. setStep fills a round badge with a
 * marker character, the route's start or end address, a subtitle and a tint color. The
 * four-argument overload decides whether the subtitle is shown.
 */
package com.garmetro.map.view.route;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garmetro.map.R;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.directions.DirectionRouteEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.TimeUtil;
import com.garmetro.map.view.TextAwesome;

public class RouteStepEndsView extends LinearLayout {
    private TextView textIcon;
    private TextView textTitle;
    private TextView textSubTitle;

    private TextAwesome awesomeIcon;
    private TextView textDescription;
    private GradientDrawable iconDrawable;

    public RouteStepEndsView(Context context) {
        this(context, null);
    }

    public RouteStepEndsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RouteStepEndsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Index 0 of the RouteStepEndsView styleable is read with a default of false. The array is
        // recycled right after, so it is returned to the pool before inflation.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RouteStepEndsView);
        boolean forTransit = a.getBoolean(0, false);
        a.recycle();

        // Both layouts must define every id looked up below, or the matching field stays null and
        // setStep throws.
        if (forTransit) {
            inflate(context, R.layout.view_route_step_ends_for_transit, this);
        } else {
            inflate(context, R.layout.view_route_step_ends, this);
        }

        textIcon = (TextView)findViewById(R.id.textIcon);
        textTitle = (TextView)findViewById(R.id.textTitle);
        textSubTitle = (TextView)findViewById(R.id.textSubTitle);
        awesomeIcon = (TextAwesome)findViewById(R.id.awesomeIcon);
        textDescription = (TextView)findViewById(R.id.textDescription);

        // This one drawable is reused as the badge background, so each setStep call recolors the
        // same instance rather than allocating a new one.
        iconDrawable = new GradientDrawable();
        iconDrawable.setShape(GradientDrawable.OVAL);
    }

    public void setStep(DirectionRouteEntity route, FeatureEntity feature, boolean isStart) {
        // Passes false for isForTransit, so the subtitle is built but hidden.
        this.setStep(route, feature, isStart, false);
    }

    /**
     * route, feature and feature.properties must be non-null, since each is dereferenced without a
     * check.
     */
    public void setStep(DirectionRouteEntity route, FeatureEntity feature, boolean isStart, boolean isForTransit) {
        String address = feature.getNameForLocal();
        String tips = "";
        if (isStart) {
            textIcon.setText("起");
            textDescription.setText(
                getResources().getString(R.string.activity_route_step_ends_address, route.getStartAddress()));

            // setDrawableColor
            int color = ContextCompat.getColor(getContext(), R.color.activity_route_step_start);
            iconDrawable.setColor(color);
            textIcon.setBackground(iconDrawable);

            // The icon text gets the same color as the badge, so both start and end rows match
            // their badge color.
            awesomeIcon.setTextColor(color);

            // setTips for GO
            String distance = CKUtil.getFormattedChineseDistance(route.getDistanceInMeter());
            String duration = TimeUtil.getFormattedTime(route.getDurationInSec());
            // A non-empty address gets a newline so the tip starts on its own line. Otherwise
            // address becomes the still-empty tips, so the subtitle is the tip alone. For example,
            // "Park" gives "Park\n" followed by the formatted tip.
            if (!TextUtils.isEmpty(address)) {
                address += "\n";
            } else {
                address = tips;
            }

            tips = address + getResources().getString(R.string.activity_route_step_start_tips, distance, duration);
            textSubTitle.setText(tips);
        } else {
            textIcon.setText("终");
            textDescription.setText(
                getResources().getString(R.string.activity_route_step_ends_address, route.getEndAddress()));

            // setDrawableColor
            int color = ContextCompat.getColor(getContext(), R.color.activity_route_step_end);
            iconDrawable.setColor(color);
            textIcon.setBackground(iconDrawable);

            awesomeIcon.setTextColor(color);

            // setTips for end
            if (!TextUtils.isEmpty(address)) {
                address += "\n";
            } else {
                address = tips;
            }

            tips = address + getResources().getString(R.string.activity_route_step_end_tips);
            textSubTitle.setText(tips);
        }

        // The title is set from the feature in both branches, after the branch-specific fields.
        textTitle.setText(feature.properties.title);
        if (isForTransit) {
            textSubTitle.setVisibility(VISIBLE);
        } else {
            textSubTitle.setVisibility(GONE);
        }
    }
}
