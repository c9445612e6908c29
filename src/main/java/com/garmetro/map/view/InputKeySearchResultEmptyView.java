/*
 * Shows a message that names the search key, with the key in a highlight colour. Taps on either of
 * two views go to a single OnSearchBtnClickListener.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.garmetro.map.R;
import com.garmetro.map.utils.SingleClickListener;

public class InputKeySearchResultEmptyView extends FrameLayout {
    private TextAwesome textView;
    private OnSearchBtnClickListener searchListener;

    public InputKeySearchResultEmptyView(Context context) {
        this(context, null);
    }

    public InputKeySearchResultEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InputKeySearchResultEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_input_key_search_result_empty_layout, this);
        init();
    }

    private void init() {
        textView = findViewById(R.id.tvText);
        // This text and the search-by-name view fire the same callback; taps are ignored until a
        // listener is set.
        textView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (searchListener == null) return;
                searchListener.onSearchBtnClicked();
            }
        });

        findViewById(R.id.tvSearchByName).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (searchListener == null) return;
                searchListener.onSearchBtnClicked();
            }
        });
    }

    public void setText(String name, String searchKey) {
        // Null parts are treated as empty, so an empty key yields a zero-length span and only the
        // quotes appear after the name.
        if (name == null) name = "";
        if (searchKey == null) searchKey = "";
        String text = name + " “";
        // Span start is just past the opening quote; e.g. name "No results" and key "cafe" give
        // "No results “cafe”", with a start of 12, and the span covers 12 to 16, leaving the
        // quotes uncoloured.
        int startIndex = text.length();
        text += searchKey + "”";
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bleu_de_france)), startIndex, startIndex + searchKey.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
    }

    public void setEventListener(OnSearchBtnClickListener listener) {
        this.searchListener = listener;
    }

    public interface OnSearchBtnClickListener {
        void onSearchBtnClicked();
    }
}
