package com.garmetro.map.view.poidetailview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;

public class PoiDetailMoreTextView extends FrameLayout implements View.OnClickListener, View.OnLayoutChangeListener {
    private static final String TAG = "PoiDetailMoreTextView";

    /**
     * Three lines is both the collapse threshold and the collapsed height. onClick also uses it to
     * recognise the collapsed state.
     */
    static final int COLLAPSED_MAX_LINES = 3;

    private TextView textView;
    private TextView expandIconView;

    private MoreTextLinesListener eventListener;

    public PoiDetailMoreTextView(Context context) {
        this(context, null);
    }

    public PoiDetailMoreTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PoiDetailMoreTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.view_poi_detail_more_text, this);
        textView = findViewById(R.id.textView);
        expandIconView = findViewById(R.id.textAwesome);
    }

    void setText(CharSequence text) {
        // The cap is lifted first so that getLineCount after the next layout reports the full line
        // count of the new text rather than a capped one.
        textView.setMaxLines(Integer.MAX_VALUE);
        textView.setText(text);
        textView.addOnLayoutChangeListener(this);
    }

    public void setEventListener(MoreTextLinesListener listener) {
        this.eventListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Click listeners are attached only while the view is in a window and are cleared on
        // detach. Both the text and the frame around it respond to taps.
        textView.setOnClickListener(this);
        setOnClickListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        textView.setOnClickListener(null);
        setOnClickListener(null);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The listener removes itself at once, so later layouts do not run this again, including
        // the one the new max-lines value causes.
        textView.removeOnLayoutChangeListener(this);
        final int lineCount = textView.getLineCount();

        // Collapse long text once its line count is known
        textView.post(new Runnable() {
            @Override
            public void run() {
                // For example, text measuring 5 lines is capped at 3 and shows the icon, while
                // text measuring 2 lines hides the icon and stays uncapped.
                if (lineCount > COLLAPSED_MAX_LINES) {
                    textView.setMaxLines(COLLAPSED_MAX_LINES);
                    expandIconView.setVisibility(VISIBLE);
                } else {
                    expandIconView.setVisibility(GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        int maxLines = textView.getMaxLines();
        // Only a view capped at three lines reacts. Text that is already expanded or was never
        // capped ignores taps.
        if (maxLines == COLLAPSED_MAX_LINES) {
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // When no listener is set, this returns before removing itself, so the layout
                    // callback stays registered and runs on later layouts.
                    if (eventListener == null)
                        return;

                    eventListener.onMoreTextLinesChanged();

                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            // Lifting the cap triggers the layout that the global layout listener above waits for.
            textView.setMaxLines(Integer.MAX_VALUE);
            expandIconView.setVisibility(GONE);
        }
    }

    public interface MoreTextLinesListener {
        void onMoreTextLinesChanged();
    }
}
