/*
 * A replacement span that measures and draws the text it covers with its own paint: a text size
 * given in dip, an optional fixed colour and optional fake bold. getSize and draw both get their
 * paint from getTextPaint. That method copies the layout's paint once, then reapplies the size,
 * bold flag and colour on every call, so measuring and drawing use the same settings.
 */
package com.garmetro.map.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

import com.garmetro.map.utils.CKUtil;

public final class StyledTextSpan extends ReplacementSpan {
    private TextPaint textPaint;
    private int textSize;
    private int textColor;
    private boolean useCustomColor;
    private boolean fakeBold;

    public StyledTextSpan(int textSize, int color) {
        super();
        this.textSize = textSize;
        this.textColor = color;
        this.useCustomColor = true;
    }

    /**
     * Without a colour the text keeps the colour of the first paint that was copied.
     */
    public StyledTextSpan(int textSize) {
        super();
        this.textSize = textSize;
        this.useCustomColor = false;
    }

    public StyledTextSpan(int textSize, int color, boolean fakeBold) {
        super();
        this.textColor = color;
        this.textSize = textSize;
        this.fakeBold = fakeBold;
        this.useCustomColor = true;
    }

    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        int width;
        CharSequence sb = text.subSequence(start, end);
        TextPaint tp = getTextPaint(paint);
        // Reporting the styled paint's metrics lets the line grow to fit a larger text size.
        if (fm != null) {
            fm.ascent = tp.getFontMetricsInt().ascent;
            fm.descent = tp.getFontMetricsInt().descent;
            fm.top = tp.getFontMetricsInt().top;
            fm.bottom = tp.getFontMetricsInt().bottom;
        }
        width = (int) tp.measureText(sb.toString());
        return width;
    }

    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        CharSequence sb = text.subSequence(start, end);
        TextPaint tp = getTextPaint(paint);
        Paint.FontMetricsInt fm = tp.getFontMetricsInt();
        // Moves the baseline so the middle of the text's top-to-bottom extent lands on the middle
        // of the line, using integer division. With top 0, bottom 40, y 30, fm.top -20 and
        // fm.bottom 6, the shift is (6+60-20)/2 - 20 = 3, so the baseline is 27 and the text spans
        // 7 to 33 around the centre 20.
        canvas.drawText(sb.toString(), x, y - ((fm.bottom + y + y + fm.top) / 2 - (bottom + top) / 2), tp);

    }

    private TextPaint getTextPaint(Paint paint) {
        if (this.textPaint == null) {
            // The copy is made only once; later calls reuse it even when a different paint is
            // passed in.
            this.textPaint = new TextPaint(paint);
        }
        this.textPaint.setTextSize(CKUtil.dip2px(this.textSize));
        this.textPaint.setFakeBoldText(this.fakeBold);

        if (this.useCustomColor) {
            this.textPaint.setColor(this.textColor);
        }
        return this.textPaint;
    }
}
