/*
 * Runs short view animations and keeps the running animator in the view's ViewAnimatorTag slot so
 * that cancelAnimator can later find and stop it. It offers a text tip that cycles trailing dots,
 * a scale-in pop, a horizontal shake, and an endlessly looping rotation. The rotation animator is
 * built by getLoadingAnimator but not started there; the ObjectAnimator overloads of startAnimator
 * and stopAnimator start, resume or end it. Each tagged start replaces whatever was stored under
 * the tag, and only startTextLoadPoiTipsAnimator cancels the previous animator first.
 */
package com.garmetro.map.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmetro.map.R;

import java.util.Arrays;

public final class AnimatorUtil {

    private static final String TAG = "AnimatorUtil";

    private AnimatorUtil() {

    }

    /**
     * Cancels any animator already tagged on the view first, so one view never runs two dot loops.
     * The int animator runs 0 to 4 over 1000 ms and restarts forever, so the count steps up about
     * every 250 ms. With prefix "Loading" the text goes "Loading", "Loading.", "Loading.." and so
     * on. A null prefix shows only dots.
     */
    public static void startTextLoadPoiTipsAnimator(@Nullable final TextView textView, @Nullable String prefix) {
        if (textView == null) { return; }
        cancelAnimator(textView);
        final String prefixString = prefix == null ? "" : prefix;
        ValueAnimator pointAnimator = ValueAnimator.ofInt(0, 4);
        pointAnimator.setDuration(1000);
        pointAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pointAnimator.setRepeatMode(ValueAnimator.RESTART);
        pointAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            // Starts at -1 so the first frame, value 0, always writes the text. Frames with an
            // unchanged value return early, so the text is only rebuilt when the dot count
            // changes.
            private int lastValue = -1;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                new StringBuilder("onAnimationUpdate: ").append(value);
                if (value == lastValue) { return; }
                lastValue = value;
                // A zero-length array gives an empty string, which leaves just the prefix.
                char[] c = new char[value];
                Arrays.fill(c, '.');
                textView.setText(prefixString + String.valueOf(c));
            }
        });
        // The tag is set before start so cancelAnimator can reach the loop while it runs.
        textView.setTag(R.id.ViewAnimatorTag, pointAnimator);
        pointAnimator.start();
    }

    /**
     * Does nothing unless the tag holds an Animator. cancel() runs first, so onAnimationCancel and
     * onAnimationEnd still fire; for the pop animator this resets the scale to 1. Only after that
     * are the listeners detached.
     */
    public static void cancelAnimator(@Nullable View view) {
        if (view == null) { return; }
        Object tag = view.getTag(R.id.ViewAnimatorTag);
        if (tag instanceof Animator) {
            Animator animator = (Animator) tag;
            animator.cancel();
            animator.removeAllListeners();
        }
    }

    /**
     * Tags and starts the animator without cancelling one already stored on the view.
     */
    public static void startAnimator(@Nullable View view, @Nullable Animator animator) {
        if (view == null || animator == null) { return; }
        view.setTag(R.id.ViewAnimatorTag, animator);
        animator.start();
    }

    /**
     * Scales the view from 0 to 1 over 500 ms. OvershootInterpolator with tension 2 pushes the
     * scale past 1 before it settles. The end listener pins both axes back to exactly 1.
     */
    public static void startPoiUnlikeAnimator(@NonNull final View view) {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                view.setScaleX(value);
                view.setScaleY(value);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setScaleX(1f);
                view.setScaleY(1f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setInterpolator(new OvershootInterpolator(2.0f));
        view.setTag(R.id.ViewAnimatorTag, animator);
        animator.start();
    }

    /**
     * Drives translationX with CycleInterpolator(4), so the fraction follows four sine cycles and
     * swings between -1 and 1. The int evaluator maps fraction f to -distance + f*2*distance. With
     * distance 10 the offset starts at -10 and moves between -30 and 10. The end listener snaps it
     * back to 0.
     */
    public static void startHorizontalShakeAnimator(@NonNull final View view, final int distance) {
        ValueAnimator animator = ValueAnimator.ofInt(-distance, distance).setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                view.setTranslationX(value);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setTranslationX(0f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setInterpolator(new CycleInterpolator(4.0f));
        view.setTag(R.id.ViewAnimatorTag, animator);
        animator.start();
    }

    /**
     * Uses 5000 ms per full turn.
     */
    @NonNull
    public static ObjectAnimator getLoadingAnimator(@Nullable View view) {
        return getLoadingAnimator(view, 5000);
    }

    @NonNull
    public static ObjectAnimator getLoadingAnimator(@Nullable View view, int duration) {
        // The "rotation" property goes 0 to 360 degrees with a linear interpolator and infinite
        // RESTART repeats, giving a steady spin with no easing at the seam.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        return animator;
    }

    /**
     * Returns early when the animator is already running and not paused. A paused animator is
     * resumed from where it stopped, and any other animator is started from the beginning.
     */
    public static void startAnimator(@Nullable ObjectAnimator animator) {
        if (animator == null) { return; }
        if (animator.isRunning() && !animator.isPaused()) { return; }
        if (animator.isPaused()) {
            animator.resume();
        } else {
            animator.start();
        }
    }

    /**
     * end() instead of cancel() jumps the rotation to its end value of 360, which looks the same
     * as 0.
     */
    public static void stopAnimator(@Nullable ObjectAnimator animator) {
        if (animator == null) { return; }
        if (!animator.isRunning()) { return; }
        animator.end();
    }
}
