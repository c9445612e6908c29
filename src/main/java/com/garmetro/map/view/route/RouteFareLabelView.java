/*
 * Shows a transit step's basic fare either as a compact icon or as an expanded text label, with a
 * background image resized to match whichever is visible. setStep decides whether to show anything
 * at all and builds one- or two-line fare text: the basic fare, plus the sum of the selected extra
 * fares of the steps that share the same basic fare id. The expanded state comes from the
 * session's selectedStepIds set, keyed by basic fare id. Tapping the icon or the text animates
 * between the two states and records the choice in that shared set, so it survives rebinding.
 * animatorSet holds the latest transition, which is canceled before each rebind or new transition.
 */
package com.garmetro.map.view.route;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmetro.map.R;
import com.garmetro.map.entity.directions.DirectionFareEntity;
import com.garmetro.map.entity.directions.DirectionStep;

import java.util.HashSet;

public class RouteFareLabelView extends FrameLayout {

    /**
     * Length in milliseconds of each transition; when the text is shown, its slide takes up only
     * the last 50 ms of it.
     */
    private static final int ANIMATION_DURATION = 200;
    private static final String TAG = "RouteFareLabelView";

    private AnimatorSet animatorSet;
    private View fareIconView;
    private TextView fareTextView;
    private ImageView backgroundView;

    public RouteFareLabelView(@NonNull Context context) {
        this(context, null);
    }

