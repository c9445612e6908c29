/*
 * Shows one tab of a surf feed as a list inside this FrameLayout, and rebuilds the layout manager
 * and adapter whenever the selected tab changes. onSelectedTabChanged must run first, because it
 * creates the adapter along with the empty view, the header, the footer and the listeners that
 * every other method uses. After that, replaceViewStatus, addData and onFail fill the list and
 * settle its loading state. Pull-to-refresh, load-more, reload and post-button requests go out
 * through EventListener, and scroll position goes out through ScrollListener. The refreshing,
 * hasMore, canResurf and pullDownEnabled flags are shared by the scroll, footer and data paths.
 */
package com.garmetro.map.view.surf;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.garmetro.map.R;
import com.garmetro.map.activity.BaseActivity;
import com.garmetro.map.activity.post.PostsForSingleRowActivity;
import com.garmetro.map.activity.post.PostsForTopicActivity;
import com.garmetro.map.activity.video.VideoActivity;
import com.garmetro.map.adapter.SurfPostListAdapter;
import com.garmetro.map.adapter.SurfTopicListAdapter;
import com.garmetro.map.adapter.SurfVideoListAdapter;
import com.garmetro.map.entity.posts.PostEntity;
import com.garmetro.map.entity.surf.SurfTopicsResultEntity;
import com.garmetro.map.entity.surf.TabViewStatusEntity;
import com.garmetro.map.entity.video.VideoEntity;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.network.api.PostApi;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.AnimatorUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.ListLoadingHeaderView;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.post.PostSurfListCell;
import com.jaychang.srv.SimpleRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * T is the element type that callers pass to addData; the adapter is held raw, so item casts are
 * made per tab type.
 */
