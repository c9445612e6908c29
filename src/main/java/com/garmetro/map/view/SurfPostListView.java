/*
 * Shows posts in a two-column staggered RecyclerView backed by a section adapter, with a hidden
 * loading header for pull-down refresh, a tappable footer for loading more, and like/unlike
 * handling for each cell. dispatchTouchEvent records the finger's vertical movement. The scroll
 * listener uses it when a drag starts to arm a refresh, and fires the refresh once scrolling stops
 * with the first child at the top. Refresh and load-more requests go out through EventListener,
 * and the caller answers with addData or onRequestFail, either of which ends a pending refresh.
 * addData keeps regular posts ahead of a section header and the extra posts behind it, tracking
 * where new regular posts go in insertPosition.
 */
package com.garmetro.map.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.garmetro.map.R;
import com.garmetro.map.activity.BaseActivity;
import com.garmetro.map.activity.post.PostsForSingleRowActivity;
import com.garmetro.map.adapter.SurfPostListSectionAdapter;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.PostSectionEntity;
import com.garmetro.map.entity.posts.PostEntity;
import com.garmetro.map.entity.posts.PostsResultEntity;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.network.api.PostApi;
import com.garmetro.map.utils.AnimatorUtil;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.post.PostSurfListSectionCellView;

import java.util.ArrayList;
import java.util.List;

/**
 * The view itself serves as the adapter's item-click, load-more and cell-action listener, so all
 * list callbacks land in this class.
 */
public class SurfPostListView extends FrameLayout implements BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.RequestLoadMoreListener, PostSurfListSectionCellView.PostSectionActionListener {
    /**
     * Handed to the adapter's setPreLoadNumber, so load-more is requested while this many items
     * still remain below the visible ones.
     */
    private static final int PRE_LOAD_NUMBER = 6;
    private ListLoadingHeaderView loadingHeaderView;
    private RecyclerView recyclerView;
    private SurfPostListSectionAdapter adapter;
    private EventListener eventListener;
    private View footerRootView, noMoreImg, textContainer;
    private TextAwesome taFooterLeftIcon;
    private TextView tvText;
    private ObjectAnimator loadingAnimator;
    /**
     * dropDownRefreshEnabled starts false, so pull-down does nothing until
     * setDropDownRefreshEnable(true). refreshing blocks a second refresh until
     * dismissLoadingHeader clears it.
     */
    private boolean dropDownRefreshEnabled, refreshing, refreshSuppressed = true;
    private boolean hasSectionHeader = false; // the post list is a section list, refer to adapter SurfPostListSectionAdapter
    /**
     * Adapter index where the next page of regular posts is added, which is also the index of the
     * section header. It stays 0 while no header has been placed.
     */
    private int insertPosition; // the first index of the second type posts
    private ScrollListener scrollListener;
    /**
     * touchDeltaY is positive when the latest MOVE event went down the screen, and 0 for every
     * other event.
     */
    private int lastTouchY, touchDeltaY;
    /**
     * These hold the last position and offset that were passed to scrollListener, and onScrolled
     * compares each new report against them.
     */
    private int lastFirstVisiblePosition;
    private int lastScrollOffset;

    public SurfPostListView(Context context) {
        this(context, null);
    }

    public SurfPostListView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SurfPostListView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Must run before initView, which looks up the RecyclerView inside the inflated layout.
        inflate(context, R.layout.view_surf_post_list, this);

