/*
 * Shows a route step's transit icon. The inflated root is itself the StepTransitIconView, kept in
 * a ViewHolder tag, and each bind passes it the RouteStepMarker's step and a type.
 */
package com.garmetro.map.mapbox.marker;

import android.content.Context;
import androidx.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.garmetro.map.R;
import com.garmetro.map.view.route.StepTransitIconView;

public class RouteTransitIconMarkerViewAdapter extends CKBaseMarkerViewAdapter {

    public RouteTransitIconMarkerViewAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    protected final View createView(@NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.marker_route_transit_icon, parent, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    protected void bindView(@NonNull CKMarker marker, @NonNull View convertView) {
        // Only RouteStepMarker instances may reach this adapter; any other marker fails this cast.
        RouteStepMarker routeStepMarker = (RouteStepMarker) marker;
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // Non-transit steps always get Transfer. Transit steps get Start when isStart is true and
        // End otherwise.
        viewHolder.stepIcon.setStep(routeStepMarker.getStep(), !routeStepMarker.isTransit() ? StepTransitIconView.Type.Transfer : routeStepMarker.isStart() ? StepTransitIconView.Type.Start : StepTransitIconView.Type.End);
    }

    @NonNull
    private View inflateView(@NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.marker_route_transit_icon, parent, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    private static void bindRouteStep(@NonNull RouteStepMarker routeStepMarker, @NonNull View convertView) {
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        viewHolder.stepIcon.setStep(routeStepMarker.getStep(), !routeStepMarker.isTransit() ? StepTransitIconView.Type.Transfer : routeStepMarker.isStart() ? StepTransitIconView.Type.Start : StepTransitIconView.Type.End);
    }

    private static final class ViewHolder {
        StepTransitIconView stepIcon;

        public ViewHolder(View convertView) {
            // The layout root itself is cast, so it must be a StepTransitIconView or createView
            // throws ClassCastException.
            stepIcon = (StepTransitIconView)convertView;
        }
    }

}
