/*
 * Draws its own elapsed/total label in minutes and seconds, centred on the thumb, on top of the
 * normal seek bar drawing. The constructor sets padding and thumb offset to zero, and the position
 * formula in onDraw relies on this.
 */
package com.garmetro.map.view.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import androidx.appcompat.widget.AppCompatSeekBar;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.garmetro.map.R;

import java.util.Locale;

public class AudioSeekBar extends AppCompatSeekBar {

    private static final String EMPTY_TIME = "--";

    private static final String TAG = "AudioSeekBar";
    private Rect textBounds = new Rect();

    private int thumbWidth ;
    private     TextPaint textPaint ;
    public AudioSeekBar(Context context) {
        this(context, null);
    }

    public AudioSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thumbWidth = getResources().getDimensionPixelSize(R.dimen.audio_seek_bar_thumb_width);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_10));
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // With zero padding and offset, leftToThumb and rightToThumb in onDraw are both 0 and the
        // track spans the full width.
        setPadding(0, 0, 0, 0);
        setThumbOffset(0);
    }

    @Override
    ///  文字进度条我们需要进行重新绘制
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        String text = formatTime(getProgress()) + "/" + formatTime(getMax()) ;
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        int leftToThumb = getPaddingLeft() - getThumbOffset();
        int rightToThumb = getPaddingRight() - getThumbOffset();
        int drawWidth = getWidth() - leftToThumb - rightToThumb;
        float patchWidthRatio = (getMax() == 0) ? 0 : (float) getProgress() / getMax();
        // Keeps the text on the thumb's centre. Example: width 300 and thumbWidth 40 give x 20 at
        // progress 0 of 200, 150 at 100 of 200, and 280 at 200 of 200.
        float textX = leftToThumb + patchWidthRatio * drawWidth + (0.5F - patchWidthRatio) * thumbWidth ;

        // Adding half the text height to the vertical centre lowers the baseline so the glyphs sit
        // roughly centred.
        float textY = getHeight() / 2F + textBounds.height() / 2F;

        canvas.drawText(text, textX, textY, textPaint);
    }

    private String formatTime(int time) {
        // Treats the value as whole seconds, so 125 gives 2:05 and any negative value shows the
        // placeholder.
        return (time < 0) ? EMPTY_TIME : String.format(Locale.US, "%d:%02d", time / 60, time % 60);
    }
}
