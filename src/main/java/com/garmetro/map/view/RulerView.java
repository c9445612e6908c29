/*
 * Draws a map scale bar: a rounded distance label above a bracket-shaped line whose pixel length
 * matches that distance on the map. updateRulerView reads the Mapbox projection, measures how many
 * meters the fixed 80dp reference length covers, and rounds that down to 1, 2 or 5 times a power
 * of ten. It then rescales the bar and requests layout. onMeasure measures the label text into
 * textBounds, and onDraw relies on those bounds, so the bar and label are positioned from the most
 * recent measure pass.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.garmetro.map.utils.CKUtil;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;

public class RulerView extends View {
    private final Paint linePaint = new Paint();
    private final Paint textPaint = new Paint();

    private final Rect textBounds = new Rect();

    private int lineWidth = CKUtil.dip2px(1.0f);
    private int tickHeight = CKUtil.dip2px(5.0f);
    private int textSize = CKUtil.dip2px(10.0f);
    /**
     * Bar length in pixels for the rounded distance; at most scaleWidth, since rounding only goes
     * down.
     */
    private int rulerLength;
    /**
     * Rounded distance in meters that the bar stands for.
     */
    private double distance;

    private PointF point;

    /**
     * Reference length in pixels over which the raw map distance is first measured.
     */
    private static final int scaleWidth = CKUtil.dip2px(80.0f);

    public RulerView(Context context) {
        this(context, null);
    }

    public RulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        point = new PointF();

        init();
    }

    public void updateRulerView(MapboxMap mapboxMap) {
        Projection projection = mapboxMap.getProjection();

        // getRight and getBottom are in the parent's coordinates, so the sampled latitude is at
        // this view's lower-right corner as placed in its parent.
        point.set(getRight(), getBottom());

        // Meters per pixel at that latitude times the reference width gives the raw meters the
        // reference covers.
        double distance = projection.getMetersPerPixelAtLatitude(projection.fromScreenLocation(point).getLatitude()) * scaleWidth;

        this.distance = adjustRulerViewDistance(distance);

        // Scales the bar to the rounded distance: raw 370m rounds to 200m, so with scaleWidth
        // 240px the bar is 200 / 370 × 240 ≈ 129px.
        rulerLength = (int) ((this.distance / distance) * scaleWidth);

        // Re-measuring refreshes textBounds and the view size for the new label and bar length.
        requestLayout();
    }

    private void init() {
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setColor(Color.BLACK);

        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Centers the label over the bar using integer halving of the width difference; textY puts
        // the baseline one text height below the top padding.
        float textX = Math.abs(rulerLength - textBounds.width()) / 2 + getPaddingLeft();
        float textY = textBounds.height() + getPaddingTop();

        canvas.drawText(formatRulerText((int) distance), textX, textY, textPaint);

        int left = getPaddingLeft();

        // When the label is wider than the bar, the bar shifts right by half the excess so the two
        // stay centered on each other.
        if (textBounds.width() - rulerLength > 0) {
            left += (textBounds.width() - rulerLength) / 2;
        }
        // After translating, the three lines form a bracket open at the top: a left tick, the base
        // at tickHeight, and a right tick.
        canvas.translate(left, textY);
        canvas.drawLine(0, 0, 0, tickHeight, linePaint);
        canvas.drawLine(0, tickHeight, rulerLength, tickHeight, linePaint);
        canvas.drawLine(rulerLength, tickHeight, rulerLength, 0, linePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        String rangeText = formatRulerText((int) distance);
        // textBounds is filled here and reused by onDraw.
        textPaint.getTextBounds(rangeText, 0, rangeText.length(), textBounds);

        // Outside EXACTLY, width is the wider of bar and label plus padding, capped by the spec
        // under AT_MOST; height stacks text, tick and line width plus padding.
        if (widthMode != MeasureSpec.EXACTLY) {
            int desiredWidth = Math.max(Math.max(rulerLength, textBounds.right - textBounds.left) + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, desiredWidth);
            } else {
                width = desiredWidth;
            }
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            int desiredHeight = textBounds.height() + tickHeight + lineWidth + getPaddingTop() + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(desiredHeight, height);
            } else {
                height = desiredHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    private String formatRulerText(int placeDistance) {
        String result;
        // Whole kilometres at 1000m and above with integer division, e.g. 2000 gives "2km"; below
        // that meters, e.g. 500 gives "500m".
        if (placeDistance >= 1000) {
            result = (placeDistance / 1000) + "km";
        } else {
            result = placeDistance + "m";
        }
        return result;
    }

    /**
     * Rounds down to 1, 2 or 5 times a power of ten: 370 becomes 3.7 with exponent 2, then 2 × 100
     * = 200; 0.37 becomes 3.7 with exponent -1, giving 0.2.
     */
    private double adjustRulerViewDistance(double distance) {
        if (distance <= 0) {
            return 0;
        }
        long exponent = 0;
        double decimalValue = distance;
        while (decimalValue >= 10) {
            exponent++;
            decimalValue /= 10;
        }
        while (decimalValue < 1 && decimalValue > 0) {
            exponent--;
            decimalValue *= 10;
        }
        double adjustDistance = 0;
        if (decimalValue < 2) {
            adjustDistance = 1;
        } else if (decimalValue < 5) {
            adjustDistance = 2;
        } else {
            adjustDistance = 5;
        }
        return adjustDistance * Math.pow(10, exponent);
    }
}
