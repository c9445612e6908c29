/*
 * Shows a verification info line. setVInfoText shows the text across multiple lines, then after
 * the next layout pass checks the line count. If the text wraps to more than one line, it shrinks
 * to 9dp and switches to a single line ending in an ellipsis.
 */
package com.garmetro.map.view.post;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;

public class UserVInfoView extends LinearLayout {

    private final TextView vInfoText;

    public UserVInfoView(Context context) {
        this(context, null);
    }

    public UserVInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserVInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.user_v_info_layout, this);

        vInfoText = findViewById(R.id.tvVInfoText);
    }

    public void setVInfoText(final String text) {
        // Multi-line mode is restored first so the line count reflects real wrapping. A view left
        // in single-line mode by an earlier call would otherwise always report one line.
        vInfoText.setSingleLine(false);

        final String fullText = text == null ? "" : text;

        // 超过一行时缩小字号并单行省略显示
        ViewTreeObserver observer = vInfoText.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the changes below, which trigger another
                // layout, do not run it again.
                vInfoText.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (vInfoText.getLineCount() > 1) {
                    vInfoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9f);
                    // The text is set again together with the new size before the ellipsis and
                    // single-line mode are applied.
                    vInfoText.setText(fullText);
                    vInfoText.setEllipsize(TextUtils.TruncateAt.END);
                    vInfoText.setSingleLine(true);
                }
            }
        });
        // The text is set after the listener is registered so the layout it causes is observed;
        // requestLayout forces a pass even if the text is unchanged.
        vInfoText.setText(fullText);
        vInfoText.requestLayout();
    }
}
