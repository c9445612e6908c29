/*
 * Draws a walking or transfer row between transit legs from a StepModel. The model supplies the
 * step, its previous and next steps, an optional transfer label and optional tips. refreshView
 * chooses the description text. It also shows a fare indicator when neighbouring steps share a
 * basic fare id, and shows the tips only when they are non-empty. Last, refreshLeftImageMargin
 * shifts the left image according to whether a neighbouring departure time exists.
 */
package com.garmetro.map.view.route;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.garmetro.map.R;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.entity.directions.DirectionTimeEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.TimeUtil;

public class RouteStepTransitWalkingView extends FrameLayout {
    private TextView textDescription;
    private View viewIndicator;
    private TextView annotation;
    private ImageView leftImage;

    public RouteStepTransitWalkingView(Context context) {
        this(context, null);
    }

    public RouteStepTransitWalkingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RouteStepTransitWalkingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_route_step_transit_walking, this);

        textDescription = (TextView)findViewById(R.id.textDescription);
        viewIndicator = findViewById(R.id.viewIndicator);
        annotation = findViewById(R.id.annotation);
        leftImage = findViewById(R.id.leftImage);
    }

    /**
     * This is the only public entry point. It rebuilds every child view's state from the model on
     * each call.
     */
    public void setStep(StepModel stepModel){
        refreshView(stepModel);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private void refreshView(StepModel model){
        // Without a transfer label, the row shows walking distance and duration. It compares the
        // previous and next steps' fare ids, because the walk joins the two.
        if(TextUtils.isEmpty(model.transferLabel)){

            String duration = TimeUtil.getFormattedTime(model.getStep().getDurationInSec());
            String distance = CKUtil.getFormattedChineseDistance(model.getStep().getDistanceInMeter());

            String description = getResources().getString(R.string.activity_route_step_transit_walking, distance,
                    duration);

            textDescription.setText(description);

            DirectionStep preStep = model.getPreStep();
            String preStepFareId = null;
            if(preStep != null){
                preStepFareId = preStep.getBasicFareId();
            }
            DirectionStep nextStep = model.getNextStep();
            String nextStepFareId = null;
            if(nextStep != null){
                nextStepFareId = nextStep.getBasicFareId();
            }
            // The emptiness checks run before equals, so a null previous id never reaches equals.
            // For example, ids "A" and "A" show the indicator. "A" with no next step hides it.
            if(!TextUtils.isEmpty(preStepFareId) && !TextUtils.isEmpty(nextStepFareId) && preStepFareId.equals(nextStepFareId)){
                viewIndicator.setVisibility(VISIBLE);
            }else{
                viewIndicator.setVisibility(GONE);
            }

        }else{
            // With a transfer label, the fare comparison is between the previous step and this
            // step itself, not the next step.
            textDescription.setText(model.transferLabel);

            DirectionStep preStep = model.getPreStep();
            String preStepFareId = null;
            if(preStep != null){
                preStepFareId = preStep.getBasicFareId();
            }
            String fareId = model.getStep().getBasicFareId();
            if(!TextUtils.isEmpty(fareId) && !TextUtils.isEmpty(preStepFareId) && preStepFareId.equals(fareId)){
                viewIndicator.setVisibility(VISIBLE);
            }else{
                viewIndicator.setVisibility(GONE);
            }

        }
        // The annotation is hidden for null or empty tips, so stale text from an earlier model
        // never stays visible.
        if(TextUtils.isEmpty(model.getTips())){
            annotation.setVisibility(GONE);
        }else{
            annotation.setVisibility(VISIBLE);
            annotation.setText(model.getTips());
        }

        refreshLeftImageMargin(model);
    }

    /**
     * The previous step's departure time wins. The next step's is used only when there is no
     * previous step. Either neighbour must carry a non-null transitDetail, or this throws.
     */
    private void refreshLeftImageMargin(StepModel model){
        // Use the departure time of the previous step, falling back to the next step
        DirectionTimeEntity time = null;
        if(model.getPreStep() != null){
            time = model.getPreStep().transitDetail.getDepartureTime();
        }else if(model.getNextStep() != null){
            time = model.getNextStep().transitDetail.getDepartureTime();
        }
        // This cast requires leftImage's parent to be a ConstraintLayout.
        ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) leftImage.getLayoutParams();

        // getTime() must be non-null, since trim is called before the emptiness check. A blank
        // time counts as no time.
        if(time == null || TextUtils.isEmpty(time.getTime().trim())){
            // Subtracting half the image width centers the image on the line position. For
            // example, a 40px center with a 20px width gives a 30px margin. This needs a fixed
            // pixel width.
            param.leftMargin = getResources().getDimensionPixelSize(R.dimen.activity_route_left_line_center_margin) - param.width / 2;
        }else{
            param.leftMargin = getResources().getDimensionPixelSize(R.dimen.activity_route_left_line_center_margin_has_time) - param.width / 2;
        }
        // Setting the params again is what makes the new margin take effect through a layout pass.
        leftImage.setLayoutParams(param);
    }
}
