/*
 * Draws a vertical index column in which fixed labels take the top rows and selectable letters
 * follow. Each entry is centred horizontally, and each row is one text height plus the line
 * spacing. A touch maps to a letter row, which is highlighted, drawn again at a larger size to the
 * left of the view, and reported to an OnTouchingLetterListener when it changes; lifting or
 * cancelling clears the highlight. setLetterList and setOtherLabels replace the content and
 * trigger a new measure, whose size follows the entry count and the longest entry.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.garmetro.map.R;

import java.util.ArrayList;
import java.util.List;

public class IndexView extends View {
    /**
     * Index into letters, or -1 when no letter is touched.
     */
    private int selectedIndex = -1;
    private final TextPaint textPaint = new TextPaint();

    private int textColor;
    private int selectedColor;
    private float lineSpacing;
    private float bubbleOffset;
    private float bubbleTextSize;
    private float textSize;
    private List<String> letters;
    private List<String> otherLabels;

    private OnTouchingLetterListener touchingLetterListener;

    public IndexView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Colour, selected colour and line spacing are read at positions 0, 1 and 2 of the
        // IndexView attribute array, with defaults of black, blue and zero.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IndexView);
        textColor = a.getColor(0, Color.BLACK);
        selectedColor = a.getColor(1, Color.BLUE);
        lineSpacing = a.getDimension(2, 0.0f);
        a.recycle();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Bubble offset, bubble text size and normal text size are fixed dp values converted to
        // pixels for this display.
        bubbleOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, dm);
        bubbleTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, dm);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, dm);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        letters = new ArrayList<>();
        otherLabels = new ArrayList<>();
    }

    public IndexView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexView(Context context) {
        this(context, null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int resultWidth, resultHeight;
        if (widthMode == MeasureSpec.EXACTLY) {
            resultWidth = widthSize;
        } else {
            int contentWidth;
            if (letters.isEmpty()) {
                contentWidth = 0;
            } else {
                // width is taken from the longest label
                String letter = letters.get(0);
                for (int i = 1; i < letters.size(); i++) {
                    String current = letters.get(i);
                    if (current.length() > letter.length()) {
                        letter = current;
                    }
                }
                for (String otherLabel : otherLabels) {
                    if (otherLabel.length() > letter.length()) {
                        letter = otherLabel;
                    }
                }
                // Longest means most characters, not widest when drawn; only that one string is
                // measured, at the normal text size.
                contentWidth = (int) Math.ceil(textPaint.measureText(letter));
            }
            int desiredWidth = contentWidth + getPaddingLeft() + getPaddingRight();
            if (widthMode == MeasureSpec.AT_MOST) {
                resultWidth = Math.min(desiredWidth, widthSize);
            } else if (widthMode == MeasureSpec.UNSPECIFIED) {
                resultWidth = desiredWidth;
            } else {
                resultWidth = 0;
            }
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            resultHeight = heightSize;
        } else {
            // Every row, label or letter, is one text height high, with spacing only between rows;
            // for example, three rows of height 12 with spacing 4 give 36 + 8 = 44 pixels.
            int contentHeight = (int) (getTextHeight() * (letters.size() + otherLabels.size()) + lineSpacing * Math.max(letters.size() + otherLabels.size() - 1, 0));
            int desiredHeight = contentHeight + getPaddingTop() + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                resultHeight = Math.min(desiredHeight, heightSize);
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                resultHeight = desiredHeight;
            } else {
                resultHeight = 0;
            }
        }
        setMeasuredDimension(resultWidth, resultHeight);
    }

    private int getTextHeight() {
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Full line height from font top to bottom, rounded up to whole pixels.
        return (int) Math.ceil(fontMetrics.bottom - fontMetrics.top);
    }

    private float getLeadingHeight() {
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Distance from the top of a row to its baseline, needed because drawText positions text
        // by its baseline.
        return -fontMetrics.top;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (letters.isEmpty() && otherLabels.isEmpty()) return;

        int height = getHeight();
        int width = getWidth();
        for (int i = 0; i < otherLabels.size(); i++) {
            textPaint.setColor(textColor);
            String label = otherLabels.get(i);
            float labelWidth = textPaint.measureText(label);
            float x = width / 2 - labelWidth / 2.0f;
            // Baseline of row i is the top padding, plus the ascent to the baseline, plus i rows
            // of text height and spacing.
            float y = getLeadingHeight() + i * getTextHeight() + i * lineSpacing + getPaddingTop();
            canvas.drawText(label, x, y, textPaint);
        }
        for (int i = 0; i < letters.size(); i++) {
            textPaint.setColor(textColor);
            // Colour is reset for every letter so that a previous selection's colour does not
            // carry over.
            if (i == selectedIndex) {
                textPaint.setColor(selectedColor);
                textPaint.setFakeBoldText(true);
            }
            String letter = letters.get(i);
            float letterWidth = textPaint.measureText(letter);
            float x = width / 2 - letterWidth / 2.0f;
            // Letters are shifted down by the number of labels so they start below the last label.
            float y = getLeadingHeight() + (i + otherLabels.size()) * getTextHeight() + (i + otherLabels.size()) * lineSpacing + getPaddingTop();
            canvas.drawText(letter, x, y, textPaint);

            if (i == selectedIndex) {
                // enlarged copy of the selected letter to the left of the view
                textPaint.setTextSize(bubbleTextSize);
                canvas.drawText(letter, -(bubbleOffset + textPaint.measureText(letter)), y, textPaint);
                // Size and bold are restored right after the bubble so the following letters draw
                // normally.
                textPaint.setTextSize(textSize);
                textPaint.setFakeBoldText(false);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no letters the event is still consumed, but nothing is selected.
        if (letters.isEmpty()) return true;

        final int action = event.getAction();
        final float y = event.getY();
        final int oldSelected = selectedIndex;
        final OnTouchingLetterListener listener = touchingLetterListener;

        // Row under the finger, minus the label rows, truncated and clamped at 0; e.g. with no
        // padding, row height 12, spacing 4 and two labels, y = 70 gives 70 / 16 - 2 = 2.375, so
        // letter 2, while y = 10 gives -1.375, clamped to 0.
        final int touchedIndex = Math.max(0,
                (int) ((y - getPaddingTop()) / (getTextHeight() + lineSpacing) - otherLabels.size()));
        // Touches below the last letter select the last letter.
        final int second = Math.min(letters.size() - 1, touchedIndex);

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling clears the highlight without notifying the listener.
                selectedIndex = -1;
                invalidate();
                break;

            default:
                // Down, move and every other action select the letter under the finger; the
                // listener is called only when that letter differs from the current selection.
                if (oldSelected != second) {
                    if (second >= 0 && second < letters.size()) {
                        String first = letters.get(second);
                        if (listener != null) {
                            listener.onTouchingLetterChanged(first);
                        }

                        selectedIndex = second;
                        invalidate();
                    }
                }
                break;
        }
        return true;
    }

    public void setLetterList(List<String> lst) {
        letters.clear();
        // Elements are copied into the view's own list, so later changes to the caller's list are
        // not seen.
        letters.addAll(lst);
        // requestLayout re-runs measurement, since the size depends on the number and length of
        // the entries.
        requestLayout();
    }

    public void setOtherLabels(List<String> lst) {
        otherLabels.clear();
        otherLabels.addAll(lst);
        requestLayout();
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterListener touchingLetterListener) {
        this.touchingLetterListener = touchingLetterListener;
    }

    public interface OnTouchingLetterListener {
        void onTouchingLetterChanged(String s);
    }
}
