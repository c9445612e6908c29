/*
 * Map marker for a transit stop that shows a colored name card above an icon. BaseMarker inflates
 * the layout and calls onViewInited, which looks up the card, the name text and the icon. setStep
 * then fills them from a DirectionStep: the line color, and a stop name and icon chosen by the
 * step type. It caps the name width at 30% of the screen and anchors the marker so that the icon's
 * vertical center lands on the coordinate. setStep must run before the marker is shown, because
 * the name card and anchor are only set up there.
 */
package com.garmetro.map.mapbox.marker;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.garmetro.map.R;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.mapbox.marker.content.BaseMarker;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.route.StepTransitIconView;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class StationMarker extends BaseMarker {

    // view properties
    private CardView textContainer;
    TextView nameText;
    private ImageView iconView;

    // DirectionStep properties
    public StepTransitIconView.Type stepType;
    private DirectionStep step;

    // status properties
    int maxNameWidth;
    private boolean nameVisible;

    public StationMarker(Context context, LatLng latLng) {
        super(context, latLng);
        // The name is capped at 30% of the screen width, truncated to an int; for example, a 1080
        // px screen gives 324 px.
        maxNameWidth = (int) (CKUtil.getScreenWidth(context) * 0.3);
    }

    @Override
    public final void onViewInited() {
        // This runs from the BaseMarker constructor, before this constructor's body. The view
        // fields therefore have no initializers: an initializer would run after this method and
        // reset the found views to null.
        super.onViewInited();
        // init view properties
        textContainer = contentView.findViewById(R.id.stationMarkerTextContainer);
        nameText = contentView.findViewById(R.id.stationMarkerText);
        iconView = contentView.findViewById(R.id.stationMarkerIcon);
    }

    private DirectionStep getStep() {
        return step;
    }

    private boolean isNameVisible() {
        return nameVisible;
    }

    /**
     * Requires step.transitDetail to supply a line color and stops. Departure or arrival is read
     * depending on stepType.
     */
    public void setStep(DirectionStep step, StepTransitIconView.Type stepType, boolean nameVisible) {
        this.step = step;
        this.stepType = stepType;
        setNameVisible(nameVisible);

        textContainer.setCardBackgroundColor(this.step.transitDetail.getLine().getColor());
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) nameText.getLayoutParams();
        // Resets to WRAP_CONTENT first, so that a width capped by an earlier call doesn't stick
        // and the text can measure to its full natural width.
        layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        nameText.setLayoutParams(layoutParams);
        // The listener is one-shot. After the first layout it fixes the width at maxNameWidth only
        // if the text came out wider, then unregisters itself so later layouts don't run it again.
        nameText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (nameText.getWidth() > maxNameWidth) {
                    layoutParams.width = maxNameWidth;
                    nameText.setLayoutParams(layoutParams);
                }

                nameText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Transfer and Start show the departure stop, and End shows the arrival stop. There is no
        // default branch, so any other type keeps the previous text and icon.
        switch (stepType) {
            case Transfer:
                nameText.setText(this.step.transitDetail.getDepartureStop().getName());
                iconView.setImageResource(R.drawable.station_transfer_marker_icon);
                break;
            case Start:
                nameText.setText(this.step.transitDetail.getDepartureStop().getName());
                iconView.setImageResource(R.drawable.station_get_on_marker_icon);
                break;
            case End:
                nameText.setText(this.step.transitDetail.getArrivalStop().getName());
                iconView.setImageResource(R.drawable.station_get_off_marker_icon);
                break;
        }

        // INVISIBLE rather than GONE keeps the card's space in the layout, so the measured height,
        // and with it the anchor, stays the same whether the name is shown or not.
        textContainer.setVisibility(nameVisible ? View.VISIBLE : View.INVISIBLE);

        // measure(0, 0) passes UNSPECIFIED specs, so the view reports its natural size. For
        // example, a 40 px icon in a 100 px tall view gives v = 1 - 40/2/100 = 0.8, which puts the
        // icon's center on the coordinate.
        contentView.measure(0, 0);
        int measuredHeight = contentView.getMeasuredHeight();
        setAnchor(0.5f, 1.0f - iconView.getMeasuredHeight() / 2f / (float) measuredHeight);
    }

    private void refreshStep() {
        textContainer.setCardBackgroundColor(step.transitDetail.getLine().getColor());
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) nameText.getLayoutParams();
        layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        nameText.setLayoutParams(layoutParams);
        nameText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (nameText.getWidth() > maxNameWidth) {
                    layoutParams.width = maxNameWidth;
                    nameText.setLayoutParams(layoutParams);
                }

                nameText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        switch (stepType) {
            case Transfer:
                nameText.setText(step.transitDetail.getDepartureStop().getName());
                iconView.setImageResource(R.drawable.station_transfer_marker_icon);
                break;
            case Start:
                nameText.setText(step.transitDetail.getDepartureStop().getName());
                iconView.setImageResource(R.drawable.station_get_on_marker_icon);
                break;
            case End:
                nameText.setText(step.transitDetail.getArrivalStop().getName());
                iconView.setImageResource(R.drawable.station_get_off_marker_icon);
                break;
        }

        textContainer.setVisibility(nameVisible ? View.VISIBLE : View.INVISIBLE);

        updateAnchor();
    }

    /**
     * Only toggles the card. The anchor needs no update because an INVISIBLE card still takes up
     * its space.
     */
    public void setNameVisible(boolean nameVisible) {
        this.nameVisible = nameVisible;
        textContainer.setVisibility(this.nameVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Same anchor formula as in setStep: the icon's half-height is measured from the bottom of the
     * whole view, as a fraction of the view's height.
     */
    private void updateAnchor() {
        contentView.measure(0, 0);
        int measuredHeight = contentView.getMeasuredHeight();
        setAnchor(0.5f, 1.0f - iconView.getMeasuredHeight() / 2f / (float) measuredHeight);
    }

    @Override
    public final int getContentViewResource() {
        return R.layout.marker_route_transit_station;
    }
}
