/*
 * Lets the user search topics by keyword and build a list of chosen topics for a post, then
 * returns that list to the launching activity as its result. Typing updates keyword, resets paging
 * state and starts a page-1 search. Results arrive through a callback that is ignored unless its
 * request is still the newest by requestTime. Clicking a result or a default-view topic adds it to
 * selectedTopics, while the chips list lets topics be removed, and both paths reorder
 * PostDraftManager.recentTopics. The progress bar is shared between the search request and the
 * default view's own loading, so each side hides it only when the other is idle.
 */
package com.garmetro.map.activity.post;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.adapter.PostBoundTopicAdapter;
import com.garmetro.map.adapter.TopicsResultAdapter;
import com.garmetro.map.entity.posts.PostTopicResultEntity;
import com.garmetro.map.manager.config.PostDraftManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.api.PostApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.ListViewWithPlaceHolderLayout;
import com.garmetro.map.view.OverScrollListView;
import com.garmetro.map.view.post.TopicSearchDefaultView;
import com.jaychang.srv.SimpleRecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

/**
 * Screen for searching topics and choosing up to MAX_TOPIC_COUNT of them for a post. The chosen list
 * goes back to the caller as the activity result.
 */
public class PostSearchTopicActivity extends BaseStatelessActivity implements PostBoundTopicAdapter.TopicEventListener, ListViewWithPlaceHolderLayout.ListEventListener, OverScrollListView.OnOverScrollListener, TopicSearchDefaultView.TopicSearchListener {

    /**
     * The same key carries the incoming selection in the launch intent and the outgoing selection
     * in the result intent; resultCode is what putResult passes to setResult.
     */
    public static String selectedTopicsKey = "key_selected_topics";
    public static int resultCode = 1;

    private View inputLeftIcon;
    private View clearInputButton;
    private View titleRightButton;
    private View selectedTopicContainer;
    private SimpleRecyclerView selectedTopicListView;
    private PostBoundTopicAdapter selectedTopicAdapter;
    private TextView selectedTopicTitle;

    private ListViewWithPlaceHolderLayout searchListViewLayout;
    private View progressbarContainer;
    private EditText inputEditText;

    /**
     * The working selection, shared by the chips adapter, the results adapter and the default view
     * through refreshSelectedTopicViews; it must be non-null before any view setup reads it.
     */
    private List<String> selectedTopics;

    String keyword;
    TopicSearchDefaultView defaultView;
    TopicsResultAdapter topicsResultAdapter;
    private View emptyLayout;
    OverScrollListView searchListView;
    private TextView loadMoreView;
    /**
     * page is the next page to request, hasMore the server's flag from the last non-empty
     * response, isRequesting is true from searchTopics until its callback runs, and requestTime
     * tags the newest request.
     */
    int page = 1;
    boolean hasMore;
    boolean isRequesting;
    long requestTime;

