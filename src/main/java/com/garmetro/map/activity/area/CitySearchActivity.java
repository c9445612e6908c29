/*
 * Finds a city by name. Each edit of the search box runs searchCity, which trims the text and
 * skips it if it matches the last query. Empty text shows the initial view of history and all
 * cities. Other text clears the results, shows the spinner and sends a request tagged with the
 * query. Replies are dropped if their tag no longer matches the box or the activity has stopped.
 * Tapping a result saves its city code to history and publishes the city-selection event, which
 * closes this screen.
 */
package com.garmetro.map.activity.area;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.SearchRequest;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.IndexView;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.area.CitySearchInitView;
import com.garmetro.map.view.area.CityListAdapter2;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public class CitySearchActivity extends BaseStatelessActivity implements TextWatcher,
        View.OnClickListener,
        View.OnTouchListener,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        EventObserver,
        IndexView.OnTouchingLetterListener {


    private TextAwesome   backButton;
    private TextAwesome   clearButton;
    EditText              searchInput;
    /**
     * Trimmed text of the last search acted on. It is null before the first search, so even a
     * first empty query updates the views.
     */
    private String        lastQuery;
    private ListView      resultList;
    /**
     * Holds city code strings, which onItemClick reads back.
     */
    private CityListAdapter2 resultAdapter;
    private View          emptyView;
    private ProgressBar   progressBar;
    private CitySearchInitView initView;

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_city_search);

        this.backButton = (TextAwesome) this.findViewById(R.id.ta_back);
        this.clearButton = (TextAwesome) this.findViewById(R.id.ta_search_box_clean);
        this.searchInput = (EditText) this.findViewById(R.id.et_search_box_input);
        // Opens with the keyboard up, ready for typing.
        showKeyboard(this.searchInput);

        this.initView = (CitySearchInitView) this.findViewById(R.id.search_city_init);
        this.initView.setCitySearchHistory(getSearchHistory());
        this.resultList = (ListView) this.findViewById(R.id.lv_search_city_result);
        this.resultAdapter = new CityListAdapter2(new ArrayList<String>(0));
        this.resultList.setAdapter(this.resultAdapter);
        this.emptyView = this.findViewById(R.id.search_city_result_empty);
        // setEmptyView would show the empty view whenever the list is empty, so it is hidden here.
        // From then on updateResultVisibility sets the list and empty view explicitly.
        this.resultList.setEmptyView(this.emptyView);
        this.emptyView.setVisibility(View.GONE);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progressbar);

        this.emptyView.setOnClickListener(this);
        this.initView.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        this.clearButton.setOnClickListener(this);
        // Every edit reaches afterTextChanged and so searchCity; the search action and the clear
        // button use the same path.
        this.searchInput.addTextChangedListener(this);
        this.searchInput.setOnClickListener(this);
        this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (TextUtils.isEmpty(searchInput.getText().toString().trim())) {
                        Toast.makeText(CKMapApplication.getContext(), R.string.search_content_null, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // Repeats of the query already sent are skipped inside
                    // searchCity.
                    searchCity();
                    return true;
                }
                return false;
            }
        });

        // The result list handles item taps, and its scrolling and touches hide the keyboard.
        this.resultList.setOnItemClickListener(this);
        this.resultList.setOnScrollListener(this);
        this.resultList.setOnTouchListener(this);

        this.initView.setAllCityOnScrollListener(this);
        this.initView.setAllCityTouchingLetterChangedListener(this);
        this.initView.setSearchHistoryOnTouchListener(this);

        // Observed so this screen closes when a city is chosen through any path.
        EventPublisher.addObserver(this, "FinishInternallySelectingCityCode");
    }

    @Override
    public final void onInternalDestroy() {
        EventPublisher.removeObserver(this);
    }

    private void initViews() {
        this.backButton = (TextAwesome) this.findViewById(R.id.ta_back);
        this.clearButton = (TextAwesome) this.findViewById(R.id.ta_search_box_clean);
        this.searchInput = (EditText) this.findViewById(R.id.et_search_box_input);
        showKeyboard(this.searchInput);

        this.initView = (CitySearchInitView) this.findViewById(R.id.search_city_init);
        this.initView.setCitySearchHistory(getSearchHistory());
        this.resultList = (ListView) this.findViewById(R.id.lv_search_city_result);
        this.resultAdapter = new CityListAdapter2(new ArrayList<String>(0));
        this.resultList.setAdapter(this.resultAdapter);
        this.emptyView = this.findViewById(R.id.search_city_result_empty);
        this.resultList.setEmptyView(this.emptyView);
        this.emptyView.setVisibility(View.GONE);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progressbar);
    }

    private void bindListeners() {
        this.emptyView.setOnClickListener(this);
        this.initView.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        this.clearButton.setOnClickListener(this);
        this.searchInput.addTextChangedListener(this);
        this.searchInput.setOnClickListener(this);
        this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (TextUtils.isEmpty(searchInput.getText().toString().trim())) {
                        Toast.makeText(CKMapApplication.getContext(), R.string.search_content_null, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    searchCity();
                    return true;
                }
                return false;
            }
        });

        this.resultList.setOnItemClickListener(this);
        this.resultList.setOnScrollListener(this);
        this.resultList.setOnTouchListener(this);

        this.initView.setAllCityOnScrollListener(this);
        this.initView.setAllCityTouchingLetterChangedListener(this);
        this.initView.setSearchHistoryOnTouchListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    @Override
    public void afterTextChanged(Editable s) {
        // Checks the untrimmed text, so a lone space still shows the clear button.
        this.clearButton.setVisibility(TextUtils.isEmpty(this.searchInput.getText().toString()) ?
                View.GONE : View.VISIBLE);
        this.searchCity();
    }

    final void searchCity() {
        final String query = this.searchInput.getText().toString().trim();
        // Comparing trimmed text makes "ab " after "ab" a no-op, and a search action after typing
        // does not resend the request.
        if (this.lastQuery != null && this.lastQuery.equals(query)) {
            return;
        }
        this.lastQuery = query;

        // An empty query sends no request. updateResultVisibility(false) shows the initial view
        // and hides the list and the empty view.
        if (TextUtils.isEmpty(this.lastQuery)) {
            this.hideProgress();
            this.updateResultVisibility(false);
            return;
        }

        this.hideProgress();
        // Old rows are cleared so they don't show while the new query loads.
        this.resultAdapter.removeAllData();
        this.resultList.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.VISIBLE);

        // The query is the callback's tag, which isStillCurrent compares with the box's current
        // trimmed text.
        SearchRequest.searchCity(this.lastQuery, new ResultCallback<CKHTTPJsonResponse>(this.lastQuery) {
            @Override
            public void onError(Request request, Exception e) {
                // A stale failure is dropped, so no error appears for a query the user has already
                // changed.
                if (!isStillCurrent()) { return; }
                showErrorInfoHud(e);
                hideProgress();
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                if (!isStillCurrent()) { return; }
                // A reply that is not OK leaves the adapter empty.
                // updateResultVisibility(true) then shows the empty view.
                if (response.isRespOK()) {
                    // Each element of the cities array must be a string, the city code the list
                    // shows and onItemClick reads.
                    final JSONArray cities = response.data.getJSONArray("cities");
                    List<String> result = new ArrayList<>(cities.size());
                    for (String city : (Iterable<String>) (Iterable) cities) {
                        result.add(city);
                    }
                    resultAdapter.resetData(result);
                }
                updateResultVisibility(true);
                hideProgress();
            }

            private boolean isStillCurrent() {
                // A reply counts only while the activity runs and its tag equals the current
                // trimmed input. For example, a reply for "be" is dropped once the box reads
                // "ber".
                return isActivityRunning() && this.tag != null &&
                        searchInput != null && this.tag.equals(searchInput.getText().toString().trim());
            }
        });
    }

    private void updateResultVisibility(boolean hasResult) {
        // With hasResult true, the initial view hides and exactly one of list and empty view
        // shows: the list if the adapter has rows, otherwise the empty view. With false, both hide
        // and the initial view shows.
        this.initView.setVisibility(hasResult ? View.GONE : View.VISIBLE);
        this.resultList.setVisibility(!hasResult || this.resultList.getAdapter().isEmpty() ? View.GONE : View.VISIBLE);
        this.emptyView.setVisibility(!hasResult || !this.resultList.getAdapter().isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void showProgress() {
        this.progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ta_back:
                this.finish();
                break;
            case R.id.ta_search_box_clean:
                // Clearing triggers afterTextChanged, which with empty text returns to the initial
                // view.
                this.searchInput.setText("");
                break;
            case R.id.et_search_box_input:
                showKeyboard(this.searchInput);
                break;
            case R.id.search_city_result_empty:
                // Tapping the empty view or the initial view only dismisses the keyboard.
                hideKeyboard(this.searchInput);
                break;
            case R.id.search_city_init:
                hideKeyboard(this.searchInput);
                break;
            default:
                break;
        }
    }

    /**
     * 获取搜索历史
     */
    private static List<String> getSearchHistory() {
        return RecordManager.searchCityRecordManager().getAllRecords();
    }
    /**
     * 点击搜索列表响应
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item is the city code string itself.
        final String citycode = (String) parent.getAdapter().getItem(position);
        // 添加至搜索记录
        RecordManager.searchCityRecordManager().add(citycode);
        // "search_only_city" becomes the entry source that AreaActivity stores with the code
        // before it finishes.
        EventPublisher.publishEvent("FinishInternallySelectingCityCode", new Object[] { citycode, "search_only_city" });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll-state change, in the result list or the all-city list, hides the keyboard.
        hideKeyboard(this.searchInput);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        hideKeyboard(this.searchInput);
        // Returning false leaves the touch to the view, so scrolling and clicks still work.
        return false;
    }

    @Override
    public void onObserverEvent(String eventName, Object eventObject) {
        switch (eventName) {
            case "FinishInternallySelectingCityCode":
                // Both this screen and AreaActivity finish on this event, so the user returns past
                // the picker.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        // Using the letter index hides the keyboard, as scrolling does.
        hideKeyboard(this.searchInput);
    }
}
