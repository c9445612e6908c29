/*
 * Shows the icon for one point of a transit segment: either a single transfer icon, or a vehicle
 * icon paired with a direction arrow. setStep switches the visibility of the three inflated icons
 * and, for start and end, sets the vehicle glyph from the step and rotates the arrow.
 */
package com.garmetro.map.view.route;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garmetro.map.R;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.view.TextAwesome;

public class StepTransitIconView extends FrameLayout {
    public enum Type {
        Transfer, Start, End
    }

    private TextAwesome stationsIcon;
    private TextAwesome pointingIcon;
    private TextAwesome transferIcon;

    public StepTransitIconView(Context context) {
        this(context, null);
    }

    public StepTransitIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepTransitIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.view_step_transit_icon, this);

        stationsIcon = (TextAwesome) findViewById(R.id.upperAndLowerStationsIcon);
        pointingIcon = (TextAwesome) findViewById(R.id.upperAndLowerPointingIcon);
        transferIcon = (TextAwesome) findViewById(R.id.transferIcon);
    }

    /**
     * step is read only for Start and End, so for Transfer it may be null. Each case sets all
     * three visibilities, so a later call with another type fully replaces the earlier state.
     */
    public void setStep(DirectionStep step, Type type) {
        switch (type) {
            case Transfer:
                transferIcon.setVisibility(VISIBLE);
                stationsIcon.setVisibility(GONE);
                pointingIcon.setVisibility(GONE);
                break;
            case Start:
                transferIcon.setVisibility(GONE);
                stationsIcon.setVisibility(VISIBLE);
                pointingIcon.setVisibility(VISIBLE);
                stationsIcon.setText(step.transitDetail.getVehicleTypeIconIdentifier());
                // The arrow is turned 0 degrees for the start and 180 for the end, so one glyph
                // points both ways; the rotation is set every time because the view may be reused.
                pointingIcon.setRotation(0);
                break;
            case End:
                transferIcon.setVisibility(GONE);
                stationsIcon.setVisibility(VISIBLE);
                pointingIcon.setVisibility(VISIBLE);
                stationsIcon.setText(step.transitDetail.getVehicleTypeIconIdentifier());
                pointingIcon.setRotation(180);
                break;
        }
    }
}
