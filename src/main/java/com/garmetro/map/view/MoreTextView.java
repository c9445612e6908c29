/*
 * Shows text folded to a line limit with a retractable view below or over it, and toggles between
 * folded and full on click. Each fold change is reported to a StatusListener as a Status. setText
 * only stores the text until the inner TextView has a width, since line counts need a layout; a
 * one-shot global layout listener then replays it. URL spans are rebuilt as UrlClickableSpan,
 * routed through SpanClickMovementMethod, when a URL listener is given.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.garmetro.map.R;
import com.garmetro.map.view.webkit.NoScrollTextView;

public class MoreTextView extends RelativeLayout implements View.OnClickListener, View.OnLayoutChangeListener {

    /**
     * text max line number above which text will be folded
     */
    static int collapsedLineCount = 3;

    /**
     * fold limit of this view, starting from collapsedLineCount
     */
    private int collapsedLines = collapsedLineCount;

    /**
     * link span 可以点击的textview
     */
    private TextView textView;
    /**
     * Holds the view set by setRetractableView; it is shown only when the text exceeds the line
     * limit, and clicking it toggles the fold.
     */
    private FrameLayout retractableContainer;

    /**
     * Starts as NORMAL and changes only through setStatus, which also notifies the listener.
     */
    private Status status = Status.NORMAL;
    private StatusListener statusListener;

    /**
     * Kept so setText can be replayed after layout or after setMaxLines.
     */
    private CharSequence text;
    @Nullable
    private UrlClickableSpan.UrlClickListener urlClickListener;

    public MoreTextView(Context context) {
        this(context, null);
    }

    public MoreTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoreTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(getContext(), R.layout.view_more_text, this);
        textView = this.findViewById(R.id.textView);
        retractableContainer = this.findViewById(R.id.retractableContainer);
        ViewTreeObserver observer = textView.getViewTreeObserver();
        // Line counts are only valid once the text view has a width, so this listener waits for a
        // non-zero width. It then removes itself and replays the stored text once.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (textView.getWidth() == 0) {
                    return;
                }
                // run only once, as soon as the text view has been laid out
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setText(text, urlClickListener);
            }
        });
    }

    public void setEventListener(StatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * Replaces the container's content with one view, centred horizontally at wrap-content size.
     * The cast relies on the view receiving FrameLayout parameters when it is added to the
     * FrameLayout.
     */
    public void setRetractableView(View retractableView) {
        retractableContainer.removeAllViews();
        retractableContainer.addView(retractableView);

        FrameLayout.LayoutParams retractableParams = (FrameLayout.LayoutParams) retractableView.getLayoutParams();
        retractableParams.gravity = Gravity.CENTER_HORIZONTAL;
        retractableParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        retractableParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        retractableView.setLayoutParams(retractableParams);
    }

    public void setRetractableGravity(RetractableGravity gravity) {
        RelativeLayout.LayoutParams params = (LayoutParams) retractableContainer.getLayoutParams();
        // COVER drops the BELOW rule so the container overlaps the text; any other value places it
        // below the text view.
        if (gravity == RetractableGravity.COVER) {
            params.removeRule(RelativeLayout.BELOW);
        } else {
            params.addRule(RelativeLayout.BELOW, textView.getId());
        }
    }

    public void setTextGravity(int gravity) {
        textView.setGravity(gravity);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setTextSize(int sp) {
        // The value is applied in dip units.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp);
    }

    /**
     * Re-runs setText so the new limit folds the current text at once.
     */
    public void setMaxLines(int maxLines) {
        collapsedLines = maxLines;
        setText(text, urlClickListener);
    }

    public void setText(CharSequence text) {
        setText(text, null);
    }

    public void setText(CharSequence text, @Nullable UrlClickableSpan.UrlClickListener listener) {
        this.text = text;
        this.urlClickListener = listener;

        // Before the first layout the text is only stored; the global layout listener applies it
        // later.
        if (textView.getWidth() == 0) {
            return;
        }
        // The limit is lifted first so getLineCount reports every line. Example: with a limit of
        // 3, a text wrapping to 5 lines is clamped to 3, shows the container and becomes CLOSED;
        // one wrapping to 3 lines hides the container and becomes NORMAL.
        textView.setMaxLines(Integer.MAX_VALUE);
        textView.setText(text);
        if (textView.getLineCount() > collapsedLines) {
            textView.setMaxLines(collapsedLines);
            retractableContainer.setVisibility(View.VISIBLE);
            setStatus(Status.CLOSED);
        } else {
            retractableContainer.setVisibility(View.GONE);
            setStatus(Status.NORMAL);
        }
        retractableContainer.setOnClickListener(this);
        textView.setOnClickListener(this);

        // make url spanned to be clickable
        CharSequence cts = textView.getText();
        // The displayed text is replaced by a copy with every span cleared. Only when a URL
        // listener is set is each URLSpan re-added over its old range as a UrlClickableSpan and
        // the movement method installed. Without a listener, the links are dropped.
        if (cts instanceof Spannable) {
            int e = cts.length();
            Spannable spannable = (Spannable) cts;
            URLSpan[] urlSpans = spannable.getSpans(0, e, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(cts);
            style.clearSpans();
            if (this.urlClickListener != null) {
                for (URLSpan span : urlSpans) {
                    UrlClickableSpan clickableSpan = new UrlClickableSpan(span.getURL());
                    clickableSpan.setEventListener(listener);
                    style.setSpan(clickableSpan, spannable.getSpanStart(span), spannable.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                this.textView.setMovementMethod(SpanClickMovementMethod.getInstance());
            }
            this.textView.setText(style);
        }
    }

    private void setStatus(Status status) {
        this.status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(this.status);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Removes itself so it runs once per registration, then schedules one replay of the stored
        // text after the next layout that gives a width.
        textView.removeOnLayoutChangeListener(this);

        ViewTreeObserver observer = textView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (textView.getWidth() == 0) {
                    return;
                }
                // run only once, as soon as the text view has been laid out
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setText(text, urlClickListener);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The current max lines decides the toggle. If it equals the limit, the text expands to
        // unlimited lines and becomes OPENED; otherwise it is folded back to the limit and becomes
        // CLOSED.
        if (textView.getMaxLines() == collapsedLines) {
            textView.setMaxLines(Integer.MAX_VALUE);
            setStatus(Status.OPENED);
        } else {
            textView.setMaxLines(collapsedLines);
            setStatus(Status.CLOSED);
        }
    }

    /**
     * Carries its URL and hands it to the listener on click; with no listener a click does
     * nothing.
     */
    public static final class UrlClickableSpan extends ClickableSpan {
        @Nullable
        private UrlClickListener listener;

        public final void setEventListener(@Nullable UrlClickListener listener) {
            this.listener = listener;
        }

        private String url;

        UrlClickableSpan(String url) {
            this.url = url;
        }

        @Override
        public final void onClick(View widget) {
            if (listener != null) {
                listener.onUrlClicked(url);
            }
        }

        public interface UrlClickListener {

            void onUrlClicked(String url);
        }
    }

    public static final class SpanClickMovementMethod extends LinkMovementMethod {
        private static SpanClickMovementMethod instance;

        /**
         * Created lazily and shared by every MoreTextView.
         */
        public static SpanClickMovementMethod getInstance() {
            if (instance == null) {
                instance = new SpanClickMovementMethod();
            }

            return instance;
        }

        @Override
        public final boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            // Action 1 is ACTION_UP. The touch point is shifted by padding and scroll into layout
            // coordinates, then turned into a line and a character offset. Example: x 50 with
            // total left padding 10 and scrollX 0 gives layout x 40.
            if (action == 1) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
                if (links.length == 0) {
                    return super.onTouchEvent(widget, buffer, event);
                } else {
                    // When a span is hit, clickSuppressed is set on a NoScrollTextView before only
                    // the first span found is clicked, and the touch is consumed.
                    if (widget instanceof NoScrollTextView) {
                        ((NoScrollTextView) widget).clickSuppressed = true;
                    }
                    links[0].onClick(widget);
                    return true;
                }
            }

            // Every other action goes to LinkMovementMethod unchanged.
            return super.onTouchEvent(widget, buffer, event);
        }
    }

    public interface StatusListener {
        void onStatusChanged(Status status);
    }

    /**
     * NORMAL means the text fits the limit, CLOSED means it is folded, and OPENED means it is
     * fully shown.
     */
    public enum Status {
        NORMAL,
        CLOSED,
        OPENED,
    }

    /**
     * COVER lays the retractable container over the text; VERTICAL places it below.
     */
    public enum RetractableGravity {
        COVER,
        VERTICAL,
    }
}
