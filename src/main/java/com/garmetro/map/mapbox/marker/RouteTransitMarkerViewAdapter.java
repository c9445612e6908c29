/*
 * Shows the two ends of a transit leg. Each new view is inflated with a ViewHolder tag. Each bind
 * sets the step icon, then shows either the departure stop with the start label or the arrival
 * stop with the end label, according to the RouteTransitMarker's isStart.
 */
package com.garmetro.map.mapbox.marker;

import android.content.Context;
import androidx.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.view.route.StepTransitIconView;

public class RouteTransitMarkerViewAdapter extends CKBaseMarkerViewAdapter {

    public RouteTransitMarkerViewAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    protected final View createView(@NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.marker_route_transit, parent, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    protected void bindView(@NonNull CKMarker marker, @NonNull View convertView) {
        // Only RouteTransitMarker instances may reach this adapter; any other marker fails this
        // cast.
        RouteTransitMarker routeTransitMarker = (RouteTransitMarker) marker;
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        DirectionStep directionStep = routeTransitMarker.getDirectionStep();
        // Unlike the transit icon adapter, there is no Transfer case here: the icon type is only
        // ever Start or End.
        viewHolder.stepIcon.setStep(directionStep, routeTransitMarker.isStart() ? StepTransitIconView.Type.Start : StepTransitIconView.Type.End);

        // The step's transitDetail and the chosen stop must be non-null, or this throws
        // NullPointerException. Start markers show the departure stop's name; all others show the
        // arrival stop's name.
        if (routeTransitMarker.isStart()) {
            viewHolder.nameView.setText(routeTransitMarker.getDirectionStep().transitDetail.getDepartureStop().getName());
            viewHolder.stepTypeView.setText(R.string.activity_route_step_transit_line_start_type);
        } else {
            viewHolder.nameView.setText(routeTransitMarker.getDirectionStep().transitDetail.getArrivalStop().getName());
            viewHolder.stepTypeView.setText(R.string.activity_route_step_transit_line_end_type);
        }
    }

    @NonNull
    private View inflateView(@NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.marker_route_transit, parent, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    private static void bindRouteTransit(@NonNull RouteTransitMarker marker, @NonNull View convertView) {
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        DirectionStep directionStep = marker.getDirectionStep();
        viewHolder.stepIcon.setStep(directionStep, marker.isStart() ? StepTransitIconView.Type.Start : StepTransitIconView.Type.End);

        if (marker.isStart()) {
            viewHolder.nameView.setText(marker.getDirectionStep().transitDetail.getDepartureStop().getName());
            viewHolder.stepTypeView.setText(R.string.activity_route_step_transit_line_start_type);
        } else {
            viewHolder.nameView.setText(marker.getDirectionStep().transitDetail.getArrivalStop().getName());
            viewHolder.stepTypeView.setText(R.string.activity_route_step_transit_line_end_type);
        }
    }

    /**
     * Holds the icon, stop name and step-type views, found once per inflated view.
     */
    public static final class ViewHolder {
        StepTransitIconView stepIcon;
        TextView nameView;
        TextView stepTypeView;

        public ViewHolder(View convertView) {
            stepIcon = (StepTransitIconView)convertView.findViewById(R.id.stepTransitIcon);
            nameView = (TextView)convertView.findViewById(R.id.textName);
            stepTypeView = (TextView)convertView.findViewById(R.id.textStepType);
        }

        /**
         * Gives callers the step icon as a plain View, so they need not reach into the holder's
         * fields.
         */
        @NonNull
        public final View getIconView() {
            return stepIcon;
        }
    }

}
