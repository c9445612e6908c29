/*
 * Shows a summary of one route: a formatted text line plus a row with a vehicle icon and type name
 * for each transit step, joined by angle separators. setRoute moves the listener from the old
 * route to the new one and redraws. The listener redraws again whenever the shown route reports a
 * change, and detaching from the window removes it so the route stops calling a detached view.
 */
package com.garmetro.map.view.route;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.DataChangeListener;
import com.garmetro.map.entity.directions.DirectionRouteEntity;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.entity.directions.DirectionTransitDetail;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.StyledTextSpan;

import java.util.List;

public class RouteTransitSummaryView extends RelativeLayout {

    private TextView descriptionView;
    private TextAwesome stepSummaryView;
    private DirectionRouteEntity route;

    /**
     * Compares by identity, so events from a route that is no longer shown, or from an equal but
     * different object, are ignored.
     */
    DataChangeListener<DirectionRouteEntity> routeChangeListener = new DataChangeListener<DirectionRouteEntity>() {
        @Override
        public void dataChanged(DirectionRouteEntity routeEntity) {
            if (route == routeEntity) {
                refreshView(route);
            }
        }
    };

    public RouteTransitSummaryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.view_route_transit_summary, this);

        descriptionView = (TextView) findViewById(R.id.textDescription);
        stepSummaryView = (TextAwesome) findViewById(R.id.textAwesomeStepSummary);
    }

    public RouteTransitSummaryView(Context context) {
        this(context, null);
    }

    public RouteTransitSummaryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Removes the listener before the superclass detach runs; if setRoute was never called there
     * is nothing to remove.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (route != null) {
            route.removeDataChangeListener(routeChangeListener);
        }

        super.onDetachedFromWindow();
    }

    /**
     * The previous route's listener is removed first so only one route triggers refreshes; route
     * must not be null, because it is registered and rendered right away.
     */
    public void setRoute(DirectionRouteEntity route) {
        if (this.route != null) {
            this.route.removeDataChangeListener(routeChangeListener);
        }

        this.route = route;
        this.route.addDataChangeListener(routeChangeListener);
        refreshView(route);
    }

    /**
     * Returning true intercepts every touch, so child views never receive touch events and this
     * layout handles them itself.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    private void refreshView(DirectionRouteEntity route) {
        descriptionView.setText(route.getFormattedSummaryText());
        setSummary();
    }

    /**
     * For three transit steps the text reads icon+name, two spaces, separator, icon+name, two
     * spaces, separator, icon+name, with no trailing separator; an empty step list gives empty
     * text.
     */
    private void setSummary() {
        List<DirectionStep> _steps = route.getTransitSteps();
        SpannableStringBuilder summaryBuilder = new SpannableStringBuilder();
        for (int i = 0, size = _steps.size(); i < size; i++) {
            DirectionStep step = _steps.get(i);
            DirectionTransitDetail transitDetail = step.transitDetail;
            // The icon glyph comes from a string resource chosen by the step's vehicle type, drawn
            // at size 24 in the line's own color; the type name after it uses size 16 in a fixed
            // color.
            SpannableString typeIcon = new SpannableString(getResources().getString(transitDetail.getVehicleTypeIconIdentifier()));
            typeIcon.setSpan(new StyledTextSpan(24, transitDetail.getLine().getColor()), 0, typeIcon.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            summaryBuilder.append(typeIcon);
            SpannableString typeName = new SpannableString(transitDetail.getVehicleTypeName());
            typeName.setSpan(new StyledTextSpan(16, getResources().getColor(R.color.taupe), false), 0, typeName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            summaryBuilder.append(typeName);
            if (i < size - 1) {
                summaryBuilder.append("  ");
                SpannableString separatorIcon = new SpannableString(getResources().getString(R.string.fa_custom_angle_right));
                separatorIcon.setSpan(new StyledTextSpan(10, getResources().getColor(R.color.timberwolf), false), 0, separatorIcon.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                summaryBuilder.append(separatorIcon);
            }
        }
        stepSummaryView.setText(summaryBuilder);
    }

}