    /**
     * An empty or null list adds no extra, so the new activity sees null and creates its own empty
     * list; the result comes back through onActivityResult under requestCode.
     */
    public static void startActivity(Activity activity, List<String> selectedTopics, int requestCode) {
        Intent intent = new Intent(activity, PostSearchTopicActivity.class);
        if (selectedTopics != null && !selectedTopics.isEmpty()) {
            Bundle extra = new Bundle();
            extra.putSerializable(selectedTopicsKey, (Serializable) selectedTopics);
            intent.putExtras(extra);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Order matters: selectedTopics is set first because the title and adapters read it, all views
     * are created before bindListeners attaches to them, and resetState runs last because it needs
     * loadMoreView, searchListView and defaultView.
     */
    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        this.selectedTopics = (List<String>) getIntent().getSerializableExtra(selectedTopicsKey);
        // With no topics passed in, this starts empty: the ArrayList(int) constructor only
        // reserves the cap's capacity and copies nothing.
        this.selectedTopics = this.selectedTopics == null ? new ArrayList<>(PostDraftManager.MAX_TOPIC_COUNT) : this.selectedTopics;

        this.setContentView(R.layout.activity_topic_search);

        CKUtil.setStatusBarColor(getWindow(), Color.WHITE, true);

        // get references
        this.titleRightButton = this.findViewById(R.id.titleRightBtn);
        this.clearInputButton = this.findViewById(R.id.taClearInput);
        this.inputLeftIcon = this.findViewById(R.id.taInputLeftIcon);
        this.inputEditText = (EditText) this.findViewById(R.id.etInput);
        this.selectedTopicTitle = (TextView) this.findViewById(R.id.tvSelectedTopicTitle);
        this.defaultView = (TopicSearchDefaultView) this.findViewById(R.id.defaultView);

        this.selectedTopicContainer = this.findViewById(R.id.selectedTopicContainer);
        this.selectedTopicListView = (SimpleRecyclerView) this.findViewById(R.id.selectedTopicListView);
        this.selectedTopicAdapter = new PostBoundTopicAdapter(R.layout.cell_bound_topic);
        this.selectedTopicListView.setAdapter(this.selectedTopicAdapter);

        // fix padding of left/right
        ViewGroup layoutChild;
        ViewGroup.LayoutParams lp;
        // The empty header and footer views act as 10dp spacers at both ends of the chips list;
        // each is sized through the adapter's header or footer container, with height filling the
        // row.
        this.selectedTopicAdapter.addHeaderView(new TextView(this));
        layoutChild = this.selectedTopicAdapter.getHeaderLayout();
        lp = layoutChild.getLayoutParams();
        lp.width = CKUtil.dip2px(10.0f);
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutChild.setLayoutParams(lp);
        this.selectedTopicAdapter.addFooterView(new TextView(this));
        layoutChild = this.selectedTopicAdapter.getFooterLayout();
        lp = layoutChild.getLayoutParams();
        lp.width = CKUtil.dip2px(10.0f);
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutChild.setLayoutParams(lp);

        // Chips are filled only when topics were passed in; the title then shows or hides the
        // container to match.
        if (!this.selectedTopics.isEmpty()) {
            this.selectedTopicAdapter.replaceData(this.selectedTopics);
        }
        this.updateSelectedTopicsTitle();

        this.searchListViewLayout = (ListViewWithPlaceHolderLayout) this.findViewById(R.id.searchListViewLayout);
        this.progressbarContainer = this.findViewById(R.id.progressbarContainer);
        this.searchListView = this.searchListViewLayout.getOverScrollListView();
        this.topicsResultAdapter = new TopicsResultAdapter(this);
        this.searchListView.setAdapter(this.topicsResultAdapter);

        // A 10dp ghost-white spacer above the first result; when the list has given it no params
        // yet, new AbsListView params are built, otherwise only the height is changed.
        TextView headerPadding = new TextView(this);
        searchListView.addHeaderView(headerPadding);
        AbsListView.LayoutParams headerLps = (AbsListView.LayoutParams) headerPadding.getLayoutParams();
        if (headerLps == null) {
            headerLps = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CKUtil.dip2px(10.0f));
        } else {
            headerLps.height = CKUtil.dip2px(10.0f);
        }
        headerPadding.setLayoutParams(headerLps);
        headerPadding.setBackgroundColor(getResources().getColor(R.color.ghost_white));

        // Inflated with no parent, the placeholder gets params when setPlaceHolderView attaches
        // it; the cast here expects RelativeLayout params, which are then stretched to fill the
        // list area.
        this.emptyLayout = View.inflate(this, R.layout.view_topic_search_empty_layout, null);
        this.searchListViewLayout.setPlaceHolderView(emptyLayout);
        RelativeLayout.LayoutParams lpEmpty = (RelativeLayout.LayoutParams) this.emptyLayout.getLayoutParams();
        lpEmpty.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lpEmpty.width = ViewGroup.LayoutParams.MATCH_PARENT;
        this.emptyLayout.setLayoutParams(lpEmpty);

        // The footer used to load the next page; it is only attached while enableLoadMore says
        // more results exist. Padding here is in raw pixels, not dp.
        this.loadMoreView = new TextView(this);
        this.loadMoreView.setText(R.string.load_more);
        this.loadMoreView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        this.loadMoreView.setGravity(Gravity.CENTER);
        this.loadMoreView.setTextColor(Color.BLACK);
        this.loadMoreView.setPadding(0, 30, 0, 30);

        this.refreshSelectedTopicViews();
        this.bindListeners();
        // The default view starts its own load before resetState, so resetState sees isLoading and
        // leaves the progress bar visible.
        this.defaultView.initRequest();
        this.resetState();
    }

