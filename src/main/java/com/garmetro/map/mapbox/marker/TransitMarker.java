/*
 * Map marker for a transit step that shows a StepTransitIconView with a stop name and a step-type
 * label. BaseMarker inflates the layout and calls onViewInited, which looks up the three views and
 * sets a first anchor. setStep then hands the step to the icon view, picks the stop and label text
 * by step type, and re-anchors the marker. The anchor always puts the icon's vertical center on
 * the coordinate.
 */
package com.garmetro.map.mapbox.marker;

import android.content.Context;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.mapbox.marker.content.BaseMarker;
import com.garmetro.map.view.route.StepTransitIconView;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class TransitMarker extends BaseMarker {

    // view properties
    private TextView labelText;
    private TextView subLabelText;
    private StepTransitIconView iconView;

    // DirectionStep properties
    public StepTransitIconView.Type stepType;
    private DirectionStep step;

    public TransitMarker(Context context, LatLng latLng) {
        super(context, latLng);
    }

    @Override
    public final void onViewInited() {
        super.onViewInited();
        // This runs from the BaseMarker constructor, before this class's own constructor body, so
        // these fields must keep having no initializers.
        iconView = contentView.findViewById(R.id.stepTransitIcon);
        labelText = contentView.findViewById(R.id.textName);
        subLabelText = contentView.findViewById(R.id.textStepType);
        // Gives a usable anchor before any step is set, based on the layout's default content.
        updateAnchor();
    }

    /**
     * Transfer and Start label the departure stop, and End labels the arrival stop. The label
     * string names the step type.
     */
    public void setStep(DirectionStep step, StepTransitIconView.Type stepType) {
        this.step = step;
        this.stepType = stepType;
        // refresh stepTransitView
        iconView.setStep(this.step, this.stepType);
        // refresh stepType and stepName
        switch (stepType) {
            case Transfer:
                labelText.setText(this.step.transitDetail.getDepartureStop().getName());
                subLabelText.setText(R.string.activity_route_step_transit_line_transfer_type);
                break;
            case Start:
                labelText.setText(this.step.transitDetail.getDepartureStop().getName());
                subLabelText.setText(R.string.activity_route_step_transit_line_start_type);
                break;
            case End:
                labelText.setText(this.step.transitDetail.getArrivalStop().getName());
                subLabelText.setText(R.string.activity_route_step_transit_line_end_type);
                break;
        }
        // The new texts and icon can change the measured height, so the anchor is recomputed after
        // they are set.
        updateAnchor();
    }

    private void refreshStep() {
        iconView.setStep(step, stepType);
        switch (stepType) {
            case Transfer:
                labelText.setText(step.transitDetail.getDepartureStop().getName());
                subLabelText.setText(R.string.activity_route_step_transit_line_transfer_type);
                break;
            case Start:
                labelText.setText(step.transitDetail.getDepartureStop().getName());
                subLabelText.setText(R.string.activity_route_step_transit_line_start_type);
                break;
            case End:
                labelText.setText(step.transitDetail.getArrivalStop().getName());
                subLabelText.setText(R.string.activity_route_step_transit_line_end_type);
                break;
        }
        updateAnchor();
    }

    /**
     * For example, a 48 px icon in a 120 px tall view gives v = 1 - 48/2/120 = 0.8, so the icon's
     * center sits on the coordinate.
     */
    private void updateAnchor() {
        contentView.measure(0, 0);
        int measuredHeight = contentView.getMeasuredHeight();
        setAnchor(0.5f, 1.0f - iconView.getMeasuredHeight() / 2f / (float) measuredHeight);
    }

    @Override
    public final int getContentViewResource() {
        return R.layout.marker_route_transit;
    }
}