        initView();
        setAction();
    }

    protected void initView() {
        recyclerView = findViewById(R.id.gridview);
        // Created hidden and added as the adapter's first header; refreshHeaderView toggles it
        // while a refresh is pending.
        loadingHeaderView = new ListLoadingHeaderView(getContext());
        loadingHeaderView.setVisibility(GONE);
        initListAdapter();
    }

    private void initListAdapter() {
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SurfPostListSectionAdapter(this);
        adapter.setOnItemClickListener(this);
        adapter.setEnableLoadMore(true);
        adapter.setPreLoadNumber(PRE_LOAD_NUMBER);
        // Passing the RecyclerView lets the adapter raise onLoadMoreRequested by itself as the
        // list scrolls toward its end.
        adapter.setOnLoadMoreListener(this, recyclerView);

        // setup footer
        final View footer = View.inflate(getContext(), R.layout.cell_surf_post_list_footer, null);
        footerRootView = footer.findViewById(R.id.footerRootView);
        noMoreImg = footer.findViewById(R.id.noMoreImg);
        textContainer = footer.findViewById(R.id.textContainer);
        tvText = footer.findViewById(R.id.tvText);
        taFooterLeftIcon = footer.findViewById(R.id.taFooterLeftIcon);
        // The footer's child views are kept in fields so refreshFooterView can switch between the
        // loading text and the no-more image.
        adapter.addFooterView(footer);

        adapter.setLoadMoreView(loadMoreView);
        // Headers added later through addHeaderView come after this loading header.
        adapter.addHeaderView(loadingHeaderView);

        recyclerView.setAdapter(adapter);
    }

    /**
     * All three states return the same root id, so the adapter's built-in load-more item looks the
     * same whether loading, failed or ended; the custom footer carries the visible status.
     */
    private LoadMoreView loadMoreView = new LoadMoreView() {
        @Override
        public final int getLayoutId() {
            return R.layout.layout_images_staggered_load_more;
        }

        @Override
        public final int getLoadingViewId() {
            return R.id.rootView;
        }

        @Override
        public final int getLoadFailViewId() {
            return R.id.rootView;
        }

        @Override
        public final int getLoadEndViewId() {
            return R.id.rootView;
        }
    };

    /**
     * A footer tap requests the next page the same way scroll-triggered load-more does;
     * refreshFooterView installs this listener only when enable is true.
     */
    private SingleClickListener footerClickListener = new SingleClickListener(500) {
        @Override
        public final void onSingleClick(View v) {
            if (v.getId() == R.id.footerRootView) {
                onLoadMoreRequested();
            }
        }
    };

    private void setAction() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Set when a drag starts at the top with the finger moving down, and consumed by
            // checkPullDownRefresh once scrolling goes idle.
            private boolean pullDownArmed = false;

            @Override
            public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Disabling drop-down refresh also drops an arm left from an earlier drag.
                if (!dropDownRefreshEnabled) {
                    pullDownArmed = false;
                }
                // The -10 px tolerance still counts a nearly-top list as top; for example, a first
                // child at y -4 with touchDeltaY 12 arms the refresh, but y -15 or touchDeltaY 0
                // does not.
                if (dropDownRefreshEnabled && newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // only when the list was first down, can trigger the drop down refresh
                    pullDownArmed = recyclerView.getChildCount() > 0 && recyclerView.getChildAt(0).getY() >= -10.0F && touchDeltaY > 0;
                }
                // At idle, the refresh fires only if the first child rests exactly at y 0, so a
                // drag that ends with the list scrolled away keeps the arm unused until the next
                // drag resets it.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    checkPullDownRefresh();

                    StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        // The method returns one entry per column, and [0] is the first column's.
                        // With no fully visible item it is NO_POSITION, findViewByPosition then
                        // returns null, and the check below skips the callback.
                        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPositions(null)[0];
                        // ensure that the target RecyclerView's child at the specified position is not null
                        View firstVisibleView = layoutManager.findViewByPosition(firstVisiblePosition);
                        if (firstVisibleView != null && scrollListener != null) {
                            scrollListener.onScrollStateChanged(firstVisiblePosition, (int) firstVisibleView.getY());
                        }
                    }
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Without a listener, the position and offset bookkeeping is skipped entirely.
                if (scrollListener == null) {
                    super.onScrolled(recyclerView, dx, dy);
                    return;
                }
                StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) SurfPostListView.this.recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPositions(null)[0];
                    int verticalScrollOffset = recyclerView.computeVerticalScrollOffset();
                    // when scroll to smaller position, but the offset of it not lower, return
                    if ((firstVisiblePosition < lastFirstVisiblePosition && verticalScrollOffset > lastScrollOffset) ||
                            (firstVisiblePosition > lastFirstVisiblePosition && verticalScrollOffset < lastScrollOffset)) {
                        super.onScrolled(recyclerView, dx, dy);
                        return;
                    }
                    // Only consistent reports reach here. For example, after position 8 at offset
                    // 2400, a report of position 6 at offset 2500 was dropped above, while
                    // position 6 at offset 1900 is stored and passed on.
                    lastFirstVisiblePosition = firstVisiblePosition;
                    lastScrollOffset = verticalScrollOffset;
                    scrollListener.onScrolled(lastScrollOffset);
                }
                super.onScrolled(recyclerView, dx, dy);
            }

            // Fires at most once per arm, since the flag is cleared right after the request.
            private void checkPullDownRefresh() {
                if (recyclerView.getChildCount() > 0 && recyclerView.getChildAt(0).getY() == 0 && pullDownArmed) {
                    pullDownRefreshData();
                    pullDownArmed = false;
                }
            }
        });
    }

    protected void pullDownRefreshData() {
        if (!refreshSuppressed) {
            refreshSuppressed = true;
            return;
        }
        // An empty list cannot be refreshed by pulling. refreshing stays true until addData or
        // onRequestFail runs dismissLoadingHeader.
        if (isAdapterEmpty() || refreshing) {
            return;
        }
        refreshing = true;
        // The loading header is shown only when a listener has taken the refresh request.
        if (eventListener != null) {
            eventListener.onDropDownRefresh();
            refreshHeaderView(true);
        }
    }

    private void refreshHeaderView(boolean show) {
        if (loadingHeaderView != null) {
            loadingHeaderView.setVisibility(show ? VISIBLE : GONE);
        }
    }

    /**
     * Counts section entries, so a list holding only a header entry is not empty here.
     */
    private boolean isAdapterEmpty() {
        return adapter.getData().isEmpty();
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setOnScrolledListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setDropDownRefreshEnable(boolean enable) {
        dropDownRefreshEnabled = enable;
    }

    public void addHeaderView(View header) {
        adapter.addHeaderView(header);
    }

    public void setEmptyView(View emptyView)
    {
        adapter.setEmptyView(emptyView);
    }

    public boolean isEmpty() {
        return adapter.getData().isEmpty();
    }

    /**
     * Resets the section bookkeeping along with the data, so the next addData lays out regular
     * posts, header and extras from scratch.
     */
    public void clearAll() {
        insertPosition = 0;
        hasSectionHeader = false;
        adapter.replaceData(new ArrayList<>(0));
    }

    public void loadMoreComplete() {
        adapter.loadMoreComplete();
    }

    /**
     * Example: on an empty list, 3 posts plus 2 extra posts give [p1,p2,p3,H,e1,e2] with
     * insertPosition 3. A later page of 2 posts is added at 3, giving [p1..p5,H,e1,e2] with
     * insertPosition 5. New extra posts always go at the end.
     */
    public void addData(final PostsResultEntity result, FeatureEntity feature) {
        // Any arriving page ends a pending pull-down refresh, whichever request it answers.
        dismissLoadingHeader();

        ArrayList<PostSectionEntity> forwardPostsList = null;
        ArrayList<PostSectionEntity> backwardPostsList = null;

        if (!result.isPostsEmpty()) {
            forwardPostsList = new ArrayList<>(result.posts.size());
            for (final PostEntity post : result.posts) {
                forwardPostsList.add(new PostSectionEntity(post));
            }
        }
        // Extra posts are wrapped with the two-argument constructor, passing true, which sets them
        // apart from regular posts.
        if (!result.isExtraPostsEmpty()) {
            backwardPostsList = new ArrayList<>(result.extra_posts.size());
            for (final PostEntity post : result.extra_posts) {
                backwardPostsList.add(new PostSectionEntity(post, true));
            }
        }

        // A header is already in place, so regular posts go just before it and the header index
        // moves down by their count.
        if (insertPosition > 0) {
            if (forwardPostsList != null) {
                adapter.addData(insertPosition, forwardPostsList, feature);
                insertPosition += forwardPostsList.size();
            }
        } else if (hasSectionHeader) {
            if (forwardPostsList != null) {
                insertPosition = forwardPostsList.size();
                forwardPostsList.add(new PostSectionEntity(true)); // the section header
                adapter.addData(0, forwardPostsList, feature);
            }
        } else {
            if (forwardPostsList != null) {
                adapter.addData(forwardPostsList, feature);
            }
            // A header is placed only when data sits above the extras; extras arriving in an empty
            // list go in with no header and wait for the branch above.
            if (!adapter.getData().isEmpty() && backwardPostsList != null) {
                insertPosition = adapter.getData().size();
                backwardPostsList.add(0, new PostSectionEntity(true)); // the section header
            }
        }

        if (backwardPostsList != null) {
            adapter.addData(backwardPostsList, feature);
        }

        // Once true it stays true until clearAll.
        if (!hasSectionHeader) {
            hasSectionHeader = backwardPostsList != null;
        }
    }

    public void addData(PostsResultEntity result) {
        addData(result, null);
    }

    public void onRequestFail() {
        dismissLoadingHeader();
    }

    /**
     * Only acts if a refresh is pending. The header hides 500 ms later through a Runnable posted
     * on this view.
     */
    private void dismissLoadingHeader() {
        if (refreshing) {
            refreshing = false;
            // hide the loading header after 500ms
            postDelayed(new Runnable() {
                @Override
                public final void run() {
                    refreshHeaderView(false);
                }
            }, 500);
        }
    }

    /**
     * noMore shows only the no-more image and leaves the text, icon and animator untouched.
     * Otherwise the icon shows and animates only while isMoreLoading, and a null text shows as
     * empty. Footer clicks depend only on enable, whatever noMore is.
     */
    public void refreshFooterView(final boolean isMoreLoading, String text, boolean enable, boolean noMore) {
        if (noMore) {
            textContainer.setVisibility(GONE);
            noMoreImg.setVisibility(VISIBLE);
        } else {
            textContainer.setVisibility(VISIBLE);
            noMoreImg.setVisibility(GONE);
            if (isMoreLoading) {
                // Built once on first use and reused by later start and stop calls.
                if (loadingAnimator == null) {
                    loadingAnimator = AnimatorUtil.getLoadingAnimator(taFooterLeftIcon);
                }
                AnimatorUtil.startAnimator(loadingAnimator);
            } else {
                AnimatorUtil.stopAnimator(loadingAnimator);
            }
            taFooterLeftIcon.setVisibility(isMoreLoading ? VISIBLE : GONE);
            tvText.setText(text == null ? "" : text);
        }
        footerRootView.setOnClickListener(enable ? footerClickListener : null);
    }

    @Override
    public void onLikeBntClicked(final int position, final PostEntity post) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            showWeChatLoginDialog(BaseLoginHandler.LoginPurpose.LikePost, R.string.post_like_login_reminder_text);
            return;
        }
        PostApi.likePost(this, post.post_id, new PostApi.PostResultCallback<PostEntity>() {
            @Override
            public final void onSuccess(PostEntity result) {
                if (eventListener == null) {
                    return;
                }
                if (position >= adapter.getData().size()) {
                    return;
                }
                PostEntity justLikedPost = adapter.getData().get(position).t;
                if (justLikedPost.post_id.equals(result.post_id)) {
                    if (justLikedPost.liked_user_ids == null) {
                        justLikedPost.liked_user_ids = new ArrayList<>(1);
                    }
                    justLikedPost.liked_user_ids.add(AccountManager.getInstance().getUserCKID());
                    justLikedPost.liked_count = result.liked_count;
                    PostApi.replacePostRecord(post, true);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public final void onFail(Exception exception) {
                // With the network up, the exception's message is shown, or the generic
                // request-fail text when there is no exception; without network, the no-network
                // text is shown instead.
                if (NetworkMonitor.getInstance().isNetworkOK()) {
                    CKUtil.showCenterShortToast(getContext(), exception == null ? getResources()
                            .getString(R.string.request_fail_msg) : exception.getMessage());
                } else {
                    CKUtil.showCenterShortToast(getContext(), getResources().getString(R.string.no_network_error_msg));
                }
                CKUtil.logExceptionStacktrace("PostResultCallback", exception);
                new StringBuilder("onFail: ").append(exception == null ? null : exception.getMessage());
            }
        });
    }

    @Override
    public void onUnlikeBntClicked(final int position, final PostEntity post) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            showWeChatLoginDialog(BaseLoginHandler.LoginPurpose.LikePost, R.string.post_unlike_login_reminder_text);
            return;
        }
        PostApi.unlikePost(this, post.post_id, new PostApi.PostResultCallback<PostEntity>() {
            @Override
            public final void onSuccess(PostEntity result) {
                if (eventListener == null) {
                    return;
                }
                if (post.liked_user_ids == null) {
                    return;
                }
                if (position >= adapter.getData().size()) {
                    return;
                }
                PostEntity justLikedPost = adapter.getData().get(position).t;
                if (justLikedPost.post_id.equals(result.post_id)) {
                    if (justLikedPost.liked_user_ids == null) {
                        return;
                    }
                    if (!justLikedPost.liked_user_ids.contains(AccountManager.getInstance().getUserCKID())) {
                        return;
                    }
                    justLikedPost.liked_user_ids.remove(AccountManager.getInstance().getUserCKID());
                    justLikedPost.liked_count = result.liked_count;
                    PostApi.replacePostRecord(post, true);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public final void onFail(Exception exception) {
                if (NetworkMonitor.getInstance().isNetworkOK()) {
                    CKUtil.showCenterShortToast(getContext(), exception == null ? getResources()
                            .getString(R.string.request_fail_msg) : exception.getMessage());
                } else {
                    CKUtil.showCenterShortToast(getContext(), getResources().getString(R.string.no_network_error_msg));
                }
                CKUtil.logExceptionStacktrace("PostResultCallback", exception);
                new StringBuilder("onFail: ").append(exception == null ? null : exception.getMessage());
            }
        });
    }

    /**
     * The dialog needs a BaseActivity context; in any other context no prompt appears. The confirm
     * button dismisses the dialog and starts login with the given purpose.
     */
    private void showWeChatLoginDialog(final BaseLoginHandler.LoginPurpose purpose, int msgStrId) {
        if (!(getContext() instanceof BaseActivity)) {
            return;
        }
        CKUtil.showAlertDialog(CKUtil.createCommonDialog(
                msgStrId,
                R.string.cancel,
                R.string.wechat_login, true,
                (BaseActivity) getContext(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        AccountManager.getInstance().loginWithWechat(
                                purpose, true);
                    }
                })
        );
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        Object clickedItem = adapter.getData().get(position);

        List<PostEntity> removeHeaderList = new ArrayList<>(adapter.getData().size());
        if (((PostSectionEntity) clickedItem).isHeader) {
            // the click target was header, return
            return;
        }
        for (int i = 0; i < adapter.getData().size(); ++i) {
            Object element = adapter.getData().get(i);
            if (((PostSectionEntity) element).isHeader) {
                if (position > i) { // post is few index minus the header
                    --position;
                }
            } else {
                removeHeaderList.add(((PostSectionEntity) element).t);
            }
        }
        PostsForSingleRowActivity.startActivity(getContext(), removeHeaderList, position);
    }

    @Override
    public void onLoadMoreRequested() {
        if (eventListener != null) {
            eventListener.loadMore();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (adapter != null) {
            adapter.clear();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        touchDeltaY = 0;
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            default:
                break;
            case MotionEvent.ACTION_MOVE:
                touchDeltaY = y - lastTouchY;
                break;
            case MotionEvent.ACTION_DOWN: {
                break;
            }
        }
        lastTouchY = y;
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A caller answers onDropDownRefresh with addData or onRequestFail, which clears the
     * refreshing flag and hides the header.
     */
    public interface EventListener {

        void onDropDownRefresh();
        void loadMore();
    }

    /**
     * onScrolled receives only offsets that passed the position and offset consistency filter;
     * onScrollStateChanged fires when scrolling goes idle.
     */
    public interface ScrollListener {

        void onScrolled(int offset); // use recyclerView.computeVerticalScrollOffset to get
        void onScrollStateChanged(int firstVisibleItemPosition, int firstVisibleViewOffset); // offset from the first completely visible view's getY()
    }
}