    public RouteFareLabelView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RouteFareLabelView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_route_fare_label, this);

        fareIconView = findViewById(R.id.viewFareIcon);
        fareTextView = findViewById(R.id.textFare);
        backgroundView = findViewById(R.id.imageBg);
    }

    void setStep(final StepModel model) {
        // Canceling an AnimatorSet also runs its end listener, so a pending transition settles
        // into its final state before this step resets the view.
        cancelAnimator();
        String basicFareId = model.getStep().getBasicFareId();
        DirectionStep preStep = model.getPreStep();
        String preBasicFareId = null;
        if (preStep != null) {
            preBasicFareId = preStep.getBasicFareId();
        }
        // Handlers and animations are cleared first, so a reused view keeps none of them in the
        // hidden case below.
        fareIconView.setOnClickListener(null);
        fareTextView.setOnClickListener(null);
        fareTextView.clearAnimation();
        fareIconView.clearAnimation();
        // Nothing is shown when the step has no basic fare id, or when the previous step has the
        // same id. For steps with ids A, A, B, a label appears only on the first and the third.
        if(TextUtils.isEmpty(basicFareId) || (preStep != null && basicFareId.equals(preBasicFareId))){
            fareIconView.setVisibility(View.GONE);
            backgroundView.setVisibility(View.GONE);
            fareTextView.setVisibility(View.GONE);
        }
        else {
            // The fare entity may be missing, in which case "--" is shown as the basic fare.
            final DirectionFareEntity entity = model.session.getRoute().getBasicFareByBasicFareId(basicFareId);
            float extraFare = 0;
            boolean bNeedSelected = false;
            // Scans every TRANSIT step of the route, not only neighboring steps, whose basic fare
            // id matches, and adds up their selected extra fares: extras of 1.5 and 2.0 give 3.5.
            // bNeedSelected turns true as soon as one such step has an extra fare selected.
            for (DirectionStep step : model.session.route.getSteps()){
                if ( "TRANSIT".equals(step.getTravelMode()) && basicFareId.equals(step.getBasicFareId()) ){
                    DirectionFareEntity fareEntity = step.getSelectedExtraFare();
                    if ( fareEntity != null ){
                        bNeedSelected = true;
                        extraFare += fareEntity.getValue();
                    }
                }
            }
            String lineFareTxt;
            if (!bNeedSelected) {
                // With no extra fare, the text is the basic fare on a single line, and its height
                // comes from the single-line dimension.
                lineFareTxt = getResources().getString(R.string.view_route_line_fare_basic) + (entity != null ? entity.getFare() : "--");
                ViewGroup.LayoutParams params = fareTextView.getLayoutParams();
                params.height = getResources().getDimensionPixelSize(R.dimen.view_route_line_fare_single_line_height);
                fareTextView.setLayoutParams(params);
            } else {
                fareTextView.setMaxHeight(Integer.MAX_VALUE);
                final DirectionFareEntity extraFareEntity = model.session.getRoute().getFareEntity();
                // The extra sum is formatted through the route's fare entity when there is one;
                // otherwise the raw float is appended, so 3.5 shows as "3.5".
                lineFareTxt = getResources().getString(R.string.view_route_line_fare_basic) + (entity != null ? entity.getFare(): "--") + "\n" +
                        getResources().getString(R.string.view_route_line_fare_extra) +
                        (extraFareEntity != null ? DirectionFareEntity.formatFare(extraFareEntity, extraFare): extraFare);

                ViewGroup.LayoutParams params = fareTextView.getLayoutParams();
                params.height = getResources().getDimensionPixelSize(R.dimen.view_route_line_fare_two_line_height);
                fareTextView.setLayoutParams(params);
            }
            fareTextView.setText(lineFareTxt);

            // Because the selection is keyed by basic fare id, every label for the same fare
            // shares one expanded state.
            if (model.session.selectedStepIds != null && model.session.selectedStepIds.contains(basicFareId)) {
                showTextFare();
            } else {
                hideTextFare();
            }
            // The icon expands and the text collapses; both run animated transitions that also
            // update the session set.
            fareIconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTextFare(model, basicFareId);
                }
            });
            fareTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideTextFare(model, basicFareId);
                }
            });
        }
    }

    /**
     * Sets the collapsed state at once. A width spec of 0 is UNSPECIFIED and the height is forced
     * to the icon's layout height, so the background takes the icon's natural size.
     */
    private void hideTextFare() {
        fareIconView.setVisibility(View.VISIBLE);

        // 隐藏文字到图标，bg的大小是icon的大小
        int height = fareIconView.getLayoutParams().height;
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        fareIconView.measure(0, heightSpec);
        int actualHeight = fareIconView.getMeasuredHeight();
        int actualWidth = fareIconView.getMeasuredWidth();
        ViewGroup.LayoutParams layoutParams = backgroundView.getLayoutParams();
        layoutParams.height = actualHeight;
        layoutParams.width = actualWidth;
        backgroundView.setLayoutParams(layoutParams);
        backgroundView.setVisibility(View.VISIBLE);
        fareTextView.setVisibility(View.GONE);
    }

    /**
     * Sets the expanded state at once: the translation left by a transition is reset, and the
     * background is sized to the text measured at its fixed layout height.
     */
    private void showTextFare() {
        fareIconView.setVisibility(View.GONE);
        fareTextView.setVisibility(View.VISIBLE);
        fareTextView.setTranslationX(0);

        // 根据text的大小, 计算bg的最终大小
        int height = fareTextView.getLayoutParams().height;
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        fareTextView.measure(0, heightSpec);
        int actualHeight = fareTextView.getMeasuredHeight();
        int actualWidth = fareTextView.getMeasuredWidth();
        ViewGroup.LayoutParams layoutParams = backgroundView.getLayoutParams();
        layoutParams.height = actualHeight;
        layoutParams.width = actualWidth;
        backgroundView.setLayoutParams(layoutParams);
        backgroundView.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the id from the session set first, so a later rebind starts collapsed. The animation
     * runs from the measured text size to the icon's layout width and height, which are used as
     * pixel targets.
     */
    private void hideTextFare(final StepModel directionModel, String basicFareId) {
        cancelAnimator();
        if (directionModel.session.selectedStepIds != null) {
            directionModel.session.selectedStepIds.remove(basicFareId);
        }

        // 根据text的大小, 计算bg的起始大小
        int height = fareTextView.getLayoutParams().height;
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        fareTextView.measure(0, heightSpec);
        final int fromHeight = fareTextView.getMeasuredHeight();
        final int fromWidth = fareTextView.getMeasuredWidth();
        final int toHeight = fareIconView.getLayoutParams().height;
        final int toWidth = fareIconView.getLayoutParams().width;

        // With text of 180x60 and an icon of 48x48, the differences are 132 and 12, so at progress
        // 0.5 the background is 114x54.
        final int diffHeight = fromHeight - toHeight;
        final int diffWidth = fromWidth - toWidth;

        fareIconView.setVisibility(View.GONE);
        fareTextView.setVisibility(View.VISIBLE);
        fareTextView.setTranslationX(0);

        // 这个动画是text图标全部隐藏掉
        ValueAnimator transXAnimator = ValueAnimator.ofInt(0, fromWidth);
        {
            transXAnimator.setDuration(ANIMATION_DURATION);
            transXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int translationX = (int) animation.getAnimatedValue();
                    fareTextView.setTranslationX(translationX);
                }
            });
        }
        // 背景也随之收缩
        ValueAnimator shrinkAnimator = ValueAnimator.ofFloat(0, 1);
        {
            shrinkAnimator.setDuration(ANIMATION_DURATION);
            shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float process = (float) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = backgroundView.getLayoutParams();
                    layoutParams.height = (int) (fromHeight - diffHeight * process);
                    layoutParams.width = (int) (fromWidth - diffWidth * process);
                    backgroundView.setLayoutParams(layoutParams);
                }
            });
        }
        // When the set ends, or is canceled, hideTextFare() sets the final state: icon visible,
        // text gone, background at icon size.
        animatorSet = new AnimatorSet();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hideTextFare();
            }
        });
        animatorSet.play(transXAnimator).with(shrinkAnimator);
        animatorSet.start();
    }

    /**
     * Creates the session set on first use, then records the id so that a later rebind starts
     * expanded.
     */
    private void showTextFare(final StepModel directionModel, String basicFareId) {
        cancelAnimator();
        if (directionModel.session.selectedStepIds == null) {
            directionModel.session.selectedStepIds = new HashSet<>();
        }
        directionModel.session.selectedStepIds.add(basicFareId);

        // 根据text的大小, 计算bg的最终大小
        int height = fareTextView.getLayoutParams().height;
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        fareTextView.measure(0, heightSpec);
        final int toHeight = fareTextView.getMeasuredHeight();
        final int toWidth = fareTextView.getMeasuredWidth();
        final int fromHeight = fareIconView.getLayoutParams().height;
        final int fromWidth = fareIconView.getLayoutParams().width;
        final int diffHeight = toHeight - fromHeight;
        final int diffWidth = toWidth - fromWidth;
        fareIconView.setVisibility(View.GONE);
        fareTextView.setVisibility(View.VISIBLE);
        // The text is first moved left by its full width, while the background starts at the
        // icon's layout size.
        fareTextView.setTranslationX(-toWidth);

        // 背景的变化
        ValueAnimator regionAnimator = ValueAnimator.ofFloat(0, 1);
        {
            regionAnimator.setDuration(ANIMATION_DURATION);
            regionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float process = (float) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = backgroundView.getLayoutParams();
                    layoutParams.height = (int) (fromHeight + diffHeight * process);
                    layoutParams.width = (int) (fromWidth + diffWidth * process);
                    backgroundView.setLayoutParams(layoutParams);
                }
            });
        }

        // text的变化
        ValueAnimator transXAnimator = ValueAnimator.ofInt(0, toWidth);
        {
            transXAnimator.setDuration(50);
            transXAnimator.setStartDelay(ANIMATION_DURATION - 50);
            transXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int translationX = (int) animation.getAnimatedValue();
                    fareTextView.setTranslationX(toWidth - translationX);
                }
            });
        }

        // At the end, including on cancel, showTextFare() sets the exact final expanded state.
        animatorSet = new AnimatorSet();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showTextFare();
            }
        });
        animatorSet.play(regionAnimator).with(transXAnimator);
        animatorSet.start();
    }

    /**
     * animatorSet stays null until the first transition, so the null check covers binds that
     * happen before any tap.
     */
    private void cancelAnimator() {
        if (animatorSet != null) {
            animatorSet.cancel();
        }
    }
}
