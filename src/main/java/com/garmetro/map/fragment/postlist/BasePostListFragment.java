/*
 * Base for fragments that show paged post lists, with pull-to-refresh, load-more and an empty
 * view. Each subclass implements requestData, which reads pageIndex and reports back through
 * onPageLoaded, onDataLoaded or onLoadFailed. refresh asks for page 1 and loadMore asks for the
 * next page. The loading flag stops two load-more requests from overlapping. No request is made
 * until a subclass sets hasRequestParams. The empty view switches between a loading animation, a
 * tap-to-retry state after a failure, and emptyText once data has arrived.
 */
package com.garmetro.map.fragment.postlist;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.posts.PostsResultEntity;
import com.garmetro.map.entity.posts.UploaderEntity;
import com.garmetro.map.fragment.BaseFragment;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.utils.AnimatorUtil;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.SurfPostListView;
import com.garmetro.map.view.TextAwesome;

/**
 * 显示游记列表及空白界面的Fragment的封装，提供下拉刷新和上拉加载更多功能
 */

public abstract class BasePostListFragment extends BaseFragment
    implements SurfPostListView.EventListener, SurfPostListView.ScrollListener {

  /**
   * Pages are numbered from 1.
   */
  protected static final int FIRST_PAGE = 1;

  /**
   * Page most recently requested. requestPage sets it before requestData runs so subclasses can
   * read it, and onLoadFailed steps it back by one.
   */
  public int pageIndex;
  protected String requestKey;
  /**
   * Comes from the last loaded page. It starts true so the first loadMore is allowed.
   */
  protected boolean hasMore = true;

  protected String emptyText;
  protected SurfPostListView postListView;
  protected TextView emptyTextView;
  private View emptyContainer;
  private TextAwesome topIcon;
  private TextAwesome leftIcon;
  private ObjectAnimator loadingAnimator;

  /**
   * On page 1 the existing items are cleared before the new ones are appended, and the listener is
   * told whether that page had any posts. The footer shows "load more" or "no more" from has_more,
   * unless the list is still empty, in which case emptyText is shown.
   */
  final void onDataLoaded(PostsResultEntity entity, boolean hasLikedPost, UploaderEntity user) {
    loading = false;
    if (pageIndex == FIRST_PAGE) {
      postListView.clearAll();
      if (listener != null) {
        boolean noPosts = (entity.posts == null || entity.posts.isEmpty());
        listener.onGetFirstPageData(noPosts, hasLikedPost, user);
      }
    }

    postListView.addData(entity);
    postListView.loadMoreComplete();

    AnimatorUtil.stopAnimator(loadingAnimator);
    emptyContainer.setOnClickListener(null);
    topIcon.setVisibility(View.GONE);
    leftIcon.setVisibility(View.GONE);
    if (postListView.isEmpty()) {
      emptyTextView.setText(emptyText);
    } else {
      postListView.refreshFooterView(false,
          getResources().getString(entity.has_more ? R.string.load_more : R.string.no_more),
          entity.has_more,
          !entity.has_more);
    }
    hasMore = entity.has_more;
  }

  /**
   * Until a subclass sets this, refresh does nothing, so onViewCreated's refresh is skipped until
   * the subclass's setter calls refresh itself.
   */
  protected boolean hasRequestParams;
  /**
   * Kept so that a value set before the view exists is applied in bindViews.
   */
  private boolean dropDownEnabled;
  /**
   * True from requestPage until the subclass reports success or failure.
   */
  private boolean loading;

  protected OnFirstPageListener listener;
  public void setEventListener(OnFirstPageListener listener) {
    this.listener = listener;
  }
  public interface OnFirstPageListener {
    void onGetFirstPageData(boolean noPosts, boolean hasLikedPost, UploaderEntity uploader);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_surf_post_list, container, false);
    bindViews(view);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // This refresh has no effect if the request params have not been set yet.
    rebindListeners();
    refresh();
  }

  private void bindViews(View view) {
    // Must run before setEmptyView, which needs emptyContainer.
    initEmptyView();
    postListView = (SurfPostListView) view.findViewById(R.id.surfPostListView);
    postListView.setEmptyView(emptyContainer);
    setDropDownRefreshEnable(dropDownEnabled);
  }

  private void initEmptyView() {
    View emptyView = View.inflate(getContext(), R.layout.layout_images_staggered_empty, null);
    emptyContainer = emptyView.findViewById(R.id.emptyContainer);
    topIcon = (TextAwesome) emptyView.findViewById(R.id.taTopIcon);
    leftIcon = (TextAwesome) emptyView.findViewById(R.id.taLeftIcon);
    emptyTextView = (TextView) emptyView.findViewById(R.id.tvText);

    View innerContainer = emptyView.findViewById(R.id.emptyContentContainer);
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) innerContainer.getLayoutParams();
    params.topMargin = CKUtil.dip2px(80.0f);
    innerContainer.setLayoutParams(params);
  }

  private void rebindListeners() {
    postListView.setEventListener(this);
    postListView.setOnScrolledListener(this);
  }

  @Override
  public void onDropDownRefresh() {
    refresh();
  }

  /**
   * The loading spinner and text are shown only when the list is empty; with items present the
   * list stays visible during the reload.
   */
  protected final void refresh() {
    if (!hasRequestParams) {
      return;
    }
    if (postListView == null) {
      return;
    }

    if (postListView.isEmpty()) {
      emptyContainer.setOnClickListener(null);
      topIcon.setVisibility(View.GONE);
      leftIcon.setVisibility(View.VISIBLE);
      // The animator is created once and reused on later refreshes.
      if (loadingAnimator == null) {
        loadingAnimator = AnimatorUtil.getLoadingAnimator(leftIcon);
      }
      AnimatorUtil.startAnimator(loadingAnimator);
      emptyTextView.setText(R.string.loading);
    }

    requestPage(FIRST_PAGE, true);
  }

  @Override
  public void loadMore() {
    if (!hasMore || loading) {
      return;
    }
    requestPage(pageIndex + 1, false);
  }

  /**
   * A refresh skips both guards, so it starts a new page-1 request even while another request is
   * pending. A load-more may only move forward: with pageIndex 3, requestPage(3, false) returns
   * without a request.
   */
  private void requestPage(int page, boolean refresh) {
    if (!refresh && loading) {
      return;
    }
    if (!refresh && pageIndex >= page) {
      return; // 不是refresh的时候 不能请求更早的数据
    }

    // The footer is only updated when the list has items; an empty list uses the empty view
    // instead.
    if (!postListView.isEmpty()) {
      if (refresh) {
        String footerText = getResources().getString(hasMore ? R.string.load_more : R.string.no_more);
        postListView.refreshFooterView(false, footerText, hasMore, !hasMore);
      } else {
        postListView.refreshFooterView(true, getResources().getString(R.string.loading), false, false);
      }
    }
    loading = true;
    pageIndex = page;
    requestData();
  }

  abstract void requestData();

  private void onPageLoadedWithFlag(PostsResultEntity entity, boolean hasLikedPosts) {
    onDataLoaded(entity, false, null);
  }

  /**
   * For subclasses without liked-post or uploader data: passes false and null.
   */
  final void onPageLoaded(PostsResultEntity entity) {
    onDataLoaded(entity, false, null);
  }

  /**
   * pageIndex is stepped back so the same page is asked for again. Example: if page 3 fails,
   * pageIndex becomes 2 and the next loadMore requests page 3. A failed page 1 leaves 0, and
   * refresh asks for page 1 again. With an empty list, the empty view becomes tappable and shows a
   * request or network error.
   */
  protected final void onLoadFailed() {
    loading = false;
    AnimatorUtil.stopAnimator(loadingAnimator);
    if (postListView.isEmpty()) {
      emptyContainer.setOnClickListener(emptyClickListener);
      topIcon.setVisibility(View.VISIBLE);
      leftIcon.setVisibility(View.GONE);
      emptyTextView.setText(NetworkMonitor.getInstance().isNetworkOK() ? R.string.request_fail_msg : R.string.network_error_msg);
    } else {
      String footerText = getResources().getString(NetworkMonitor.getInstance().isNetworkOK() ?
          R.string.request_fail_msg : R.string.network_error_msg);
      postListView.refreshFooterView(false, footerText, true, false);
    }
    postListView.onRequestFail();
    postListView.loadMoreComplete();
    pageIndex--;
  }

  /**
   * This listener is only attached in the failure state, and a tap on emptyContainer retries from
   * page 1.
   */
  private SingleClickListener emptyClickListener = new SingleClickListener(500) {
    @Override
    public void onSingleClick(View v) {
      if (v.getId() == R.id.emptyContainer) {
        refresh();
      }
    }
  };

  /**
   * The text is stored for onDataLoaded and applied at once if the view already exists.
   */
  public void setEmptyText(String emptyText) {
    this.emptyText = emptyText;
    if (emptyTextView != null) {
      this.emptyTextView.setText(emptyText);
    }
  }

  public void setDropDownRefreshEnable(boolean enabled) {
    this.dropDownEnabled = enabled;
    if (postListView != null) {
      postListView.setDropDownRefreshEnable(enabled);
    }
  }

  /**
   * Empty scroll hooks that subclasses may override.
   */
  @Override
  public void onScrollStateChanged(int scrollState, int currentFirstVisibleItem) {

  }

  @Override
  public void onScrolled(int currentFirstVisibleItem) {

  }
}
