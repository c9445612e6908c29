/*
 * Draws its text both filled and outlined with a stroke width taken from XML, and shrinks the text
 * size until the text fits the view's width. The constructor reads the stroke width and an
 * optional minimum size, and the size in effect at construction becomes the maximum. Each text
 * change or size change runs refitText, which starts again from the maximum and steps down one
 * unit at a time, stopping at the minimum.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;

public class CustomFontTextView extends AppCompatTextView {

    private int minTextSize;
    private float strokeWidth;
    /**
     * Field initializers run after the super constructor has applied the layout's textSize, so
     * this captures that size, passed through CKUtil.px2dip, as the upper bound for refitting.
     */
    private int maxTextSize = CKUtil.px2dip(getTextSize());

    public CustomFontTextView(Context context) {
        this(context, null);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);

        if (a.hasValue(R.styleable.CustomFontTextView_strokeWidth)) {
            this.strokeWidth = a.getFloat(R.styleable.CustomFontTextView_strokeWidth, 0);
        }

        if (a.hasValue(R.styleable.CustomFontTextView_min_text_size)) {
            // getDimension returns pixels, which are then converted with CKUtil.px2dip; the
            // default of 8 never applies because hasValue was checked first.
            this.minTextSize = (int) a.getDimension(R.styleable.CustomFontTextView_min_text_size, 8);
            this.minTextSize = CKUtil.px2dip(this.minTextSize);
        } else {
            // With no min_text_size attribute the minimum equals the maximum, so refitText never
            // shrinks the text.
            this.minTextSize = CKUtil.px2dip(getTextSize());
        }

        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = this.getPaint();
        // FILL_AND_STROKE thickens each glyph by its outline, so a larger stroke width makes the
        // text look bolder and also wider.
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        super.onDraw(canvas);
    }

    @Override
    public void onTextChanged(final CharSequence text, final int start,
                              final int before, final int after) {
        super.onTextChanged(text, start, before, after);

        refitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        refitText();
    }

    // Shrinks the text size step by step from the maximum until the text fits the view width
    private void refitText() {
        int width = getWidth();
        // Before the first layout the width is 0, so nothing is done; onSizeChanged calls this
        // again once the view is measured.
        if (width <= 0) {
            return;
        }

        // Starting from the maximum each time lets the text grow back when shorter text replaces
        // longer text.
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, maxTextSize);

        int textSize = CKUtil.px2dip(getTextSize());
        // Six is added to the width from CKUtil.getTextWidth as a margin before comparing it with
        // the view width.
        int textWidth = CKUtil.getTextWidth(this) + 6;

        // Example: with a maximum of 20 and a minimum of 14, each pass lowers the size by 1 and
        // measures again; if the text is still too wide at 14, it stays at 14 and may overflow.
        while (textWidth > width) {
            if (textSize <= minTextSize) {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, minTextSize);
                return;
            }

            --textSize;
            textSize = Math.max(textSize, minTextSize);
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            textWidth = CKUtil.getTextWidth(this) + 6;
        }
    }
}
