/*
 * A text block that collapses to three lines behind a shade and an arrow icon when its content is
 * longer, and toggles between collapsed and expanded on click. setText first shows all lines and
 * registers a one-shot layout listener. After layout, that listener reads the real line count and,
 * on a later message, either collapses the text and enables clicks or hides the arrow and shade.
 */
package com.garmetro.map.view.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.view.TextAwesome;

public class VideoMoreTextView extends FrameLayout implements View.OnClickListener, View
        .OnLayoutChangeListener {
    /**
     * The collapsed height in lines. onClick compares getMaxLines against this value to tell which
     * state the text is in.
     */
    static final int COLLAPSED_LINES = 3;

    private TextView      textView;
    private TextAwesome   arrowIcon;
    private View shadeBottom;

    public VideoMoreTextView(Context context) {
        this(context, null);
    }

    public VideoMoreTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoMoreTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.view_video_more_text, this);
        textView = findViewById(R.id.textView);
        arrowIcon = findViewById(R.id.textAwesome);
        shadeBottom = findViewById(R.id.shadeBottom);
    }

    /**
     * Max lines are reset to unlimited so that the next layout reports the full line count rather
     * than a value capped by an earlier collapse.
     */
    public void setText(CharSequence text) {
        textView.setMaxLines(Integer.MAX_VALUE);
        textView.setText(text);
        textView.addOnLayoutChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setOnClickListener(null);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The listener is removed at once so that collapsing the text, which causes another
        // layout, does not run this check again.
        textView.removeOnLayoutChangeListener(this);
        final int lineCount = textView.getLineCount();
        // The line count is read now, but the change is posted because setMaxLines asks for a new
        // layout, and that is deferred until the current layout pass ends.
        textView.post(new Runnable() {
            @Override
            public void run() {
                if (lineCount > COLLAPSED_LINES) {
                    textView.setMaxLines(COLLAPSED_LINES);
                    arrowIcon.setText(R.string.fa_angle_down);
                    shadeBottom.setVisibility(VISIBLE);
                    arrowIcon.setVisibility(VISIBLE);
                    setOnClickListener(VideoMoreTextView.this);
                } else {
                    arrowIcon.setVisibility(GONE);
                    shadeBottom.setVisibility(GONE);
                    setOnClickListener(null);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        // A max-lines value equal to COLLAPSED_LINES means the text is collapsed, so a click
        // expands it, and any other value collapses it.
        if (textView.getMaxLines() == COLLAPSED_LINES) {
            textView.setMaxLines(Integer.MAX_VALUE);
            arrowIcon.setText(R.string.fa_angle_up);
            shadeBottom.setVisibility(GONE);
        } else {
            textView.setMaxLines(COLLAPSED_LINES);
            arrowIcon.setText(R.string.fa_angle_down);
            shadeBottom.setVisibility(VISIBLE);
        }
    }
}
