/*
 * Shows the empty-result state of a keyword search, switching between a tips block and a search
 * row depending on the search mode. The constructor inflates the layout and caches the child
 * views, after which refreshView can be called any number of times to reconfigure what is visible
 * and what each text says. setEventListener only forwards the listener to the inner
 * InputKeySearchResultEmptyView, which owns the search row's clicks. In name mode the search row
 * appears only when the query looks like an address, as judged by canSearchAsAddress.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.BasePoiSearchActivity;

public class KeySearchResultEmptyView extends FrameLayout {

    /**
     * Trimmed query length at or above which a name query counts as an address candidate even
     * without any separator.
     */
    private static final int ADDRESS_MIN_LENGTH = 30;

    private InputKeySearchResultEmptyView inputView;
    private View emptyTipsContainer;
    private TextView tipsTitle;
    private TextView tipsText;

    public KeySearchResultEmptyView(Context context) {
        this(context, null);
    }

    public KeySearchResultEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeySearchResultEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout must be inflated before init runs, otherwise the findViewById lookups there
        // would return null.
        inflate(context, R.layout.view_key_search_result_empty_layout, this);
        init();
    }

    private void init() {
        inputView = findViewById(R.id.inputKeySearchResultEmptyView);
        emptyTipsContainer = findViewById(R.id.emptyTipsContainer);
        tipsTitle = findViewById(R.id.tvTipsTitle);
        tipsText = findViewById(R.id.tvTipsText);
    }

    public void setEventListener(InputKeySearchResultEmptyView.OnSearchBtnClickListener eventListener) {
        inputView.setEventListener(eventListener);
    }

    /**
     * Every branch sets the visibility of both emptyTipsContainer and inputView explicitly, so
     * modes can follow each other in any order without stale visibility; the search row's text is
     * refreshed in every branch, even when the row ends up hidden.
     */
    public void refreshView(BasePoiSearchActivity.KeySearchMode mode, String text) {
        if (mode == BasePoiSearchActivity.KeySearchMode.NAME) {
            emptyTipsContainer.setVisibility(View.VISIBLE);
            tipsText.setVisibility(View.VISIBLE);
            if (canSearchAsAddress(text)) {
                inputView.setVisibility(View.VISIBLE);
            } else {
                inputView.setVisibility(View.GONE);
            }

            inputView.setText(getResources().getString(R.string.fa_search_custom) + "尝试按地址搜索", text);
            tipsTitle.setText("关键词搜索无结果");
            tipsText.setText("可以用英文名、当地名搜索试试");
        } else if (mode == BasePoiSearchActivity.KeySearchMode.ADDRESS) {
            emptyTipsContainer.setVisibility(View.VISIBLE);
            inputView.setVisibility(View.GONE);
            tipsText.setVisibility(View.GONE);
            inputView.setText(getResources().getString(R.string.fa_search_custom) + "点击搜索", text);
            tipsTitle.setText("按地址搜索无结果");
        } else if (mode == BasePoiSearchActivity.KeySearchMode.LATLNG) {
            emptyTipsContainer.setVisibility(View.GONE);
            inputView.setVisibility(View.VISIBLE);
            inputView.setText("定位到", text);
        } else {
            emptyTipsContainer.setVisibility(View.GONE);
            inputView.setVisibility(View.VISIBLE);
            inputView.setText(getResources().getString(R.string.fa_search_custom) + "点击搜索", text);
        }
    }

    /**
     * Example: "abc def" has an inner space and returns true, "abc" returns false, and any query
     * of 30 or more characters after trimming returns true; leading or trailing spaces alone never
     * count because trim removes them first.
     */
    private boolean canSearchAsAddress(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        String noSpaceStr = text.trim();
        if (noSpaceStr.length() >= ADDRESS_MIN_LENGTH) {
            return true;
        }
        // Accepts an ASCII space, a full-width comma or an ASCII comma as the separator.
        boolean isContainCommaOrSpace = noSpaceStr.contains(" ")
                || noSpaceStr.contains("，")
                || noSpaceStr.contains(",");
        return isContainCommaOrSpace;
    }

}
