/*
 * Shows the default panel of a topic search: a paged list of topics from PostApi.getTopicList
 * under a header with recent topics from PostDraftManager and a title. initRequest loads the first
 * page. Later pages load from the "load more" footer or from overscrolling past the bottom, and
 * both paths are gated by hasMore and the footer's state. Each request carries the page it asked
 * for as its tag, and callbacks whose tag no longer equals currentPage are dropped. Topic taps
 * from either list, plus the start and end of each load, go to the TopicSearchListener. An empty
 * first page is retried when the network recovers.
 */
package com.garmetro.map.view.post;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.garmetro.map.R;
import com.garmetro.map.adapter.TopicsResultAdapter;
import com.garmetro.map.entity.posts.PostTopicResultEntity;
import com.garmetro.map.manager.config.PostDraftManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.network.api.PostApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.ListViewWithPlaceHolderLayout;
import com.garmetro.map.view.OverScrollListView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public class TopicSearchDefaultView extends FrameLayout implements TopicsResultAdapter.DataChangeListener2, EventObserver, ListViewWithPlaceHolderLayout.ListEventListener, OverScrollListView.OnOverScrollListener {

    public interface TopicSearchListener {
        /**
         * Called before every topic request; onFinishLoad is called only for callbacks that belong
         * to the current page.
         */
        void onStartLoad();
        void onFinishLoad();
        /**
         * Receives the topic string from either the history list or the main list.
         */
        void onTopicItemClicked(String topic);
    }

    private ListViewWithPlaceHolderLayout listViewLayout;
    private ListView historyListView;
    private OverScrollListView overScrollListView;
    private TextView defaultTitle;
    private TextView loadMoreView;

    private TopicsResultAdapter topicsAdapter;
    private TopicsResultAdapter historyAdapter;

    /**
     * Copied from has_more of the last non-empty response. It stays false until the first one
     * arrives, so load-more requests before then return at once.
     */
    private boolean hasMore;
    /**
     * Set before each request and cleared only by a callback for the current page. A dropped stale
     * callback leaves it as it was.
     */
    private boolean loading;
    /**
     * The page to request next. It starts at 1 and advances only after a non-empty response with
     * has_more set.
     */
    private int currentPage = 1;
    private TopicSearchListener searchListener;

    private View historyContainer;

    public TopicSearchDefaultView(Context context) {
        this(context, null);
    }

    public TopicSearchDefaultView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopicSearchDefaultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_topic_search_default, this);
        initView();
        setAction();
    }

    private void initView() {
        listViewLayout = (ListViewWithPlaceHolderLayout) findViewById(R.id.defaultListViewLayout);
        overScrollListView = listViewLayout.getOverScrollListView();
        topicsAdapter = new TopicsResultAdapter(getContext());
        overScrollListView.setAdapter(topicsAdapter);

        loadMoreView = new TextView(getContext());
        loadMoreView.setText(R.string.load_more);
        loadMoreView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        loadMoreView.setGravity(Gravity.CENTER);
        loadMoreView.setTextColor(Color.BLACK);
        // This padding is in raw pixels, unlike the text size, which is given in dp.
        loadMoreView.setPadding(0, 30, 0, 30);

        // header
        View headerView = inflate(getContext(), R.layout.view_default_topic_list_header_layout, null);
        defaultTitle = (TextView) headerView.findViewById(R.id.defaultTitle);
        historyContainer = headerView.findViewById(R.id.topicHistoryContainer);
        historyListView = (ListView) headerView.findViewById(R.id.historyListView);
        historyAdapter = new TopicsResultAdapter(getContext());
        historyListView.setAdapter(historyAdapter);

        overScrollListView.addHeaderView(headerView);

        // The footer is not shown at start, and the overscroll trigger is off until a page reports
        // more data.
        disableLoadMore();
    }

    private void setAction() {
        listViewLayout.setEventListener(this);
        loadMoreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap asks for the next page; requestData does nothing when hasMore is false.
                requestData(false);
            }
        });
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (searchListener != null) {
                    // The position indexes the history data directly, since the history list
                    // itself has no header rows.
                    searchListener.onTopicItemClicked(historyAdapter.getData().get(position));
                }
            }
        });
        // This routes the history adapter's data changes to onSetDataChanged, which resizes the
        // history list.
        historyAdapter.setEventListener(this);
    }

    public void setEventListener(TopicSearchListener eventListener) {
        this.searchListener = eventListener;
        // Subscribes to network changes here rather than on attach; the subscription is removed in
        // onDetachedFromWindow.
        EventPublisher.addObserver(this, "NetworkStatusChanged");
    }

    public void initRequest() {
        // A head request skips the hasMore check but keeps the current value of currentPage.
        requestData(true);
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        // Also giving the listener to both lists lets it see touches that the lists would
        // otherwise consume before they reach this frame.
        historyListView.setOnTouchListener(l);
        overScrollListView.setOnTouchListener(l);
        super.setOnTouchListener(l);
    }

    /**
     * Rebuilds the recent-topic header around the currently selected topics. Recent topics that
     * are already selected are left out, and the list is capped at maxRecentTopicCount. For
     * example, with recent [a,b,c,d], selected [b] and a cap of 2, the result is [a,c].
     */
    public void onSelectedTopicsChanged(List<String> topics) {
        List<String> latestTopics = new ArrayList<>();
        boolean isTopicsEmpty = topics == null || topics.isEmpty();

        if (!isTopicsEmpty) {
            for (String topic : PostDraftManager.recentTopics) {
                if (!topics.contains(topic)) {
                    latestTopics.add(topic);
                }
                // The cap is checked after each kept topic, so the loop stops as soon as the cap
                // is reached.
                if (latestTopics.size() >= PostDraftManager.maxRecentTopicCount) {
                    break;
                }
            }

            LinearLayout.LayoutParams historyLayoutParams = (LinearLayout.LayoutParams) historyContainer.getLayoutParams();
            // The history block gets a 10dp top margin when topics are selected, and none
            // otherwise.
            historyLayoutParams.topMargin = CKUtil.dip2px(10f);
            historyContainer.setLayoutParams(historyLayoutParams);
        } else {
            // With no selection, all recent topics are copied and the list is trimmed from the
            // end. For example, 5 recent topics and a cap of 3 keep the first 3.
            latestTopics = new ArrayList<>(PostDraftManager.recentTopics);
            while (latestTopics.size() > PostDraftManager.maxRecentTopicCount) {
                latestTopics.remove(latestTopics.size() - 1);
            }

            LinearLayout.LayoutParams historyLayoutParams = (LinearLayout.LayoutParams) historyContainer.getLayoutParams();
            historyLayoutParams.topMargin = CKUtil.dip2px(0f);
            historyContainer.setLayoutParams(historyLayoutParams);
        }

        historyAdapter.replaceAll(latestTopics, "", true);
        // The history block is hidden when no topics remain after filtering.
        historyContainer.setVisibility(historyAdapter.getData().isEmpty() ? GONE : VISIBLE);
        topicsAdapter.notifyDataSetChanged();

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) defaultTitle.getLayoutParams();
        // The title loses its top margin only when nothing is selected and the history list is
        // empty.
        layoutParams.topMargin = CKUtil.dip2px(isTopicsEmpty && historyAdapter.getData().isEmpty() ? 0f : 10f);
        defaultTitle.setLayoutParams(layoutParams);

        // Both adapters receive the list as passed in, which may be null.
        historyAdapter.onSelectedTopicsChanged(topics);
        topicsAdapter.onSelectedTopicsChanged(topics);
    }

    private void requestData(final boolean isHead) {
        // A load-more request with no further pages is ignored; a head request always proceeds.
        if (!isHead && !hasMore) {
            return;
        }

        // The title is hidden while nothing has loaded yet, so it does not sit above an empty
        // list.
        if (topicsAdapter.isEmpty()) {
            defaultTitle.setVisibility(GONE);
        }
        // The footer stays in place but is disabled, and the overscroll listener is cleared, so no
        // second request starts while this one runs.
        disableLoadMore(false);

        loading = true;
        if (searchListener != null) {
            searchListener.onStartLoad();
        }
        // The tag records currentPage at send time, and isCurrentRequest compares it with
        // currentPage when the callback arrives.
        PostApi.getTopicList(TopicSearchDefaultView.this, "", currentPage, new ResultCallback<CKHTTPJsonResponse>(Integer.valueOf(currentPage)) {
            @Override
            public void onError(Request request, Exception e) {
                if (!isCurrentRequest()) {
                    return;
                }
                loading = false;
                if (searchListener != null) {
                    searchListener.onFinishLoad();
                }
                showErrorInfoHud(e);
                // An error on page 1 hides the title. On later pages the footer is re-enabled so
                // the same page can be retried, since currentPage was not advanced.
                if (currentPage == 1) {
                    defaultTitle.setVisibility(GONE);
                } else {
                    defaultTitle.setVisibility(VISIBLE);
                    enableLoadMore();
                }
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                if (!isCurrentRequest()) {
                    return;
                }
                loading = false;
                if (searchListener != null) {
                    searchListener.onFinishLoad();
                }

                PostTopicResultEntity resultEntity = JSON.toJavaObject(response.data, PostTopicResultEntity.class);
                // An empty result leaves hasMore unchanged. On page 1 it hides the title; on later
                // pages it re-enables the footer.
                if (resultEntity == null || resultEntity.topics == null || resultEntity.topics.isEmpty()) {
                    if (currentPage == 1) {
                        defaultTitle.setVisibility(GONE);
                    } else {
                        enableLoadMore();
                    }
                } else {
                    // hasMore must be set before refreshDefaultListView, which reads it to decide
                    // on the footer.
                    hasMore = resultEntity.has_more;
                    defaultTitle.setVisibility(VISIBLE);
                    refreshDefaultListView(resultEntity);
                }
            }

            // 只处理当前页的请求结果
            private boolean isCurrentRequest() {
                // tag is the Integer given to the ResultCallback constructor, compared by value
                // against the boxed currentPage.
                return tag != null && tag.equals(currentPage);
            }
        });
    }

    /**
     * Works from the page number in the response rather than currentPage.
     */
    private void refreshDefaultListView(PostTopicResultEntity resultEntity) {
        int page = resultEntity.page;
        // Page 1 replaces the existing topics; later pages are appended.
        if (page == 1) {
            topicsAdapter.clearAllData();
        }
        if (hasMore) {
            // For example, a response for page 2 with has_more set moves currentPage to 3.
            currentPage = page + 1;
            enableLoadMore();
        } else {
            disableLoadMore();
        }

        topicsAdapter.addData(resultEntity.topics, "", false);

        if (page == 1) {
            // After a first page, the list is scrolled back to the first topic below the header.
            listViewLayout.getOverScrollListView().setSelectionAfterHeaderView();
        }

        defaultTitle.setVisibility(topicsAdapter.getData().isEmpty() ? GONE : VISIBLE);
    }

    private void disableLoadMore() {
        disableLoadMore(true);
    }

    private void disableLoadMore(boolean needRemove) {
        loadMoreView.setEnabled(false);
        // This assumes loadMoreView is the list's only footer, since any footer count above zero
        // triggers the removal.
        if (needRemove && overScrollListView.getFooterViewsCount() > 0) {
            overScrollListView.removeFooterView(loadMoreView);
        }
        overScrollListView.setOnOverScrollListener(null);
    }

    private void enableLoadMore() {
        loadMoreView.setEnabled(true);
        // The footer is added only when absent, so repeated enables never add it twice.
        if (overScrollListView.getFooterViewsCount() == 0) {
            overScrollListView.addFooterView(loadMoreView);
        }
        overScrollListView.setOnOverScrollListener(this);
    }

    @Override
    public void onListItemClicked(Object object) {
        // Clicks from the main list arrive here as objects; anything that is not a String is
        // ignored.
        if (object instanceof String && searchListener != null) {
            searchListener.onTopicItemClicked((String) object);
        }
    }

    @Override
    public void onOverScrollMax(boolean isHead) {
        // Only overscroll at the bottom loads more. The listener is removed first so repeated
        // overscroll events do not start extra requests; enableLoadMore restores it later.
        if (!isHead) {
            if (overScrollListView.getFooterViewsCount() > 0) {
                overScrollListView.setOnOverScrollListener(null);
                requestData(false);
            }
        }
    }

    @Override
    public void onListScrolled() {
    }

    @Override
    public void onSetDataChanged() {
        // Sets the history list's height to the cell height times the item count, so every history
        // row shows inside the list header without the inner list scrolling.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) historyListView.getLayoutParams();
        int cellHeight = getResources().getDimensionPixelSize(R.dimen.post_topic_search_cell_height);
        layoutParams.height = cellHeight * historyAdapter.getData().size();
        historyListView.setLayoutParams(layoutParams);
    }

    @Override
    public void onObserverEvent(String event, Object object) {
        if ("NetworkStatusChanged".equals(event) && NetworkMonitor.getInstance().isNetworkOK()) {
            // A retry happens only when nothing has loaded and the view is still on the first
            // page.
            if (topicsAdapter.isEmpty() && currentPage == 1) {
                requestData(true);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        EventPublisher.removeObserver(this);
        super.onDetachedFromWindow();
    }
}
