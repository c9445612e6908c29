/*
 * Draws a circular progress indicator: a stroked ring in one color, with a filled pie wedge in
 * another color that grows clockwise from the top in proportion to progress over max. The
 * constructor reads the colors, stroke width, padding, max and starting progress from styled
 * attributes. setProgress clamps the value into [0, max] and posts a redraw. onMeasure falls back
 * to a 100dp default under AT_MOST. onDraw works out the center and radius from the current width
 * on every frame, then draws the ring and after it the wedge.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.garmetro.map.R;

public class RingProgressBar extends View {
    private static final String TAG = "RingProgressBar";

    /**
     * Pixel size of 100dp, set in the constructor; onMeasure uses it for any axis whose mode is
     * AT_MOST.
     */
    private int defaultSize = 0;
    private int measuredWidth;
    private int measuredHeight;

    /**
     * Recomputed from the width at the start of each onDraw, so both stay zero until the first
     * draw.
     */
    private int center;
    private int radius;

    private int circleColor;
    private int progressColor;

    private float strokeWidth;

    private float padding = 0;

    private static final int DEFAULT_MAX = 100;

    private int max = DEFAULT_MAX;

    private int progress;

    private RectF rect = new RectF();

    private Paint paint = new Paint();

    public RingProgressBar(Context context) {
        this(context, null);
    }

    public RingProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RingProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        defaultSize = dp2px(100);

        // Attributes are read by index into the RingProgressBar styleable array: 2 fills the ring
        // color, 4 the wedge color, 5 the stroke width, 3 the padding, 0 max and 1 progress, so
        // reordering the declared attributes changes what each read returns.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RingProgressBar);

        circleColor = ta.getColor(2, Color.BLACK);
        progressColor = ta.getColor(4, Color.WHITE);

        // getDimension returns its default unconverted, so a missing attribute gives 5 raw pixels,
        // not 5dp.
        strokeWidth = ta.getDimension(5, 5);

        padding = ta.getDimension(3, 5);

        // setMax runs before setProgress so the starting progress is clamped against the
        // configured max rather than the default 100.
        setMax(ta.getInteger(0, DEFAULT_MAX));
        setProgress(ta.getInteger(1, 0));

        ta.recycle();
    }

    /**
     * Clamps into [0, max]: with max 100, -5 becomes 0 and 150 becomes 100; postInvalidate lets
     * this be called from threads other than the UI thread.
     */
    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        }
        this.progress = (progress > max) ? max : progress;
        postInvalidate();
    }

    /**
     * Any value of zero or below falls back to 100; progress already stored is not re-clamped
     * here, drawProgress does that at draw time.
     */
    public synchronized void setMax(int max) {
        this.max = max <= 0 ? DEFAULT_MAX : max;
    }

    public synchronized int getMax() {
        return max;
    }

    private void drawCircle(Canvas canvas) {
        paint.setColor(circleColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        canvas.drawCircle(center, center, radius, paint);
    }

    private void drawProgress(Canvas canvas) {

        // Clamps the stored progress again on each draw, because max may have been lowered after
        // progress was set.
        this.progress = Math.max(0, this.progress);
        int progress = this.progress;

        // Zero progress draws nothing more than the ring.
        if (progress == 0) return;

        if (max <= 0) {
            max = DEFAULT_MAX;
            return;
        }

        this.progress = Math.min(progress, max);

        paint.setStrokeWidth(strokeWidth);
        paint.setColor(progressColor);

        // The wedge's bounds are inset from the ring's radius by stroke width plus padding on
        // every side, leaving a gap between ring and wedge.
        rect.set(
                center - radius + strokeWidth + padding, center - radius + strokeWidth + padding,
                center + radius - strokeWidth - padding, center + radius - strokeWidth - padding);
        // FILL_AND_STROKE together with useCenter true in drawArc yields a solid pie slice rather
        // than an arc line.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // -90 starts at twelve o'clock; the sweep uses integer math, e.g. progress 25 of max 100
        // gives 9000 / 100 = 90 degrees.
        canvas.drawArc(rect, -90, this.progress * 360 / max, true, paint);
    }

    public int dp2px(int dpValue) {
        // Adds 0.5 before truncating to round to the nearest pixel, e.g. 3dp at density 1.5 gives
        // 4.5 + 0.5 = 5.
        return (int) (dpValue * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The width alone sets both x and y of the center; radius pulls back half the stroke so it
        // stays inside, e.g. width 200 and stroke 10 give center 100, radius 95.
        center = getWidth() / 2;
        radius = (int) (center - strokeWidth / 2);

        drawCircle(canvas);
        drawProgress(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int specSizeWidth = MeasureSpec.getSize(widthMeasureSpec);

        int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Each axis is decided independently: AT_MOST takes the default size, while EXACTLY and
        // UNSPECIFIED take the spec size as given.
        if (specModeWidth == MeasureSpec.AT_MOST) {
            measuredWidth = defaultSize;
        } else {
            measuredWidth = specSizeWidth;
        }

        if (specModeHeight == MeasureSpec.AT_MOST) {
            measuredHeight = defaultSize;
        } else {
            measuredHeight = specSizeHeight;
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        measuredWidth = w;
        measuredHeight = h;
    }
}
