/*
 * Shows the user's post messages as a paged list, with full-screen loading, empty and error states
 * while the list has nothing in it. The screen the page was opened from decides whether the
 * request asks for comments only. Paging is tracked by currentPage, hasMore and requesting.
 * loadPage advances currentPage and sends one request, and each callback carries the page it asked
 * for and is ignored if currentPage has since changed. A failure steps currentPage back, so the
 * same page is asked for again. Results and errors go to the full-screen states while the list is
 * empty, and to the list footer otherwise.
 */
package com.garmetro.map.activity.post;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.entity.posts.PostMsgListResultEntity;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.network.api.PostApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.AnimatorUtil;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.PostMsgListView;
import com.garmetro.map.view.TextAwesome;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.Serializable;

import okhttp3.Request;

public class PostMsgListActivity extends BaseStatelessActivity implements PostMsgListView.PostMsgListener {

    /** 开启该页面类型的枚举 */
    public enum From implements Serializable {
        /**
         * Opening from the unread message reminder limits the request to comments.
         */
        UserHomeUnreadMessageReminder,
        UserHomeMessageEntrance
    }

    private static final String NO_MSG_IMAGE_URL = "http://static.maps.example/image/misc/no_msg.jpg";
    /**
     * Pages are numbered from 1, and currentPage starts at 0, so the first loadPage(1) is not
     * skipped.
     */
    private static final int FIRST_PAGE = 1;
    private static final String OPENED_FROM_EXTRA = "opened_from";

    private TextAwesome titleBack;
    PostMsgListView msgListView;

    View errorEmptyContainer;
    View msgEmptyContainer;
    View msgEmptyView;
    SimpleDraweeView emptyImage;
    ObjectAnimator loadingAnimator;
    /**
     * Side length in pixels of the square empty-state image.
     */
    int imageSize;
    TextAwesome topIcon;
    TextAwesome leftIcon;
    private TextView emptyText;

    /**
     * Last page requested; each callback compares its tag with this value.
     */
    private int currentPage;
    private From openedFrom;
    /**
     * Copied from the last response's has_more; once it is false, loadPage only shows the end
     * footer.
     */
    boolean hasMore = true;
    /**
     * True while a request is in flight, so onLoadMoreRequested does not start another.
     */
    private boolean requesting;

