/*
 * Renders a computed route in a panel that shows one of three states: a no-result message, a
 * walking summary with distance and time, or a transit summary with total time above a
 * horizontally scrolling strip of per-step icons. init inflates the layout once and caches its
 * child views. updateDirectionDetails and showNoResult then switch those views on or off and fill
 * them, and each update clears the strip first so repeated calls never stack steps. The details
 * toggle and each step view get listener objects built with this layout, and arrowToDown and
 * arrowToUp rotate that toggle between its two orientations.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.directions.DirectionResultEntity;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.utils.CKUtil;

public class RouteDetailsLayout extends FrameLayout {

    public RouteDetailsListener listener;

    private LinearLayout walkDirection;
    private RelativeLayout trafficDirection;
    private LinearLayout directionsContainer;
    private TextAwesome walkDistance, walkTime, trafficTime, directionDetails;
    private TextView noResultText;
    private HorizontalScrollView bottomScrollView;

    public RouteDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Passing this as root attaches route_details directly under this FrameLayout, so the
        // findViewById calls below search that tree; each cast assumes the XML id has that view
        // type, otherwise construction fails with a ClassCastException.
        inflate(getContext(), R.layout.route_details, this);
        walkDirection = (LinearLayout)findViewById(R.id.walk_direction);
        trafficDirection = (RelativeLayout)findViewById(R.id.traffic_direction);
        walkDistance = (TextAwesome) findViewById(R.id.walk_distance);
        walkTime = (TextAwesome)findViewById(R.id.walk_time);
        trafficTime = (TextAwesome)findViewById(R.id.trafic_time);
        noResultText = (TextView)findViewById(R.id.tv_no_direction_result);
        directionsContainer = (LinearLayout)findViewById(R.id.ll_direction);
        directionDetails = (TextAwesome)findViewById(R.id.direction_details);
        bottomScrollView = (HorizontalScrollView)findViewById(R.id.bottom_scrollview);
        // Only the details toggle gets its listener here; step views get theirs as
        // updateDirectionDetails creates them.
        directionDetails.setOnClickListener(new DetailButtonClickListener(this));
    }


    public void arrowToDown(){
        // Rotates from 0 to 180 degrees around the view's own center (0.5f of its width and
        // height); setFillAfter keeps the last frame, so the icon stays upside down after the 300
        // ms run that begins after a 100 ms offset.
        RotateAnimation rotateAnimation = new RotateAnimation(0,180,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        //设置动画的持续时间
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(300);
        rotateAnimation.setStartOffset(100);
        directionDetails.startAnimation(rotateAnimation);
    }

    public void arrowToUp(){
        // Continues from 180 to 360 degrees, which looks like the unrotated icon, so arrowToDown
        // then arrowToUp turns the arrow a full circle in one direction; starting at 180 assumes
        // arrowToDown ran last, otherwise the icon jumps to upside down on the first frame.
        RotateAnimation rotateAnimation = new RotateAnimation(180,360,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        //设置动画的持续时间
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(300);
        rotateAnimation.setStartOffset(100);
        directionDetails.startAnimation(rotateAnimation);
    }

    /**
     * Does not clear directionsContainer; its old children are removed at the start of the next
     * updateDirectionDetails.
     */
    public void showNoResult(){
        noResultText.setVisibility(View.VISIBLE);
        walkDirection.setVisibility(View.GONE);
        trafficDirection.setVisibility(View.GONE);
    }

    public void updateDirectionDetails(final DirectionResultEntity directionResult) {
        // Cleared in both modes, so a walking result that follows a transit one leaves the strip
        // empty.
        directionsContainer.removeAllViews();
        if (directionResult.isWalking) {
            walkDirection.setVisibility(View.VISIBLE);
            trafficDirection.setVisibility(View.GONE);
            noResultText.setVisibility(View.GONE);
            ActionBarIcons pedestrian  = ActionBarIcons.getDrawableAwesome(R.string.fa_pedestrian, Color.GRAY, 25);
            ActionBarIcons.setBoundAndShow(walkDistance, pedestrian);
            walkDistance.setText(CKUtil.getFormattedDistance(directionResult.distanceInMeter));
            walkDistance.setTextSize(18f);
            walkDistance.setTextColor(Color.GRAY);
            walkDistance.setGravity(Gravity.CENTER);

            ActionBarIcons clock  = ActionBarIcons.getDrawableAwesome(R.string.fa_clock_o, Color.GRAY, 25);
            ActionBarIcons.setBoundAndShow(walkTime, clock);
            walkTime.setText(CKUtil.getFormattedTime(directionResult.durationInSec));
            walkTime.setTextSize(18f);
            walkTime.setTextColor(Color.GRAY);
            walkTime.setGravity(Gravity.CENTER);

        } else {
            // A new transit route starts with the strip scrolled back to its left edge instead of
            // where the previous route was left.
            bottomScrollView.smoothScrollTo(0,0);
            walkDirection.setVisibility(View.GONE);
            trafficDirection.setVisibility(View.VISIBLE);
            noResultText.setVisibility(View.GONE);
            ActionBarIcons clock  = ActionBarIcons.getDrawableAwesome(R.string.fa_clock_o, Color.GRAY, 25);
            ActionBarIcons.setBoundAndShow(trafficTime, clock);
            trafficTime.setText(CKUtil.getFormattedTime(directionResult.durationInSec));
            trafficTime.setTextColor(Color.GRAY);
            trafficTime.setGravity(Gravity.CENTER);


            // Adds one clickable entry per step with a right-angle separator after every entry but
            // the last, so 3 steps give entry, arrow, entry, arrow, entry; travelMode must be
            // non-null, and every mode other than "WALKING" is handled as transit and dereferences
            // transitDetail.
            for (int i=0; i<directionResult.steps.size(); i++) {
                final DirectionStep step = directionResult.steps.get(i);
                if  (step.travelMode.equals("WALKING")) {
                    TextAwesome walkingView = new TextAwesome(getContext());
                    walkingView.setGravity(Gravity.CENTER);
                    ActionBarIcons pedestrian  = ActionBarIcons.getDrawableAwesome(R.string.fa_pedestrian, 0xff67beb6, 25);
                    ActionBarIcons.setBoundAndShow(walkingView, pedestrian);
                    walkingView.setText(CKUtil.getFormattedTime(step.durationInSec));
                    walkingView.setGravity(Gravity.BOTTOM);
                    walkingView.setTextColor(Color.GRAY);
                    walkingView.setTextSize(14f);
                    // The walking entry shows only the step duration under a pedestrian icon, and
                    // its arrow is added to directionsContainer as a separate sibling, so tapping
                    // the arrow does not reach this step's listener.
                    walkingView.setOnClickListener(new StepClickListener(this, step));
                    TextAwesome angle = new TextAwesome(getContext());
                    angle.setText(R.string.fa_angle_right);
                    angle.setTextSize(20f);
                    angle.setGravity(Gravity.CENTER);
                    angle.setTextColor(Color.GRAY);
                    angle.setPadding(20, 0, 20, 0);
                    directionsContainer.addView(walkingView);
                    if (i+1 < directionResult.steps.size()){
                        directionsContainer.addView(angle);
                    }
                } else {
                    LinearLayout transportLayout = new LinearLayout(getContext());
                    transportLayout.setOrientation(LinearLayout.HORIZONTAL);
                    transportLayout.setGravity(Gravity.CENTER);
                    // Hyphens in the vehicle icon identifier become underscores (a-b turns into
                    // a_b), and that name is given to CKUtil.getValueOfClass with R.string.class;
                    // the result is used as the icon's string resource id.
                    String iconId = step.transitDetail.getVehicleTypeIconIdentifier().replace("-", "_");
                    int drawableAwesomeId = CKUtil.getValueOfClass(iconId, R.string.class);
                    // Color.parseColor throws IllegalArgumentException unless lineColorHex is a
                    // color string such as #RRGGBB; getLineNameBackground parses the same value
                    // again when a short name exists.
                    int iconColor = Color.parseColor(step.transitDetail.lineColorHex);
                    TextAwesome lineView = new TextAwesome(getContext());
                    lineView.setGravity(Gravity.CENTER);
                    ActionBarIcons transport  = ActionBarIcons.getDrawableAwesome(drawableAwesomeId, iconColor, 25);
                    ActionBarIcons.setBoundAndShow(lineView, transport);

                    TextView lineName = new TextView(getContext());
                    // lineName is always created but only styled and added when the line has a
                    // short name, so unnamed lines show just the tinted vehicle icon.
                    if (!CKUtil.isStringNullOrEmpty(step.transitDetail.lineShortName)) {
                        lineName.setText(step.transitDetail.lineShortName);
                        lineName.setBackground(getLineNameBackground(step.transitDetail.lineColorHex));
                        lineName.setPadding(5, 0, 5, 0);
                        lineName.setTextColor(Color.GRAY);
                        lineName.setTextSize(12f);
                    }
                    TextAwesome angle = new TextAwesome(getContext());
                    angle.setText(R.string.fa_angle_right);
                    angle.setTextSize(20f);
                    angle.setGravity(Gravity.CENTER);
                    angle.setTextColor(Color.GRAY);
                    angle.setPadding(20, 0, 20, 0);
                    transportLayout.addView(lineView);
                    if (!CKUtil.isStringNullOrEmpty(step.transitDetail.lineShortName)) {
                        transportLayout.addView(lineName);
                    }

                    // Unlike walking steps, the arrow goes inside transportLayout, so the icon,
                    // name and arrow share one click listener.
                    if (i+1 < directionResult.steps.size()){
                        transportLayout.addView(angle);
                    }

                    transportLayout.setOnClickListener(new StepLayoutClickListener(this, step));
                    directionsContainer.addView(transportLayout);
                }
            }
        }
    }

    /**
     * Outline-only badge: no fill color is set, so a 3 px stroke in the line color with 5 px
     * rounded corners frames the line name.
     */
    private Drawable getLineNameBackground(String hex) {
        int colorToPut = Color.parseColor(hex);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(5f);
        gradientDrawable.setStroke(3, colorToPut);
        return gradientDrawable;
    }

    public interface RouteDetailsListener {
        void detailButtonClicked();

        void stepClicked(DirectionStep step);
    }
}
