/*
 * Lets the user search for regions by typing. While the input is blank a RegionsSlideLayout is
 * shown; once it holds non-blank text, a result list replaces it and a search request is sent for
 * that text. Each request's callback is tagged with its pattern, and its result is applied only
 * while that pattern still equals the input, so answers for older text are dropped. An empty or
 * failed result shows a hint, and tapping the hint opens an assistant chat with the trimmed query.
 * Touching the slide layout or scrolling the results drops focus from the input and hides the
 * keyboard.
 */
package com.garmetro.map.activity.post;

import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.adapter.RegionSearchResultAdapter;
import com.garmetro.map.entity.RegionEntity;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.SearchRequest;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.ListViewWithPlaceHolderLayout;
import com.garmetro.map.view.OverScrollListView;
import com.garmetro.map.view.surf.RegionsSlideLayout;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public class AllRegionActivity extends BaseStatelessActivity {

    private View searchTitleContainer;
    /**
     * Package-private so that the anonymous listeners and the search callback can read the current
     * text.
     */
    EditText searchInput;
    private View clearIcon;
    private RegionsSlideLayout regionsSlideLayout;
    ListViewWithPlaceHolderLayout resultListView;
    RegionSearchResultAdapter resultAdapter;
    TextView emptyHintText;

    /**
     * One listener is shared by the hint, the title container, the input, the clear icon and the
     * back button, and it dispatches on view id.
     */
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.taClearIconRight:
                    // Clearing the text fires the TextWatcher, so onInputTextChanged sees a blank
                    // pattern, hides the clear icon and the list, and shows the slide layout
                    // again.
                    searchInput.setText("");
                    break;

                case R.id.awesomeTitleBack:
                    // Focus and keyboard are dropped before leaving; the text reset that follows
                    // also returns the screen to its blank state.
                    setSearchInputEtFocusable(false);
                    searchInput.setText("");
                    onBackPressed();
                    break;
                case R.id.tvSearchCityAreaEmpty:
                    // The query is trimmed here, but the search itself is sent with the untrimmed
                    // text.
                    ChatManager.getInstance().startAssistantChat(
                            AllRegionActivity.this,
                            ChatManager.ChatFrom.WORLD_CONTENT_SEARCH_REGION,
                            searchInput.getText().toString().trim());
                    break;

                case R.id.searchTitleContainer:
                // A tap on the input only reaches this listener while the input is not focusable,
                // and this call makes it editable again.
                case R.id.etSearchInput:
                    setSearchInputEtFocusable(true);
                    break;
            }
        }
    };

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        CKUtil.setStatusBarColor(getWindow(), getBaseContext().getResources().getColor(R.color.white), true);
        setContentView(R.layout.activity_all_region);

        searchTitleContainer = findViewById(R.id.searchTitleContainer);
        searchInput = findViewById(R.id.etSearchInput);
        clearIcon = findViewById(R.id.taClearIconRight);
        regionsSlideLayout = findViewById(R.id.regionsSlideLayout);
        resultListView = findViewById(R.id.cityAreaSearchResultView);

        OverScrollListView overScrollListView = resultListView.getOverScrollListView();
        // The hint view is built in code and handed to the result list as its placeholder for
        // empty or failed searches.
        View emptyView = View.inflate(this, R.layout.view_search_city_area_empty, null);
        emptyHintText = emptyView.findViewById(R.id.tvSearchCityAreaEmpty);
        SpannableString spannableString = new SpannableString("暂未开通该地区，" + "将该地区反馈给小助手");
        // The first clause, with its comma, is 8 characters, so the colour span runs from index 8
        // to the end and covers only the second clause.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bleu_de_france)), 8, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        emptyHintText.setText(spannableString);
        resultListView.setPlaceHolderView(emptyView);
        // The params are read only after setPlaceHolderView, because a view inflated with a null
        // parent has no layout params of its own. The cast expects them to be RelativeLayout
        // params.
        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
        llp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        llp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        emptyView.setLayoutParams(llp);

        resultAdapter = new RegionSearchResultAdapter(this);
        overScrollListView.setAdapter(resultAdapter);

        regionsSlideLayout.setEventListener(new RegionsSlideLayout.ViewTouchListener() {
            @Override
            public void onViewTouched() {
                setSearchInputEtFocusable(false);
            }
        });
        resultListView.setEventListener(new ListViewWithPlaceHolderLayout.ListEventListener() {
            @Override
            public void onListItemClicked(Object extraObject) {
            }

            @Override
            public void onListScrolled() {
                setSearchInputEtFocusable(false);
            }
        });


        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Reads the whole current text rather than the edited range, so every edit,
                // including setText(""), restarts the search logic.
                onInputTextChanged(searchInput.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        emptyHintText.setOnClickListener(clickListener);
        searchTitleContainer.setOnClickListener(clickListener);
        searchInput.setOnClickListener(clickListener);
        clearIcon.setOnClickListener(clickListener);
        findViewById(R.id.awesomeTitleBack).setOnClickListener(clickListener);
    }


    /**
     * Repeats the lookup and placeholder setup done in onInternalCreate; running it again would
     * create a new adapter and a new placeholder view and discard the current results.
     */
    private void initViews() {
        initTitleViews();
        regionsSlideLayout = findViewById(R.id.regionsSlideLayout);
        resultListView = findViewById(R.id.cityAreaSearchResultView);

        OverScrollListView overScrollListView = resultListView.getOverScrollListView();
        View emptyView = View.inflate(this, R.layout.view_search_city_area_empty, null);
        emptyHintText = emptyView.findViewById(R.id.tvSearchCityAreaEmpty);
        SpannableString spannableString = new SpannableString("暂未开通该地区，" + "将该地区反馈给小助手");
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bleu_de_france)), 8, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        emptyHintText.setText(spannableString);
        resultListView.setPlaceHolderView(emptyView);
        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
        llp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        llp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        emptyView.setLayoutParams(llp);

        resultAdapter = new RegionSearchResultAdapter(this);
        overScrollListView.setAdapter(resultAdapter);

    }

    private void initTitleViews() {
        searchTitleContainer = findViewById(R.id.searchTitleContainer);
        searchInput = findViewById(R.id.etSearchInput);
        clearIcon = findViewById(R.id.taClearIconRight);
    }

    /**
     * Never returns null: a null input gives an empty list. Otherwise it keeps, in their original
     * order, the entries whose isValid is true.
     */
    private static List<RegionEntity> filterValidRegions(List<RegionEntity> regionObjs) {
        List<RegionEntity> validRegions = new ArrayList<>();
        if (regionObjs == null) {
            return validRegions;
        }
        for (RegionEntity regionEntity : regionObjs) {
            if (regionEntity.isValid()) {
                validRegions.add(regionEntity);
            }
        }
        return validRegions;
    }

    /**
     * Whitespace-only input counts as empty, so "  " shows the slide layout and sends no request.
     * A non-blank pattern is searched as typed, so " Paris" is sent with its leading space.
     */
    public void onInputTextChanged(String pattern) {
        if (pattern == null || TextUtils.isEmpty(pattern.trim())) {
            clearIcon.setVisibility(View.GONE);
            regionsSlideLayout.setVisibility(View.VISIBLE);
            resultListView.setVisibility(View.GONE);
            return;
        }
        clearIcon.setVisibility(View.VISIBLE);
        regionsSlideLayout.setVisibility(View.GONE);
        resultListView.setVisibility(View.VISIBLE);
        // Old results are cleared before each new request, so the list never shows matches for
        // earlier text while the new answer is pending.
        resultAdapter.clearAllData();
        resultListView.updateView(true);
        searchRegions(pattern);
    }

    private void searchRegions(final String pattern) {
        emptyHintText.setVisibility(View.GONE);
        // The pattern is passed to the callback constructor and is read back as this.tag when the
        // answer arrives.
        SearchRequest.searchAreaAndCity(pattern, "world_content", new ResultCallback<CKHTTPJsonResponse>(pattern) {
            // Only handle the result if it belongs to the current search pattern
            private boolean showNoNetworkToast() {
                // Compares against the full untrimmed input. For example, a response for "Par"
                // that arrives after the user has typed "Pari" is ignored.
                return this.tag != null && this.tag.equals(searchInput.getText().toString());
            }

            @Override
            public void onError(Request request, Exception e) {
                if (showNoNetworkToast()) {
                    CKUtil.logExceptionStacktrace("ResultCallback", e);
                    // A failed request is treated like an empty result: the hint is shown and the
                    // list gets updateView(true).
                    emptyHintText.setVisibility(View.VISIBLE);
                    resultListView.updateView(true);
                }
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                if (showNoNetworkToast()) {
                    // The "result" field of the response data is parsed into RegionEntity objects;
                    // a missing array still becomes an empty list through filterValidRegions.
                    List<RegionEntity> list = filterValidRegions(JSONObject.parseArray(response.data.getString("result"), RegionEntity.class));
                    if (list.isEmpty()) {
                        emptyHintText.setVisibility(View.VISIBLE);
                        resultListView.updateView(true);
                    } else {
                        // The adapter is also given the pattern, together with the filtered list.
                        resultListView.updateView(false);
                        resultAdapter.replaceAll(list, pattern);
                    }
                }
            }
        });
    }

    /**
     * Repeats the wiring done in onInternalCreate. Calling it as well would add a second
     * TextWatcher, so every edit would search twice.
     */
    private void bindListeners() {
        regionsSlideLayout.setEventListener(new RegionsSlideLayout.ViewTouchListener() {
            @Override
            public void onViewTouched() {
                setSearchInputEtFocusable(false);
            }
        });
        resultListView.setEventListener(new ListViewWithPlaceHolderLayout.ListEventListener() {
            @Override
            public void onListItemClicked(Object extraObject) {
            }

            @Override
            public void onListScrolled() {
                setSearchInputEtFocusable(false);
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                onInputTextChanged(searchInput.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        emptyHintText.setOnClickListener(clickListener);
        searchTitleContainer.setOnClickListener(clickListener);
        searchInput.setOnClickListener(clickListener);
        clearIcon.setOnClickListener(clickListener);
        findViewById(R.id.awesomeTitleBack).setOnClickListener(clickListener);
    }

    /**
     * With true, the input becomes focusable in touch mode, takes focus and shows the keyboard.
     * With false, setFocusable(false) also clears touch-mode focusability, so later taps reach
     * clickListener instead of editing the text.
     */
    public void setSearchInputEtFocusable(boolean enable) {
        if (enable) {
            searchInput.setFocusable(true);
            searchInput.setFocusableInTouchMode(true);
            searchInput.requestFocus();
            showKeyboard(searchInput);
            return;
        }
        searchInput.setFocusable(false);
        searchInput.clearFocus();
        hideKeyboard(searchInput);
    }

    @Override
    public final void onInternalDestroy() {
        // Guarded because the adapter is only created during onInternalCreate.
        if (resultAdapter != null) {
            resultAdapter.clear();
        }
    }

}
