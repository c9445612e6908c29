/*
 * Keeps its own record of whether the text is single-line, synced through setSingleLine, setLines
 * and setMaxLines, and makes setTextSize(float) use dip units. A lines or max-lines value of 1
 * turns single-line mode on, and any other value turns it off. Three of the constructors apply
 * this rule to the max lines read from XML.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FixTextView extends TextView {

    private boolean singleLine;

    public FixTextView(Context context) {
        super(context);

        this.updateSingleLine(this.getMaxLines());
    }

    public FixTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.updateSingleLine(this.getMaxLines());
    }

    public FixTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.updateSingleLine(this.getMaxLines());
    }

    public FixTextView(Context context, AttributeSet attrs,
                       int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setMaxLines(int maxLines) {
        this.updateSingleLine(maxLines);

        super.setMaxLines(maxLines);
    }

    @Override
    public void setLines(int lines) {
        this.updateSingleLine(lines);

        super.setLines(lines);
    }

    @Override
    public void setTextSize(float size) {
        // TextView's one-argument setTextSize uses sp, so switching to dip means the size ignores
        // the user's font-scale setting.
        this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    @Override
    public void setSingleLine() {
        // The flag is set before super, so if TextView's single-line handling calls back into
        // setLines or setMaxLines, updateSingleLine finds the flag already matching and does
        // nothing.
        this.singleLine = true;

        super.setSingleLine();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;

        super.setSingleLine(singleLine);
    }

    private void updateSingleLine(int maxLines) {
        // Calls setSingleLine only when the flag disagrees with whether the given max lines is 1,
        // so a repeat call with no change does nothing.
        boolean isOneLine = maxLines == 1;

        if (isOneLine != this.singleLine) {
            this.singleLine = isOneLine;

            // This goes through the overridden setSingleLine(boolean), which stores the same value
            // again and then applies it in TextView.
            this.setSingleLine(this.singleLine);
        }
    }
}