    /* 返回与重试的单击事件 */
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.awesomeTitleBack:
                    onBackPressed();
                    break;
                case R.id.errorEmptyViewContainer:
                    // Retry from the full-screen error state.
                    reloadFirstPage();
                    break;
            }
        }
    };

    public static void startActivity(Context context, From type) {
        Intent intent = new Intent(context, PostMsgListActivity.class);
        intent.putExtra(OPENED_FROM_EXTRA, type);
        context.startActivity(intent);
    }

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        CKUtil.setStatusBarColor(this.getWindow(), Color.WHITE, true);
        setContentView(R.layout.activity_post_msg_list);

        openedFrom = (From) getIntent().getSerializableExtra(OPENED_FROM_EXTRA);
        bindViews();
        bindListeners();
    }

    /** 初始化视图 */
    private void bindViews() {
        titleBack = findViewById(R.id.awesomeTitleBack);
        msgListView = findViewById(R.id.postMsgListView);
        initEmptyViews();
    }

    /** 初始化空视图 */
    private void initEmptyViews() {
        emptyImage = findViewById(R.id.emptyImage);
        // For example, on a screen 1080 pixels wide at 3 pixels per dp, 74 dp is 222 pixels, so
        // the image is 1080 - 444 = 636 pixels square.
        imageSize = CKUtil.getScreenWidth(this) - CKUtil.dip2px(74f) * 2;

        msgEmptyContainer = findViewById(R.id.msgEmptyContainer);
        msgEmptyView = findViewById(R.id.msgEmptyView);
        FrameLayout.LayoutParams emptyViewParams = (FrameLayout.LayoutParams) msgEmptyView.getLayoutParams();
        int layoutWithoutImageHeight = CKUtil.dip2px(60f);
        int titleHeight = getResources().getDimensionPixelSize(R.dimen.title_height_new);
        // With a 1920-pixel screen, the 636-pixel image, 60 dp of text (180 pixels) and a
        // 150-pixel title, the margin is (1920 - 636 - 180 - 150) / 2 - 150 = 327.
        emptyViewParams.topMargin = (CKUtil.getScreenHeight(this) - imageSize -
                layoutWithoutImageHeight - titleHeight) / 2 - titleHeight;
        msgEmptyView.setLayoutParams(emptyViewParams);

        errorEmptyContainer = findViewById(R.id.errorEmptyViewContainer);
        View emptyContainer = findViewById(R.id.emptyContentContainer);
        topIcon = findViewById(R.id.taTopIcon);
        leftIcon = findViewById(R.id.taLeftIcon);
        emptyText = findViewById(R.id.tvText);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) emptyContainer.getLayoutParams();
        // The loading and error content is centred in its container.
        layoutParams.gravity = Gravity.CENTER;
        emptyContainer.setLayoutParams(layoutParams);
    }

    /** 绑定监听器并加载第一页 */
    private void bindListeners() {
        titleBack.setOnClickListener(clickListener);
        msgListView.setEventListener(this);
        reloadFirstPage();
    }

    /** 重新加载列表 */
    private void reloadFirstPage() {
        // The full-screen loading state, with retry taps off until showRequestError attaches them
        // again, appears only while the list is empty; with data already shown, reloading is
        // silent.
        if (msgListView.isEmpty()) {
            // 进入加载状态
            errorEmptyContainer.setOnClickListener(null);
            topIcon.setVisibility(View.GONE);
            leftIcon.setVisibility(View.VISIBLE);
            if (loadingAnimator == null) {
                loadingAnimator = AnimatorUtil.getLoadingAnimator(leftIcon);
            }
            AnimatorUtil.startAnimator(loadingAnimator);
            emptyText.setText(R.string.loading);
            errorEmptyContainer.setVisibility(View.VISIBLE);
            msgEmptyView.setVisibility(View.GONE);
            msgEmptyContainer.setVisibility(View.VISIBLE);
        }
        // Does nothing while page 1 is current; after a first-page failure currentPage is back at
        // 0, so this reloads.
        loadPage(FIRST_PAGE);
    }

    /** 加载列表数据
     * @param page 根据Page判断是否加载、加载哪一页 */
    private void loadPage(int page) {
        if (!hasMore) {
            // 没有更多时显示“没有更多”但不进入加载状态
            msgListView.refreshFooterView(false, 0, false, true);
            return;
        }
        // Stops a page from being requested twice; for example, loadPage(2) returns at once while
        // currentPage is 2.
        if (currentPage >= page) {
            // 列表已经加载了
            return;
        }
        currentPage = page;
        requestMsgList();
    }

    /** 请求接口获取每页数据 */
    private void requestMsgList() {
        // Any other origin, including a missing extra, asks for all messages.
        final boolean forCommentOnly = openedFrom == From.UserHomeUnreadMessageReminder;
        requesting = true;
        // currentPage is given to the callback as its tag, which isRequestCurrent reads.
        PostApi.getPostMsgList(this, forCommentOnly, currentPage, new ResultCallback<CKHTTPJsonResponse>(currentPage) {
            @Override
            public void onError(Request request, Exception e) {
                if (!isRequestCurrent()) {
                    // 不是最新请求，不响应接口
                    return;
                }
                requesting = false;
                CKUtil.logExceptionStacktrace("ResultCallback", e);
                showRequestError();
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                if (!isRequestCurrent()) {
                    // 不是最新请求，不响应接口
                    return;
                }
                requesting = false;
                if (response.isRespOK()) {
                    // 请求正常
                    PostMsgListResultEntity data = JSON.toJavaObject(response.data, PostMsgListResultEntity.class);
                    showResult(data);
                } else {
                    // 请求失败：需要登录时Toast提示
                    if (response.needLogin()) {
                        CKUtil.showCenterShortToast(PostMsgListActivity.this, response.msg);
                    }
                    showRequestError();
                }
            }

            /** 标识当前请求是否是最新请求（是则需要响应接口，否则不响应）
             * @return true: 是最新请求 */
            private boolean isRequestCurrent() {
                if (tag == null) {
                    return false;
                }
                // For example, a response for page 2 that arrives after currentPage has become 3,
                // or has dropped back to 1, is ignored.
                return ((Integer) tag).intValue() == currentPage;
            }
        });
    }

    /** 请求结果处理 */
    protected final void showResult(PostMsgListResultEntity data) {
        // New messages are appended before the empty check, so emptiness covers every page loaded
        // so far.
        msgListView.addData(data.msgs);
        AnimatorUtil.stopAnimator(loadingAnimator);
        errorEmptyContainer.setOnClickListener(null);
        topIcon.setVisibility(View.GONE);
        leftIcon.setVisibility(View.GONE);

        if (msgListView.isEmpty()) {
            // listview空数据
            FrescoManager.setImageUri(emptyImage, NO_MSG_IMAGE_URL, imageSize, imageSize, null);
            msgEmptyView.setVisibility(View.VISIBLE);
            msgEmptyContainer.setVisibility(View.VISIBLE);
            errorEmptyContainer.setVisibility(View.GONE);
            msgListView.setVisibility(View.GONE);
        } else {
            // listview有数据
            msgListView.setVisibility(View.VISIBLE);
            msgEmptyContainer.setVisibility(View.GONE);

            if (!data.has_more) {
                // 列表无更多tip
                msgListView.refreshFooterView(false, 0, false, true);
                // When the first page is also the last, the no-argument footer refresh runs as
                // well.
                if (data.page == FIRST_PAGE) {
                    msgListView.refreshFooterView();
                }
            }
        }
        // Stored last, so the next loadPage or onLoadMoreRequested sees whether more pages exist.
        hasMore = data.has_more;
    }

    protected final void showRequestError() {
        AnimatorUtil.stopAnimator(loadingAnimator);
        if (msgListView.isEmpty()) {
            // 因错误有重试功能，需要离开加载状态
            msgEmptyContainer.setVisibility(View.GONE);
            errorEmptyContainer.setVisibility(View.VISIBLE);
            msgEmptyView.setVisibility(View.GONE);
            msgEmptyContainer.setVisibility(View.VISIBLE);
            errorEmptyContainer.setOnClickListener(clickListener);
            topIcon.setVisibility(View.VISIBLE);
            leftIcon.setVisibility(View.GONE);
            // Text and icon follow the network state: with the network up, a request-failed
            // message and an unknown icon; otherwise a network error message and a refresh icon.
            emptyText.setText(NetworkMonitor.getInstance().isNetworkOK() ?
                    R.string.request_fail_msg : R.string.network_error_msg);
            topIcon.setText(NetworkMonitor.getInstance().isNetworkOK() ?
                    R.string.fa_custom_unknown : R.string.fa_custom_refresh);
            msgListView.setVisibility(View.GONE);
        } else {
            // 有数据时在列表底部显示错误提示
            msgListView.setVisibility(View.VISIBLE);
            msgListView.refreshFooterView(false,
                    NetworkMonitor.getInstance().isNetworkOK() ? R.string.request_fail_msg : R.string.network_error_msg,
                    true, false);
        }
        // Rolls back the failed page, so the next load asks for it again; for example, a failed
        // page 3 leaves currentPage at 2, and the next load-more asks for 3.
        currentPage--;
    }

    @Override
    public void onScrolled(int scrollY) {}

    @Override
    public void onItemClick(PostMsgListResultEntity.PostMsgEntity entity) {
        // Opens the single post the message refers to, by its post id.
        PostsForSingleOneActivity.startActivity(this, entity.post.post_id, false, false);
    }

    @Override
    public void onLoadMoreRequested() {
        // Skipped while a request is running or after the last page.
        if (hasMore && !requesting) {
            // 还有更多时才加载下一页
            msgListView.refreshFooterView(true, R.string.loading, false, false);
            // The footer shows loading before the next page is requested.
            loadPage(currentPage + 1);
        }
    }

    @Override
    public final void onInternalDestroy() {}
}