    /**
     * Gathers the same view lookups and setup as onInternalCreate into one call, delegating chips
     * and result-list setup to the two helpers below; it requires selectedTopics to be set
     * already.
     */
    private void initViews() {
        // get references
        this.titleRightButton = this.findViewById(R.id.titleRightBtn);
        this.clearInputButton = this.findViewById(R.id.taClearInput);
        this.inputLeftIcon = this.findViewById(R.id.taInputLeftIcon);
        this.inputEditText = (EditText) this.findViewById(R.id.etInput);
        this.selectedTopicTitle = (TextView) this.findViewById(R.id.tvSelectedTopicTitle);
        this.defaultView = (TopicSearchDefaultView) this.findViewById(R.id.defaultView);

        this.initSelectedTopicViews();
        this.initSearchListViews();

        this.refreshSelectedTopicViews();
    }

    /**
     * Creates the chips adapter with 10dp end spacers and loads any current selection into it,
     * then updates the title.
     */
    private void initSelectedTopicViews() {
        this.selectedTopicContainer = this.findViewById(R.id.selectedTopicContainer);
        this.selectedTopicListView = (SimpleRecyclerView) this.findViewById(R.id.selectedTopicListView);
        this.selectedTopicAdapter = new PostBoundTopicAdapter(R.layout.cell_bound_topic);
        this.selectedTopicListView.setAdapter(this.selectedTopicAdapter);

        // fix padding of left/right
        ViewGroup layoutChild;
        ViewGroup.LayoutParams lp;
        this.selectedTopicAdapter.addHeaderView(new TextView(this));
        layoutChild = this.selectedTopicAdapter.getHeaderLayout();
        lp = layoutChild.getLayoutParams();
        lp.width = CKUtil.dip2px(10.0f);
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutChild.setLayoutParams(lp);
        this.selectedTopicAdapter.addFooterView(new TextView(this));
        layoutChild = this.selectedTopicAdapter.getFooterLayout();
        lp = layoutChild.getLayoutParams();
        lp.width = CKUtil.dip2px(10.0f);
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutChild.setLayoutParams(lp);

        if (!this.selectedTopics.isEmpty()) {
            this.selectedTopicAdapter.replaceData(this.selectedTopics);
        }
        this.updateSelectedTopicsTitle();
    }

    /**
     * Sets up the results list: adapter, 10dp header spacer, full-size empty placeholder and the
     * load-more footer view, which is created here but not attached.
     */
    private void initSearchListViews() {
        this.searchListViewLayout = (ListViewWithPlaceHolderLayout) this.findViewById(R.id.searchListViewLayout);
        this.progressbarContainer = this.findViewById(R.id.progressbarContainer);
        this.searchListView = this.searchListViewLayout.getOverScrollListView();
        this.topicsResultAdapter = new TopicsResultAdapter(this);
        this.searchListView.setAdapter(this.topicsResultAdapter);

        TextView headerPadding = new TextView(this);
        searchListView.addHeaderView(headerPadding);
        AbsListView.LayoutParams headerLps = (AbsListView.LayoutParams) headerPadding.getLayoutParams();
        if (headerLps == null) {
            headerLps = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CKUtil.dip2px(10.0f));
        } else {
            headerLps.height = CKUtil.dip2px(10.0f);
        }
        headerPadding.setLayoutParams(headerLps);
        headerPadding.setBackgroundColor(getResources().getColor(R.color.ghost_white));

