/*
 * Shows a tips line with one highlighted keyword, plus a help text and a question button whose
 * clicks go to a single TipsEventListener. The listener field is read at click time, so it can be
 * set or replaced at any point after construction, and clicks are ignored while it is null.
 * setText styles the first match of the keyword, and setCustomMeaningVisible toggles only the
 * question button.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;

public class KeySearchResultTipsView extends LinearLayout {

    private TextView tipsText;
    private View questionButton;
    private TipsEventListener listener;

    public KeySearchResultTipsView(Context context) {
        this(context, null);
    }

    public KeySearchResultTipsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeySearchResultTipsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_key_search_result_tips_layout, this);
        init();
    }

    private void init() {
        tipsText = findViewById(R.id.tvText);
        questionButton = findViewById(R.id.questionBnt);
        TextView helpText = findViewById(R.id.tvHelp);
        // The listener is looked up inside each click rather than captured here, which is why
        // setEventListener can be called after init and still take effect.
        helpText.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onHelpClicked();
            }
        });
        questionButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onQuestionBntClicked();
            }
        });
    }

    /**
     * Only the first occurrence of keyword is styled; when it does not occur, the plain text is
     * shown. Example: keyword "cafe" in "find cafe here" gives start 5 and end 9, so characters 5
     * to 8 become 16dp and bold.
     */
    public void setText(final String keyword, final String text) {
        SpannableString ss = new SpannableString(text);
        int start = text.indexOf(keyword);
        if (start < 0) {
            tipsText.setText(text);
            return;
        }
        int end = start + keyword.length();
        // AbsoluteSizeSpan with a single argument takes pixels, so the 16dp size is converted with
        // dip2px first.
        ss.setSpan(new AbsoluteSizeSpan(CKUtil.dip2px(16.0F)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipsText.setText(ss);
    }

    public void setEventListener(TipsEventListener eventListener) {
        listener = eventListener;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden question button also gives up its space in the row.
     */
    public void setCustomMeaningVisible(boolean visible) {
        questionButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public interface TipsEventListener {
        void onHelpClicked();

        void onQuestionBntClicked();
    }

}
