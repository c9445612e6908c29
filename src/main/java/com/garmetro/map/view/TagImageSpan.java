/*
 * Draws text on top of a drawable used as a tag background, with the drawable sized to the text
 * plus padding. getSize measures the text at the span's size and sets the drawable's bounds to
 * that text box grown by the padding on each side. It reports the whole height as lying above the
 * baseline. draw then lets ImageSpan paint the drawable and writes the text over it. The text size
 * and paddings are converted from dip once, in the constructor.
 */
package com.garmetro.map.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.style.ImageSpan;

import com.garmetro.map.utils.CKUtil;

public final class TagImageSpan extends ImageSpan {

    private int horizontalPadding;
    private int verticalPadding;
    private int textColor;
    private int textSize;

    public TagImageSpan(Drawable drawable, float textSize, float horizontalPadding, float verticalPadding, int textColor) {
        super(drawable);
        this.textSize = CKUtil.dip2px(textSize);
        this.horizontalPadding = CKUtil.dip2px(horizontalPadding);
        this.verticalPadding = CKUtil.dip2px(verticalPadding);
        this.textColor = textColor;
    }

    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        super.draw(canvas, text, start, end, x, top, y, bottom, paint);
        // These settings are made on the paint passed in and remain on it after the call.
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        // The text starts one horizontal padding in. The drawable sits on the line's bottom, so the
        // baseline is raised from there by the vertical padding plus the font's bottom extent.
        canvas.drawText(text.subSequence(start, end).toString(), x + horizontalPadding, bottom - verticalPadding - paint.getFontMetrics().bottom, paint);
    }

    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable drawable = this.getDrawable();
        paint.setTextSize(textSize);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = Math.round(paint.measureText(text, start, end));
        int height = (int) (metrics.bottom - metrics.top);
        // A text 60 wide and 20 high, with horizontal padding 8 and vertical padding 4, gives
        // bounds 0,0 to 76,28.
        drawable.setBounds(0, 0, width + horizontalPadding * 2, height + verticalPadding * 2);
        Rect rect = drawable.getBounds();
        if (fm != null) {
            // Putting all of the tag's height above the baseline and none below makes the line at
            // least as tall as the tag.
            fm.ascent = -rect.bottom;
            fm.descent = 0;
            fm.top = fm.ascent;
            fm.bottom = 0;
        }
        // The span's width is the padded width of the drawable.
        return rect.right;
    }

    public final int getVerticalAlignment() {
        return super.getVerticalAlignment();
    }

    /**
     * Applying the span's size while the layout measures keeps that measurement consistent with
     * the size used in getSize.
     */
    public final void updateMeasureState(TextPaint paint) {
        paint.setTextSize(textSize);
    }

    public final void updateDrawState(TextPaint paint) {
        paint.setTextSize(textSize);
    }
}