        this.emptyLayout = View.inflate(this, R.layout.view_topic_search_empty_layout, null);
        this.searchListViewLayout.setPlaceHolderView(emptyLayout);
        RelativeLayout.LayoutParams lpEmpty = (RelativeLayout.LayoutParams) this.emptyLayout.getLayoutParams();
        lpEmpty.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lpEmpty.width = ViewGroup.LayoutParams.MATCH_PARENT;
        this.emptyLayout.setLayoutParams(lpEmpty);

        this.loadMoreView = new TextView(this);
        this.loadMoreView.setText(R.string.load_more);
        this.loadMoreView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        this.loadMoreView.setGravity(Gravity.CENTER);
        this.loadMoreView.setTextColor(Color.BLACK);
        this.loadMoreView.setPadding(0, 30, 0, 30);
    }

    // 更新选中话题的 title，展示已选数量
    private void updateSelectedTopicsTitle() {
        // With an empty selection the whole chips container is hidden. Otherwise the count comes
        // from the adapter's data, so with two chips the title ends in " (2/" plus MAX_TOPIC_COUNT
        // plus ")".
        if (this.selectedTopics.isEmpty()) {
            this.selectedTopicContainer.setVisibility(View.GONE);
        } else {
            this.selectedTopicContainer.setVisibility(View.VISIBLE);
            SpannableStringBuilder sb = new SpannableStringBuilder("已选话题");
            // num1Index marks where the fixed prefix ends, so only the appended count part gets
            // the smaller 11dp size.
            int num1Index = sb.length();
            sb.append(" (")
                    .append(String.valueOf(selectedTopicAdapter.getData().size()))
                    .append("/")
                    .append(String.valueOf(PostDraftManager.MAX_TOPIC_COUNT))
                    .append(")");
            sb.setSpan(new AbsoluteSizeSpan(CKUtil.dip2px(11.0f)), num1Index, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.selectedTopicTitle.setText(sb);
        }
    }

    private void bindListeners() {
        this.defaultView.setEventListener(this);
        this.searchListViewLayout.setEventListener(this);
        this.searchListView.setOnOverScrollListener(this);
        // Tapping the footer asks for the next page; searchTopics does nothing unless hasMore is
        // true.
        this.loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchTopics(false);
            }
        });

        this.inputEditText.addTextChangedListener(this.textWatcher);
        this.titleRightButton.setOnClickListener(this.singleClickListener);
        this.clearInputButton.setOnClickListener(this.singleClickListener);
        this.inputLeftIcon.setOnClickListener(this.singleClickListener);
        this.inputEditText.setOnClickListener(this.singleClickListener);

        this.selectedTopicAdapter.setEventListener(this);
        // Only the keyboard's search action is consumed; other actions return false so the default
        // handling still runs.
        this.inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchTopics(false); // keyboard search action came
                    return true;
                }
                return false;
            }

        });
        // Touching any list or the placeholder drops input focus and hides the keyboard without
        // consuming the touch.
        this.searchListView.setOnTouchListener(this.touchListener);
        this.emptyLayout.setOnTouchListener(this.touchListener);
        this.defaultView.setOnTouchListener(this.touchListener);
        this.selectedTopicListView.setOnTouchListener(this.touchListener);
    }

    /**
     * A fresh requestTime makes any in-flight callback fail isCurrentRequest, so a reply for an
     * older keyword cannot overwrite the new search.
     */
    private void resetState() {
        this.requestTime = SystemClock.elapsedRealtimeNanos();
        this.page = 1;
        this.hasMore = false;
        this.isRequesting = false;
        // The progress bar is left visible while the default view is still loading its own data.
        if (!this.defaultView.isLoading()) {
            this.hideProgress();
        }
        this.disableLoadMore(true);
    }

    /**
     * Called only after onResponse has set hasMore from the reply. The page number comes from the
     * reply itself: page 1 clears old rows and scrolls back to the first item after the header;
     * with hasMore, page becomes the reply's page plus one, so a page-2 reply with has_more set
     * leaves page at 3.
     */
    private void handleSearchResult(PostTopicResultEntity result) {

        int page = result.page;
        if (page == 1) {
            this.topicsResultAdapter.clearAllData();
        }
        if (this.hasMore) {
            this.page = page + 1;
            this.enableLoadMore();
        } else {
            this.disableLoadMore(true);
        }

        this.topicsResultAdapter.addData(result.topics, this.keyword, false);
        if (page == 1) {
            this.searchListView.setSelectionAfterHeaderView();
        }
    }

    /**
     * When showIfEmpty is set, the placeholder shows only if there are no results. Otherwise the placeholder
     * is always hidden.
     */
    private void updatePlaceholderVisibility(boolean showIfEmpty) {
        if (showIfEmpty) {
            boolean shouldShow = topicsResultAdapter.isEmpty();
            searchListViewLayout.updateView(shouldShow);

        } else {
            searchListViewLayout.updateView(false);
        }
    }

    /**
     * Null-checked because callbacks can arrive when the container was never found.
     */
    private void showProgress() {
        View v = this.progressbarContainer;
        if (v == null) {
            return;
        }
        v.setVisibility(View.VISIBLE);
    }

    final void hideProgress() {
        View v = this.progressbarContainer;
        if (v == null) {
            return;
        }
        v.setVisibility(View.GONE);
    }

    /**
     * Shorthand for disableLoadMore with the footer removed.
     */
    private void disableLoadMoreNow() {
        this.disableLoadMore(true);
    }

    /**
     * With removeFooter false the footer stays visible but cannot be tapped, and over-scroll no
     * longer triggers a load, which blocks a second request while one is pending.
     */
    final void disableLoadMore(boolean removeFooter) {
        this.loadMoreView.setEnabled(false);
        if (removeFooter && this.searchListView.getFooterViewsCount() > 0) {
            this.searchListView.removeFooterView(this.loadMoreView);
        }
        this.searchListView.setOnOverScrollListener(null);
    }

    /**
     * Re-enables both ways to load more: the footer is attached at most once, since the list only
     * ever holds this one footer, and the over-scroll listener is restored.
     */
    final void enableLoadMore() {
        this.loadMoreView.setEnabled(true);
        if (this.searchListView.getFooterViewsCount() == 0) {
            this.searchListView.addFooterView(this.loadMoreView);
        }
        this.searchListView.setOnOverScrollListener(this);
    }

    /**
     * fromPullRefresh means a new keyword: old rows are cleared and the placeholder hidden before
     * asking for page 1. A load-more call only proceeds while hasMore is true, and an empty
     * keyword never sends a request.
     */
    final void searchTopics(boolean fromPullRefresh) {
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        if (fromPullRefresh) {
            this.topicsResultAdapter.clearAllData();
            this.updatePlaceholderVisibility(false);
        }

        if (fromPullRefresh || this.hasMore) {
            this.isRequesting = true;
            this.showProgress();
            // The footer is kept but disabled during the request; a new requestTime tags this
            // request so earlier callbacks are ignored.
            this.disableLoadMore(false);
            this.requestTime = SystemClock.elapsedRealtimeNanos();
            PostApi.getTopicList(this, keyword, page, createSearchCallback());
        }
    }

    /**
     * The callback receives the requestTime current when it is created, and each handler first
     * checks it against the activity's current value, so only the newest request updates the
     * screen.
     */
    private ResultCallback<CKHTTPJsonResponse> createSearchCallback() {
        return new ResultCallback<CKHTTPJsonResponse>(this.requestTime) {
            @Override
            public void onError(Request request, Exception error) {
                if (!this.isCurrentRequest()) {
                    return;
                }
                isRequesting = false;
                if (!defaultView.isLoading()) {
                    hideProgress();
                }
                // On failure the placeholder shows only if no rows are listed; on a later page,
                // load-more is re-enabled so the user can retry the same page, which was not
                // advanced.
                updatePlaceholderVisibility(true);
                this.showErrorInfoHud(error);

                if (page != 1) {
                    enableLoadMore();
                }
            }

            @Override
            public void onResponse(CKHTTPJsonResponse resultHolder) {
                if (!this.isCurrentRequest()) {
                    return;
                }
                isRequesting = false;
                if (!defaultView.isLoading()) {
                    hideProgress();
                }

                // A null result, a null topic list or an empty one is handled like a reply with
                // nothing to add: hasMore keeps its previous value and page is not advanced.
                PostTopicResultEntity result = JSON.toJavaObject(resultHolder.data, PostTopicResultEntity.class);
                if (result == null || result.topics == null || result.topics.isEmpty()) {
                    updatePlaceholderVisibility(true);

                    if (page != 1) {
                        enableLoadMore();
                    }
                    return;
                }

                // hasMore must be set before handleSearchResult, which reads it to decide the next
                // page and whether to show the footer.
                hasMore = result.has_more;
                handleSearchResult(result);
                updatePlaceholderVisibility(true);
            }

            // only the latest request's response is handled
            private boolean isCurrentRequest() {
                return this.tag != null && this.tag.equals(requestTime);
            }
        };
    }

    /**
     * Each text change trims the input, resets paging and switches between the default view (empty
     * keyword) and the result list (any other keyword), starting a page-1 search for the latter.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            keyword = s.toString().trim();

            clearInputButton.setVisibility(TextUtils.isEmpty(keyword) ? View.GONE : View.VISIBLE);

            resetState();
            if (TextUtils.isEmpty(keyword)) {
                clearInputButton.setVisibility(View.GONE);
                defaultView.setVisibility(View.VISIBLE);
                searchListViewLayout.setVisibility(View.GONE);

            } else {
                clearInputButton.setVisibility(View.VISIBLE);
                defaultView.setVisibility(View.GONE);
                searchListViewLayout.setVisibility(View.VISIBLE);
                searchTopics(true);
            }
        }
    };

    /**
     * Pushes the current selection to both topic sources so they can reflect which topics are
     * already chosen.
     */
    private void refreshSelectedTopicViews() {
        this.topicsResultAdapter.onSelectedTopicsChanged(this.selectedTopics);
        this.defaultView.onSelectedTopicsChanged(this.selectedTopics);
    }

    @Override
    public void onTopicItemClicked(String topic) {
        this.onListItemClicked(topic);
    }

    /**
     * The default view reports its own loading here; on finish the progress bar stays if a search
     * request is still pending.
     */
    @Override
    public void onStartLoad() {
        this.showProgress();
    }

    @Override
    public void onFinishLoad() {
        if (!this.isRequesting) {
            this.hideProgress();
        }
    }

    @Override
    public void onListScrolled() {
        // no op
    }

    /**
     * Only String items are handled; other item types are ignored.
     */
    @Override
    public void onListItemClicked(Object listItem) {
        if (listItem == null) {
            return;
        }
        if (listItem instanceof String) {
            String topic = (String) listItem;
            if (TextUtils.isEmpty(topic)) {
                return;
            }
            if (this.selectedTopics.contains(topic)) {
                return;
            }
            // This applies the MAX_TOPIC_COUNT cap. Topics that are empty, already selected or beyond
            // the cap are ignored.
            if (this.selectedTopics.size() >= PostDraftManager.MAX_TOPIC_COUNT) {
                CKUtil.showCenterShortToast(this, "最多只能添加5个话题哦～");
                return;
            }
            this.selectedTopics.add(topic);
            this.selectedTopicAdapter.replaceData(this.selectedTopics);
            // The chosen topic is moved to the front of the shared recent list, so it appears
            // once, most recent first.
            if (PostDraftManager.recentTopics.contains(topic)) {
                PostDraftManager.recentTopics.remove(topic);
            }
            PostDraftManager.recentTopics.add(0, topic); // add to first position (first)
            this.refreshSelectedTopicViews();
            this.updateSelectedTopicsTitle();
            // Scrolls the chips list to its last position so the newly added chip, appended at the
            // end, comes into view.
            this.selectedTopicListView.scrollToPosition(this.selectedTopicAdapter.getItemCount() - 1);
        }
    }

    /**
     * The listener is removed before loading so repeated over-scroll events fire only one request;
     * enableLoadMore attaches it again once the reply is handled.
     */
    @Override
    public void onOverScrollMax(boolean overScrollMode) {
        if (!overScrollMode && this.searchListView.getFooterViewsCount() > 0) {
            this.searchListView.setOnOverScrollListener(null);
            this.searchTopics(false);
        }
    }

    @Override
    public void onDeleteTopicBtnClicked(String topic) {
        if (TextUtils.isEmpty(topic)) {
            return;
        }
        if (this.selectedTopics.isEmpty()) {
            return;
        }
        // A topic that is not in the selection leaves everything unchanged, including the recent
        // list.
        if (!this.selectedTopics.remove(topic)) {
            return;
        }
        // A removed topic is also moved to the front of the recent list, as when it was added.
        if (PostDraftManager.recentTopics.contains(topic)) {
            PostDraftManager.recentTopics.remove(topic);
        }
        PostDraftManager.recentTopics.add(0, topic); // add to first position (first)
        this.selectedTopicAdapter.replaceData(this.selectedTopics);
        this.refreshSelectedTopicViews();
        this.updateSelectedTopicsTitle();
    }

    /**
     * SingleClickListener handles the clicks of the input field, its left icon, the clear button
     * and the title's right button, each dispatched by view id.
     */
    private SingleClickListener singleClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.etInput:
                case R.id.taInputLeftIcon:
                    setInputFocused(true);
                    break;
                case R.id.taClearInput:
                    // Clearing the text goes through textWatcher, which resets state and shows the
                    // default view again.
                    inputEditText.setText("");
                    break;
                case R.id.titleRightBtn:
                    setInputFocused(false);
                    // The result is set before finish so the caller receives the current
                    // selection.
                    putResult();
                    finish();
                    break;
            }
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            setInputFocused(false);
            return false; // don't consume the touch event
        }
    };

    /**
     * Focus is turned off by making the field unfocusable, so a touch alone cannot bring the
     * keyboard back; tapping the field or its icon makes it focusable again and shows the
     * keyboard.
     */
    private void setInputFocused(boolean focused) {
        if (focused) {
            this.inputEditText.setFocusable(true);
            this.inputEditText.setFocusableInTouchMode(true);
            this.inputEditText.requestFocus();
            this.showKeyboard(this.inputEditText);
        } else {
            this.inputEditText.setFocusable(false);
            this.inputEditText.clearFocus();
            this.hideKeyboard(this.inputEditText);
        }
    }

    @Override
    public final void onInternalDestroy() {
        // Restores the status bar colour to colorPrimaryDark with light-icons off, after the white
        // status bar set in onInternalCreate.
        this.requestTime = SystemClock.elapsedRealtimeNanos(); // invalidates the pending network request
        int color = ContextCompat.getColor(this, R.color.colorPrimaryDark);
        CKUtil.setStatusBarColor(getWindow(), color, false);

        setInputFocused(false);
    }

    @Override
    public void onBackPressed() {
        // With a keyword present, the first back press only clears the search; a later press
        // returns the selection and closes.
        if (!TextUtils.isEmpty(this.keyword)) {
            this.inputEditText.setText("");
            return;
        }
        this.putResult();
        super.onBackPressed();
    }

    /**
     * Reuses the launching intent and overwrites the key with the current list, so the caller gets
     * an empty list rather than no extra when everything was removed.
     */
    private void putResult() {
        Intent intent = this.getIntent();
        Bundle extras = new Bundle();
        extras.putSerializable(selectedTopicsKey, (Serializable) this.selectedTopics);
        intent.putExtras(extras);
        this.setResult(resultCode, intent);
    }
}
