package com.garmetro.map.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * A burst drawn over the window around a view (a favourite star, say): a ring and dots grow out
 * of the view's centre and fade while the view itself pops back to full size.
 */
public class SmallBang extends View {
    public interface SmallBangListener {
        void onAnimationStart();

        void onAnimationEnd();
    }

    private static final int DOTS = 8;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX;
    private float centerY;
    private float maxRadius;
    private float progress;
    private int color = 0xFFFF6A5A;

    public SmallBang(Context context) {
        super(context);
    }

    public static SmallBang attach2Window(Activity activity) {
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        SmallBang smallBang = new SmallBang(activity);
        root.addView(smallBang, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return smallBang;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void bang(View view) {
        bang(view, null);
    }

    public void bang(final View view, final SmallBangListener listener) {
        int[] viewPos = new int[2];
        int[] selfPos = new int[2];
        view.getLocationInWindow(viewPos);
        getLocationInWindow(selfPos);
        centerX = viewPos[0] - selfPos[0] + view.getWidth() / 2f;
        centerY = viewPos[1] - selfPos[1] + view.getHeight() / 2f;
        maxRadius = Math.max(view.getWidth(), view.getHeight()) * 1.2f;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(600);
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            float scale = 0.1f + 0.9f * progress;
            view.setScaleX(scale);
            view.setScaleY(scale);
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) listener.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                progress = 0f;
                view.setScaleX(1f);
                view.setScaleY(1f);
                invalidate();
                if (listener != null) listener.onAnimationEnd();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (progress <= 0f || progress >= 1f) return;
        paint.setColor(color);
        paint.setAlpha((int) (255 * (1 - progress)));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(maxRadius * 0.15f * (1 - progress));
        canvas.drawCircle(centerX, centerY, maxRadius * progress, paint);
        paint.setStyle(Paint.Style.FILL);
        float dotRadius = maxRadius * 0.08f * (1 - progress);
        for (int i = 0; i < DOTS; i++) {
            double angle = 2 * Math.PI * i / DOTS;
            float r = maxRadius * (0.5f + progress);
            canvas.drawCircle(centerX + (float) (r * Math.cos(angle)), centerY + (float) (r * Math.sin(angle)), dotRadius, paint);
        }
    }
}