public class SurfViewPageCellView<T> extends FrameLayout
        implements BaseQuickAdapter.RequestLoadMoreListener, PostSurfListCell.SurfActionListener, SurfEmptyView.EmptyViewListener {

    /**
     * Passed to setPreLoadNumber, so the adapter asks for the next page while two items are still
     * left to show rather than at the very last one.
     */
    private final int preLoadNumber = 2;

    private SimpleRecyclerView recyclerView;
    private BaseQuickAdapter adapter;
    private SurfEmptyView emptyView;
    private ListLoadingHeaderView headerView;
    private View footerRootView;
    private View noMoreImg;
    private View textContainer;
    private View refreshButton;
    private TextView footerText;
    private TextAwesome footerIcon;

    /**
     * Receives every outward request; when it is null, reloads, load-more and pull-down requests
     * go nowhere.
     */
    private EventListener eventListener;
    private ScrollListener scrollListener;
    /**
     * Kept so that setAction can remove the listener from the previous tab before adding a new
     * one; otherwise each tab change would stack another scroll listener.
     */
    private RecyclerView.OnScrollListener listScrollListener;

    private ObjectAnimator loadingAnimator;

    /**
     * Set by replaceViewStatus and onFail; item clicks read its tab type, and addData needs it to
     * be non-null.
     */
    private TabViewStatusEntity tabStatus;

    /**
     * The y of the last touch event seen by dispatchTouchEvent; touchDeltaY is the change on the
     * latest MOVE event.
     */
    private int lastTouchY;
    private int touchDeltaY;
    private int scrollOffset;

    /**
     * Set by scrollListToTop; while it is true, every idle scroll state checks whether the list
     * sits at the top and refreshes if so.
     */
    private boolean scrollToTopRequested;
    /**
     * When false, the next pullDownRefreshData call is swallowed and sets it back to true, so a
     * scrollListToTop(false) does not trigger a refresh on arrival.
     */
    private boolean pullDownEnabled = true;
    private boolean hasMore = true;
    private boolean canResurf;
    private boolean refreshing;

    /**
     * onScrolled gets the total vertical scroll offset; onScrollStateChanged gets the first fully
     * visible position in the first span and its top y, once scrolling stops.
     */
    public interface ScrollListener {
        void onScrolled(int scrollOffset);

        void onScrollStateChanged(int position, int firstVisibleItemTop);
    }

    public interface EventListener {
        // load
        void reload();

        void loadMore();

        // scroll
        void onDropDownRefresh();

        // post
        void onPushPostBntClicked();
    }

    public SurfViewPageCellView(Context context) {
        this(context, null);
    }

    public SurfViewPageCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only inflates the layout and finds the list; the adapter stays null until
     * onSelectedTabChanged is called.
     */
    public SurfViewPageCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.inflate(context, R.layout.view_surf_view_pager_cell, this);
        recyclerView = findViewById(R.id.gridview);
    }

    /**
     * Requires adapter to be assigned already. It builds a fresh empty view, header and footer for
     * that adapter each time and then attaches the adapter to the list.
     */
    protected void initListAdapter() {
        adapter.setEnableLoadMore(true);
        adapter.setPreLoadNumber(preLoadNumber);
        adapter.setOnLoadMoreListener(this, recyclerView);

        //empty view
        emptyView = new SurfEmptyView(getContext());
        adapter.setEmptyView(emptyView);

        //header
        headerView = new ListLoadingHeaderView(getContext());
        // The loading header stays hidden until refreshHeaderView(true) is called by a pull-down
        // refresh.
        headerView.setVisibility(View.GONE);
        adapter.addHeaderView(headerView);

        //footer
        View footerViewContentBlock = View.inflate(getContext(), R.layout.cell_surf_post_list_footer, null);
        footerRootView = footerViewContentBlock.findViewById(R.id.footerRootView);
        noMoreImg = footerViewContentBlock.findViewById(R.id.noMoreImg);
        textContainer = footerViewContentBlock.findViewById(R.id.textContainer);
        footerText = footerViewContentBlock.findViewById(R.id.tvText);
        footerIcon = footerViewContentBlock.findViewById(R.id.taFooterLeftIcon);
        refreshButton = footerViewContentBlock.findViewById(R.id.refreshButton);
        adapter.addFooterView(footerViewContentBlock);
        adapter.setLoadMoreView(loadMoreView);

        recyclerView.setAdapter(adapter);
    }

    /**
     * Must run after initListAdapter, since it uses the footerRootView and emptyView created
     * there.
     */
    private void setAction() {
        // item listener
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Clicks are ignored until a tab status has arrived, because the tab type decides
                // how the item is cast and which screen opens.
                if (tabStatus == null) {
                    return;
                }
                switch (tabStatus.tabEntity.type) {
                    case "posts":
                    case "topic": {
                        // The adapter data is copied into a new list before it is handed over, so
                        // the next screen does not hold the adapter's own list.
                        ArrayList<PostEntity> list = (ArrayList) adapter.getData();
                        PostsForSingleRowActivity.startActivity(getContext(), new ArrayList<>(list), position);
                    }
                    break;
                    case "hot_topics":
                    case "more_topics": {
                        PostsForTopicActivity.startActivity((Activity) getContext(), "", ((SurfTopicsResultEntity.SurfTopicEntity) adapter.getItem(position)).topic);
                    }
                    break;
                    case "videos": {
                        VideoActivity.startActivity((Activity) getContext(), ((VideoEntity) adapter.getItem(position)).id, VideoActivity.PlayInfoFrom.SURF.from, VideoActivity.EnterFrom.SURF.from, null);
                    }
                    break;
                }
            }
        });
        // scroll listener
        if (listScrollListener != null) {
            recyclerView.removeOnScrollListener(listScrollListener);
        }
        // nearTop records, at the start of a drag, whether the gesture began at the top while the
        // finger moved down; this marks a pull-down refresh attempt.
        listScrollListener = new RecyclerView.OnScrollListener() {

            private boolean nearTop = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Example: first child at y=-4 with touchDeltaY=12 gives nearTop=true; at
                    // y=-20, or with touchDeltaY=0, it gives false. The -10px slack allows the
                    // list to be slightly off its exact top.
                    if (SurfViewPageCellView.this.recyclerView.getChildCount() <= 0
                            || SurfViewPageCellView.this.recyclerView.getChildAt(0).getY() < -10.0f
                            || touchDeltaY <= 0) {
                        nearTop = false;
                    } else {
                        nearTop = true;
                    }
                }

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 是否需要刷新
                    if (scrollToTopRequested) {
                        refreshIfAtTop();
                    } else if (nearTop) {
                        refreshIfAtTop();
                    }

                    // onSelectedTabChanged always installs a StaggeredGridLayoutManager, so the
                    // cast matches every tab type.
                    StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager == null) {
                        return;
                    }

                    // 观察位置
                    int[] position = layoutManager.findFirstCompletelyVisibleItemPositions(null);
                    int firstPosition = position[0];
                    View firstItem = layoutManager.findViewByPosition(firstPosition);
                    if (firstItem == null) {
                        return;
                    }
                    int firstItemTop = (int) firstItem.getY();

                    if (scrollListener != null) {
                        scrollListener.onScrollStateChanged(firstPosition, firstItemTop);
                    }
                }

                super.onScrollStateChanged(recyclerView, newState);
            }

            // Refreshes only when the first child sits exactly at y=0. Example: a list settled at
            // y=-4 does not refresh, which keeps a partial pull from firing a request.
            private void refreshIfAtTop() {
                // 刷新
                if (SurfViewPageCellView.this.recyclerView.getChildCount() > 0
                        && SurfViewPageCellView.this.recyclerView.getChildAt(0).getY() == 0) {
                    pullDownRefreshData();
                    nearTop = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // computeVerticalScrollOffset gives the accumulated offset from the top, not the
                // per-call dy, so listeners get an absolute value.
                scrollOffset = recyclerView.computeVerticalScrollOffset();
                if (scrollListener != null) {
                    scrollListener.onScrolled(scrollOffset);
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        };
        recyclerView.addOnScrollListener(listScrollListener);

        // Footer clicks either load more or scroll up to refresh; the empty view reports its
        // buttons back through the EmptyViewListener methods below.
        footerRootView.setOnClickListener(footerClickListener);
        emptyView.setEventListener(this);
    }

    /**
     * Rebuilds the list for a tab type: it picks a layout manager and adapter, then recreates the
     * header, footer and empty view and rewires the listeners.
     */
    public void onSelectedTabChanged(String selectedTab) {
        //如果emptry view被使用中，逻辑进来的时候，一定要将View从parent中remove掉，再重新赋值！
        if (emptyView != null && emptyView.getParent() != null) {
            ((ViewGroup) emptyView.getParent()).removeView(emptyView);
        }
        recyclerView.removeView(emptyView);
        // The outgoing post adapter is cleared before it is replaced; the same clear runs in
        // onDetachedFromWindow.
        if (adapter != null && adapter instanceof SurfPostListAdapter) {
            ((SurfPostListAdapter) adapter).clear();
        }
        // Unknown tab types fall through to the post layout. The second argument, 1, is vertical
        // orientation, so posts use two columns and topics and videos use one.
        switch (selectedTab) {
            case "posts":
            case "topic":
            default: {
                recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, 1));
                adapter = new SurfPostListAdapter(this);
            }
            break;
            case "hot_topics":
            case "more_topics": {
                recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, 1));
                adapter = new SurfTopicListAdapter();
            }
            break;
            case "videos": {
                recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, 1));
                adapter = new SurfVideoListAdapter();
            }
            break;
        }
        // The order matters: setAction uses the views that initListAdapter creates.
        initListAdapter();
        setAction();

        // Resets the footer for the new tab; it uses whatever hasMore and canResurf values are
        // current at this point.
        refreshFooterView(false);

        // A freshly built adapter has no items, so the empty view shows its loading state until
        // data or a failure arrives.
        if (isAdapterEmpty()) {
            emptyView.refreshView(SurfEmptyView.Status.LOADING);
        }
    }

    /**
     * Restores a tab's saved state. It empties the list first, then either shows the empty state
     * or adds the saved items and scrolls back to the saved position.
     */
    public void replaceViewStatus(TabViewStatusEntity status) {
        this.tabStatus = status;
        adapter.replaceData(new ArrayList<>(0));

        // With no items, onFail sets the ERROR state (when no refresh is running), and the next
        // line overrides it with EMPTY; the flag is true only for the posts tab.
        if (status.dataList.isEmpty()) {
            onFail(status);
            emptyView.refreshView(SurfEmptyView.Status.EMPTY, "posts".equals(tabStatus.tabEntity.type));

            return;
        }
        addData(status.dataList, status.hasMore, status.canResurf);

        // 恢复位置
        StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        // Moves back to the saved first visible item and its pixel offset; the saved scrollY is
        // then reported directly to the listener.
        if (layoutManager != null) {
            layoutManager.scrollToPositionWithOffset(status.firstVisibleItem, status.firstVisibleItemOffset);
        }
        scrollOffset = status.scrollY;
        if (scrollListener != null) {
            scrollListener.onScrolled(scrollOffset);
        }
    }

    /**
     * Ends a pull-down refresh whose request was dropped. The data is kept, and the header hides
     * after a 500 ms delay.
     */
    public void onRequestBeIgnored() {
        if (refreshing) {
            refreshing = false;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshHeaderView(false);
                }
            }, 500);
        }
    }

    /**
     * Precondition: tabStatus must be set, since the last line reads its tab type. Pages are
     * appended, unless a pull-down refresh is in progress.
     */
    public void addData(List<T> data, boolean hasMore, boolean canResurf) {
        this.hasMore = hasMore;
        this.canResurf = canResurf;

        if (refreshing) {
            refreshing = false;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshHeaderView(false);
                }
            }, 500);

            // A refresh with results replaces the list, but an empty refresh keeps the old items.
            // Example: a refresh returning 0 items leaves 20 shown items in place.
            if (!data.isEmpty()) {
                adapter.replaceData(new ArrayList<>(0));
            }
        }

        adapter.addData(data);
        // Tells the adapter that this load-more round has finished, so it can request the next
        // page later.
        adapter.loadMoreComplete();

        // While more pages remain, the footer is left as it was; it is reset only when the end is
        // reached.
        if (!hasMore) {
            refreshFooterView(false);
        }
        // The empty view is set to EMPTY after every add; the adapter shows it only while the list
        // has no items.
        emptyView.refreshView(SurfEmptyView.Status.EMPTY, "posts".equals(tabStatus.tabEntity.type));
    }

    /**
     * A failed refresh only hides the header and keeps the list. Any other failure shows the error
     * empty view on an empty list, or otherwise updates the footer.
     */
    public void onFail(TabViewStatusEntity status) {
        tabStatus = status;

        if (refreshing) {
            refreshing = false;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshHeaderView(false);
                }
            }, 500);
        } else {
            if (isAdapterEmpty()) {
                emptyView.refreshView(SurfEmptyView.Status.ERROR);
            } else {
                // With hasMore still true, refreshFooterView shows a request-failed or
                // network-error message, depending on current connectivity.
                refreshFooterView(false);
            }
        }

        adapter.loadMoreComplete();
    }

    /**
     * With true, the list refreshes once it comes to rest at the top; with false, the flag makes
     * the next pull-down attempt a no-op.
     */
    public void scrollListToTop(boolean shouldRefresh) {
        scrollToTopRequested = shouldRefresh;
        pullDownEnabled = shouldRefresh;
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * The refreshing flag blocks duplicate refresh requests until addData, onFail or
     * onRequestBeIgnored clears it.
     */
    private void pullDownRefreshData() {
        if (!pullDownEnabled) {
            pullDownEnabled = true;
            return;
        }
        if (!refreshing) {
            refreshing = true;
            if (eventListener != null) {
                eventListener.onDropDownRefresh();
                refreshHeaderView(true);
            }
        }
    }

    public void setOnScrolledListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Footer states: loading shows a spinning icon and text; not loading shows fail text if more
     * pages exist, a change-data button if canResurf, or else the no-more image.
     */
    private void refreshFooterView(boolean isLoading) {
        // footer not created yet
        if (footerRootView == null) {
            return;
        }

        if (isLoading) {
            footerIcon.setVisibility(View.VISIBLE);
            // The animator is created on the first loading display and reused after that.
            if (loadingAnimator == null) {
                loadingAnimator = AnimatorUtil.getLoadingAnimator(footerIcon);
            }
            AnimatorUtil.startAnimator(loadingAnimator);
            footerText.setText(R.string.loading);
            refreshButton.setVisibility(View.GONE);
            noMoreImg.setVisibility(View.GONE);
            textContainer.setVisibility(View.VISIBLE);
        } else {
            AnimatorUtil.stopAnimator(loadingAnimator);
            if (hasMore) {
                footerIcon.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                textContainer.setVisibility(View.VISIBLE);
                noMoreImg.setVisibility(View.GONE);
                footerText.setText(NetworkMonitor.getInstance().isNetworkOK() ? R.string.request_fail_msg : R.string.network_error_msg);
            } else {
                if (canResurf) {
                    footerIcon.setVisibility(View.GONE);
                    footerText.setText(R.string.change_data);
                    refreshButton.setVisibility(View.VISIBLE);
                    textContainer.setVisibility(View.VISIBLE);
                    noMoreImg.setVisibility(View.GONE);
                } else {
                    refreshButton.setVisibility(View.GONE);
                    textContainer.setVisibility(View.GONE);
                    noMoreImg.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void refreshHeaderView(boolean isLoading) {
        if (headerView != null) {
            headerView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Requires adapter to be non-null, so it is valid only after onSelectedTabChanged.
     */
    private boolean isAdapterEmpty() {
        return adapter.getData().isEmpty();
    }

    private void reloadData() {
        if (eventListener != null) {
            eventListener.reload();
        }
    }

    // impl PostSurfListCell.SurfActionListener
    @Override
    public void onLikeBntClicked(final int position, final PostEntity post) {
        if (AccountManager.getInstance().isLoggedIn()) {
            PostApi.likePost(this, post.post_id, new PostApi.PostResultCallback<PostEntity>() {
                @Override
                public void onSuccess(PostEntity postEntity) {
                    // Example: a refresh shrank the list to 5 items while a like at position 7 was
                    // pending, so the result is dropped.
                    if (position >= adapter.getData().size()) {
                        return;
                    }
                    PostEntity entity = (PostEntity) adapter.getData().get(position);
                    if (!entity.post_id.equals(postEntity.post_id)) {
                        return;
                    }
                    if (entity.liked_user_ids == null) {
                        entity.liked_user_ids = new ArrayList<>(1);
                    }
                    entity.liked_user_ids.add(AccountManager.getInstance().getUserCKID());
                    entity.liked_count = postEntity.liked_count;
                    // The locally cached record is updated using the post object captured at click
                    // time.
                    PostApi.replacePostRecord(post, true);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFail(Exception e) {
                    if (NetworkMonitor.getInstance().isNetworkOK()) {
                        CKUtil.showCenterShortToast(getContext(), e == null ? getResources().getString(R.string.request_fail_msg) : e.getMessage());
                    } else {
                        CKUtil.showCenterShortToast(getContext(), getResources().getString(R.string.no_network_error_msg));
                    }
                    CKUtil.logExceptionStacktrace("PostResultCallback", e);
                }
            });
        } else {
            showWeChatLoginDialog(BaseLoginHandler.LoginPurpose.LikePost, R.string.post_like_login_reminder_text);
        }
    }

    @Override
    public void onUnlikeBntClicked(final int position, final PostEntity post) {
        if (AccountManager.getInstance().isLoggedIn()) {
            PostApi.unlikePost(this, post.post_id, new PostApi.PostResultCallback<PostEntity>() {
                @Override
                public void onSuccess(PostEntity postEntity) {
                    if (eventListener == null) {
                        return;
                    }
                    if (post.liked_user_ids == null) {
                        return;
                    }
                    if (position >= adapter.getData().size()) {
                        return;
                    }
                    PostEntity entity = (PostEntity) adapter.getData().get(position);
                    if (!entity.post_id.equals(postEntity.post_id)) {
                        return;
                    }
                    if (entity.liked_user_ids == null) {
                        return;
                    }
                    if (!entity.liked_user_ids.contains(AccountManager.getInstance().getUserCKID())) {
                        return;
                    }
                    entity.liked_user_ids.remove(AccountManager.getInstance().getUserCKID());
                    entity.liked_count = postEntity.liked_count;
                    PostApi.replacePostRecord(post, true);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFail(Exception e) {
                    if (NetworkMonitor.getInstance().isNetworkOK()) {
                        CKUtil.showCenterShortToast(getContext(), e == null ? getResources().getString(R.string.request_fail_msg) : e.getMessage());
                    } else {
                        CKUtil.showCenterShortToast(getContext(), getResources().getString(R.string.no_network_error_msg));
                    }
                    CKUtil.logExceptionStacktrace("PostResultCallback", e);
                }
            });
        } else {
            showWeChatLoginDialog(BaseLoginHandler.LoginPurpose.LikePost, R.string.post_unlike_login_reminder_text);
        }
    }

    // impl BaseQuickAdapter.RequestLoadMoreListener
    @Override
    public void onLoadMoreRequested() {
        if (hasMore) {
            refreshFooterView(true);
            if (eventListener != null) {
                eventListener.loadMore();
            }
        } else {
            refreshFooterView(false);
        }
    }


    /**
     * The dialog appears only when this view's context is a BaseActivity. Its confirm button
     * dismisses the dialog and starts a WeChat login for the given purpose.
     */
    private void showWeChatLoginDialog(final BaseLoginHandler.LoginPurpose purpose, final int contentMessage) {
        if (getContext() instanceof BaseActivity) {
            CKUtil.showAlertDialog(CKUtil.createCommonDialog(
                    contentMessage,
                    R.string.cancel,
                    R.string.wechat_login,
                    true,
                    (BaseActivity) getContext(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AccountManager.getInstance().loginWithWechat(purpose, true);
                        }
                    }));
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        if (adapter != null && adapter instanceof SurfPostListAdapter) {
            ((SurfPostListAdapter) adapter).clear();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        touchDeltaY = 0;

        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE: {
                touchDeltaY = y - lastTouchY;
            }
            break;
        }
        lastTouchY = y;
        return super.dispatchTouchEvent(ev);
    }

    // SurfEmptyView.EmptyViewListener
    @Override
    public void onEmptyViewPushPostBntClicked() {
        if (eventListener != null) {
            eventListener.onPushPostBntClicked();
        }
    }

    @Override
    public void onEmptyViewReload() {
        if (eventListener != null) {
            eventListener.reload();
        }
    }

    // load more view
    private LoadMoreView loadMoreView = new LoadMoreView() {

        @Override
        public int getLayoutId() {
            return R.layout.layout_images_staggered_load_more;
        }

        @Override
        public int getLoadingViewId() {
            return R.id.rootView;
        }

        @Override
        public int getLoadFailViewId() {
            return R.id.rootView;
        }

        @Override
        public int getLoadEndViewId() {
            return R.id.rootView;
        }
    };

    // click listener
    private SingleClickListener footerClickListener = new SingleClickListener() {

        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.emptyContentContainer:
                    reloadData();
                    break;
                case R.id.footerRootView:
                    if (hasMore) {
                        onLoadMoreRequested();
                    } else if (pullDownEnabled) {
                        scrollListToTop(true);
                    }
                    break;
            }
        }
    };
}
