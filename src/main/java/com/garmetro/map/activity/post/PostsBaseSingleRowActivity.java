/*
 * Base screen for lists of posts shown as single-row cells, with a full-screen zoomable image
 * viewer laid over the list. Subclasses supply the views through initViews, which onInternalCreate
 * calls before it wires the back button and the viewer, so those fields must be set by then. Cell
 * callbacks open other screens, run the like, unlike, delete and re-edit flows, and resolve link
 * taps through the server. Delete, like and unlike first check AccountManager and otherwise offer
 * a WeChat login. Link taps share pendingUrl and a lazily built progress bar, and back presses
 * close the viewer before tearing anything down.
 */
package com.garmetro.map.activity.post;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.activity.CKWebActivity;
import com.garmetro.map.adapter.PostListAdapter;
import com.garmetro.map.entity.BriefPoiEntity;
import com.garmetro.map.entity.posts.PostEntity;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.network.api.PostApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.BottomDialog;
import com.garmetro.map.view.CkWebMoreOptionView;
import com.garmetro.map.view.ListViewWithPlaceHolderLayout;
import com.garmetro.map.view.OverScrollListView;
import com.garmetro.map.view.post.ForegroundViewForSingleRowPost;
import com.garmetro.map.view.post.PostSingleRowListCellView;
import com.garmetro.map.view.post.ZoomableImageHorizontalListView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

/**
 * Takes cell taps through CellActionListener and viewer events through ImageListEventListener, so
 * one instance drives both the list and the overlay.
 */
public abstract class PostsBaseSingleRowActivity
extends BaseStatelessActivity
implements PostSingleRowListCellView.CellActionListener,
        ZoomableImageHorizontalListView.ImageListEventListener {

    /**
     * Holds the listed posts; deletePost removes rows from it by position, and onBackPressed
     * clears it before leaving.
     */
    protected PostListAdapter adapter;
    protected ListViewWithPlaceHolderLayout listLayout;
    protected OverScrollListView listView;
    protected View backButton;
    /**
     * Whether this view is GONE is the only record of whether the image viewer is open;
     * onBackPressed reads it to decide what a back press does.
     */
    protected ZoomableImageHorizontalListView imageListView;
    protected ForegroundViewForSingleRowPost foregroundView;

    /**
     * Url of the link request now in flight, or null when none; it blocks repeat taps and lets
     * stale callbacks recognise themselves.
     */
    public String pendingUrl;
    /**
     * Built on the first showProgress and added to the content root; onBackPressed removes and
     * nulls it, so a later show builds a new one.
     */
    private ProgressBar progressBar;


    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        // Must run first, because the lines below dereference imageListView and backButton, which
        // only a subclass's initViews assigns.
        initViews();
        CKUtil.setStatusBarColor(getWindow(), getResources().getColor(R.color.white), true);

        // Overlay drawn on the viewer; onImageClicked hands it the post and onSelectedChanged
        // keeps its index in step with swipes.
        foregroundView = new ForegroundViewForSingleRowPost(this);
        imageListView.setForegroundView(foregroundView);

        backButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                PostsBaseSingleRowActivity.this.onBackPressed();
            }
        });
        imageListView.setEventListener(this);
        // Any tap on the viewer area dismisses it.
        imageListView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                hideImageViewer();
            }
        });
    }

    /**
     * Empty by default; subclasses override it to set the content view and the views used here.
     */
    protected void initViews() {}

    @Override
    public final void onInternalDestroy() {}

    private void bindListeners() {
        backButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                PostsBaseSingleRowActivity.this.onBackPressed();
            }
        });
        imageListView.setEventListener(this);
        imageListView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                hideImageViewer();
            }
        });
    }

    /**
     * Undoes showImageViewer: brings back the status bar, hides the viewer and restores the
     * default navigation bar colour.
     */
    private void hideImageViewer() {
        showStatusBar();
        imageListView.setVisibility(View.GONE);
        setNavBarBgToDefaultColor();
    }

    /**
     * Hides the status bar and tints the navigation bar taupe while the viewer covers the screen.
     */
    private void showImageViewer() {
        hideStatusBar();
        imageListView.setVisibility(View.VISIBLE);
        setNavBarBgColor(R.color.taupe);
    }

    @Override
    public void onSelectedChanged(int arrayPosition, Object data) {
        // Keeps the overlay on the image shown; swiping from the first image to the second calls
        // this with 1.
        foregroundView.setCurrentPosition(arrayPosition);
    }

    @Override
    public void onSwipeRelease(float downX) {
        // Any swipe release closes the viewer; downX is not consulted.
        hideImageViewer();
    }

    @Override
    public void onAlphaChanged(float alpha) {

    }

    @Override
    public void onZoomableDraweeViewClicked() {
        hideImageViewer();
    }

    ///////////////////
    // Events
    @Override
    public void onAvatarIconClicked(PostEntity post) {
        // A post with no uploader has no profile to open, so the tap is ignored.
        if (post.uploader != null) {
            PostsForUserActivity.StartActivity(this, post.uploader);
        }
    }

    @Override
    public void onImageClicked(PostEntity post, int position) {
        // The viewer opens on the tapped asset: tapping a post's third image gives position 2, so
        // both overlay and list start at index 2 of post.assets.
        foregroundView.setPostEntity(post, position);
        imageListView.setData(ZoomableImageHorizontalListView.ZoomableImageListAdapter.Type.ASSET,
                post.assets, position);
        showImageViewer();
    }

    @Override
    public void onMoreActionBntClicked(final int position, final PostEntity post) {
        // Builds a two-option sheet with an empty title; re-edit asks only for confirmation, while
        // delete also needs a login.
        final BottomDialog.Builder builder = new BottomDialog.Builder(this)
                .setTitle("", Color.BLACK);
        builder.addOption(getResources().getString(R.string.re_edit),
                getResources().getColor(R.color.color_0076ff),
                new BottomDialog.OptionClickListener() {
                    @Override
                    public void onOptionClick() {
                        confirmReEdit(post);
                    }
                });
        builder.addOption("删除帖子",
                getResources().getColor(R.color.color_FF2D55),
                new BottomDialog.OptionClickListener() {
                    @Override
                    public void onOptionClick() {
                        // Login is checked when the delete option is tapped, not when the sheet
                        // opens.
                        if (AccountManager.getInstance().isLoggedIn()) {
                            confirmDeletePost(position, post);
                        } else {
                            showLoginReminder(BaseLoginHandler.LoginPurpose.DeletePost,
                                    R.string.post_delete_login_reminder_text);
                        }
                    }
                });
        builder.create().show();
    }

    private void confirmDeletePost(final int position, final PostEntity post) {
        // Deletion starts only from this dialog's click listener; dismissing the dialog another
        // way does nothing.
        CKUtil.showAlertDialog(CKUtil.createCommonDialog(R.string.post_delete_text,
                R.string.cancel, R.string.delete,
                true, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deletePost(position, post);
            }
        }));
    }

    private void confirmReEdit(final PostEntity post) {
        CKUtil.showAlertDialog(CKUtil.createCommonDialog(R.string.post_re_edit_text,
                R.string.cancel, R.string.re_edit,
                true, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PostReEditActivity.startActivity(PostsBaseSingleRowActivity.this, post);
            }
        }));
    }

    private void deletePost(final int position, final PostEntity post) {
        // The outcome is reported by toast in every branch; only a successful response changes the
        // list or the stored records.
        PostApi.deletePost(this, post.post_id, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
                CKUtil.logExceptionStacktrace("ResultCallback", e);
                CKUtil.showCenterShortToast(PostsBaseSingleRowActivity.this, "删除失败，请稍后重试");
            }

            @Override
            public void onResponse(CKHTTPJsonResponse resp) {
                if (resp.isRespOK()) {
                    // Uses the position captured when the menu opened, so it assumes the list has
                    // not shifted since.
                    adapter.removeCell(position);
                    // Finishing when the last post goes avoids leaving an empty screen; the record
                    // removal and toast below still run after finish is called.
                    if (adapter.getData().isEmpty()) {
                        PostsBaseSingleRowActivity.this.finish();
                    }
                    RecordManager.postRecordManager().remove(post);
                    CKUtil.showCenterShortToast(PostsBaseSingleRowActivity.this, "删除成功");
                } else if (resp.needLogin()) {
                    // When the server asks for a login, its own message is shown instead of the
                    // generic failure text.
                    CKUtil.showCenterShortToast(PostsBaseSingleRowActivity.this, resp.msg);
                } else {
                    CKUtil.showCenterShortToast(PostsBaseSingleRowActivity.this, "删除失败，请稍后重试");
                }
            }
        });
    }

    @Override
    public void onTopicItemClicked(String topic, String topicID) {
        PostsForTopicActivity.startActivity(this, topic, topicID);
    }

    private void showLoginReminder(final BaseLoginHandler.LoginPurpose loginPurpose, int stringResId) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses the prompt first, then starts the login with the purpose that
                // triggered it, such as DeletePost or LikePost.
                dialog.dismiss();
                AccountManager.getInstance().loginWithWechat(loginPurpose, true);
            }
        };

        CKUtil.showAlertDialog(CKUtil.createCommonDialog(stringResId,
                R.string.cancel, R.string.wechat_login, true, this, listener));
    }

    private void showProgress() {
        // Hiding first lets repeat calls leave a single visible bar; with no content root nothing
        // is shown.
        hideProgress();
        ViewGroup content = getContentRoot();
        if (content == null) {
            return;
        }
        if (progressBar == null) {
            progressBar = new ProgressBar(this);
            content.addView(progressBar);
            // The cast needs the content root to hand out FrameLayout params; the bar is then
            // centred at 50 dp square.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
            lp.gravity = Gravity.CENTER;
            lp.height = CKUtil.dip2px(50);
            lp.width = CKUtil.dip2px(50);
            progressBar.setLayoutParams(lp);
        }
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLikeBntClicked(final PostEntity post, final PostSingleRowListCellView view) {
        if (AccountManager.getInstance().isLoggedIn()) {
            // The like callback trusts the server for the count but records the user's id locally
            // so the cell can show the liked state.
            PostApi.likePost(this, post.post_id, new PostApi.PostResultCallback<PostEntity>() {
                @Override
                public void onSuccess(PostEntity response) {
                    // Ignores a response for a different post, so a reply cannot change the wrong
                    // entity.
                    if (!post.post_id.equals(response.post_id)) {
                        return;
                    }
                    if (post.liked_user_ids == null) {
                        post.liked_user_ids = new ArrayList<>(1);
                    }
                    // Appends the current user's id, creating the list on first like; liked_count
                    // comes from the response rather than being incremented here.
                    post.liked_user_ids.add(AccountManager.getInstance().getUserCKID());
                    post.liked_count = response.liked_count;
                    // Writes the changed post back to the stored records before redrawing the
                    // cell, so other screens reading the records see the new state.
                    PostApi.replacePostRecord(post, true);
                    view.refreshLikeStatus(post);
                }

                @Override
                public void onFail(Exception e) {
                    // Online failures show the exception text, or a generic message when it is
                    // null; offline failures always show the no-network message. Both are logged.
                    if (NetworkMonitor.getInstance().isNetworkOK()) {
                        CKUtil.showCenterShortToast(PostsBaseSingleRowActivity.this,
                                e == null ? getResources().getString(R.string.request_fail_msg) : e.getMessage());
                    } else {
                        CKUtil.showCenterShortToast(PostsBaseSingleRowActivity.this,
                                getResources().getString(R.string.no_network_error_msg));
                    }
                    CKUtil.logExceptionStacktrace("PostResultCallback", e);
                }
            });
        } else {
            showLoginReminder(BaseLoginHandler.LoginPurpose.LikePost,
                    R.string.post_like_login_reminder_text);
        }
    }

    @Override
    public void onUnlikeBntClicked(final PostEntity post, final PostSingleRowListCellView view) {
        if (AccountManager.getInstance().isLoggedIn()) {
            PostApi.unlikePost(this, post.post_id, new PostApi.PostResultCallback<PostEntity>() {
                @Override
                public void onSuccess(PostEntity response) {
                    if (!post.post_id.equals(response.post_id)) {
                        return;
                    }
                    // With no liked list, or without the user's id in it, the method returns, so
                    // the server's count is not applied and nothing is stored.
                    if (post.liked_user_ids == null) {
                        return;
                    }
                    if (!post.liked_user_ids.contains(AccountManager.getInstance().getUserCKID())) {
                        return;
                    }
                    post.liked_user_ids.remove(AccountManager.getInstance().getUserCKID());
                    post.liked_count = response.liked_count;
                    PostApi.replacePostRecord(post, true);
                    view.refreshLikeStatus(post);
                }

                @Override
                public void onFail(Exception e) {
                    if (NetworkMonitor.getInstance().isNetworkOK()) {
                        CKUtil.showCenterShortToast(PostsBaseSingleRowActivity.this,
                                e == null ? getResources().getString(R.string.request_fail_msg) : e.getMessage());
                    } else {
                        CKUtil.showCenterShortToast(PostsBaseSingleRowActivity.this,
                                getResources().getString(R.string.no_network_error_msg));
                    }
                    CKUtil.logExceptionStacktrace("PostResultCallback", e);
                }
            });
        } else {
            showLoginReminder(BaseLoginHandler.LoginPurpose.LikePost,
                    R.string.post_unlike_login_reminder_text);
        }
    }

    @Override
    public void onBindLocRegionClicked(String postId, String assetId, String areaCode, String cityCode) {
        // Opens the region's post list, passing "post" plus the ids of the post and asset that
        // were tapped.
        PostsForRegionActivity.startActivity(this, "post", areaCode, cityCode, postId, assetId);
    }

    @Override
    public void onBindLocPoiClicked(String postId, String assetId, BriefPoiEntity poi) {
        PostsForPoiActivity.startActivity(this, "post", poi.areacode, poi.citycode, poi.id, postId, assetId);
    }

    @Override
    public void onUrlClicked(final PostEntity post, String url) {
        // A repeat tap on the link already in flight is dropped. Tapping link A and then B sets
        // pendingUrl to B, so A's callback later fails isRequestCurrent and is ignored.
        if (!TextUtils.isEmpty(pendingUrl) && pendingUrl.equals(url)) {
            return;
        }
        pendingUrl = url;
        showProgress();
        // The callback is built with the url; isRequestCurrent compares its tag with pendingUrl.
        PostApi.clickPostLink(this, post.post_id, url, new ResultCallback<CKHTTPJsonResponse>(url){
            @Override
            public void onError(Request request, Exception e) {
                if (!isRequestCurrent()) {
                    return;
                }
                hideProgress();
                // Clearing pendingUrl lets the same link be tapped again after a failure.
                pendingUrl = null;
                CKUtil.showCenterShortToast(getApplicationContext(),
                        NetworkMonitor.getInstance().isNetworkOK() ? e.getMessage() :
                                PostsBaseSingleRowActivity.this.getResources().getString(R.string.no_network_error_msg));
            }

            @Override
            public void onResponse(CKHTTPJsonResponse resp) {
                if (!isRequestCurrent()) {
                    return;
                }
                hideProgress();
                // Cleared before the result is read, so a bad action or server error still lets
                // the user retry the link.
                pendingUrl = null;
                if (resp.isRespOK()) {
                    JSONObject data = resp.data;
                    String action = data.getString("action");
                    // Only the "webview" action is handled; anything else gets a toast asking the
                    // user to update the app.
                    if (!"webview".equals(action)) {
                        CKUtil.showCenterShortToast(getApplicationContext(), "暂不支持的操作，请更新您的应用");
                        return;
                    }
                    String url = data.getString("link");
                    // Refresh is always offered, and copy and open-in-browser only when the server
                    // allows them, so at most three options are added.
                    List<CkWebMoreOptionView.Type> types = new ArrayList<>(3);
                    types.add(CkWebMoreOptionView.Type.Refresh);
                    if (data.getBooleanValue("can_copy")) {
                        types.add(CkWebMoreOptionView.Type.CopyUrl);
                    }
                    if (data.getBooleanValue("can_open_system")) {
                        types.add(CkWebMoreOptionView.Type.OpenInBrowser);
                    }
                    // The server-supplied link goes through BaseRequest.getRequestUrl before it is
                    // opened in the in-app web screen.
                    CKWebActivity.startGeneralActivity(PostsBaseSingleRowActivity.this,
                            BaseRequest.getRequestUrl(url, null),
                            true, types, null);
                } else {
                    CKUtil.showCenterShortToast(getApplicationContext(), resp.msg);
                }
            }

            private boolean isRequestCurrent() {
                // A null tag never matches, so such a callback is always treated as stale.
                return tag != null && tag.equals(pendingUrl);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The progress bar is torn down and requests tagged with this activity are cancelled on
        // every back press, even one that only closes the viewer.
        hideProgress();
        ViewGroup content = getContentRoot();
        if (content != null && progressBar != null) {
            content.removeView(progressBar);
            progressBar = null;
        }
        BaseRequest.cancelRequests(this);

        // While the viewer is open, back closes it and the activity stays.
        if (imageListView.getVisibility() != View.GONE) {
            hideImageViewer();
            return;
        }

        if (adapter != null) {
            // The adapter may be null if a subclass never set it, so it is cleared only when
            // present, just before the default back handling runs.
            adapter.clear();
        }
        super.onBackPressed();
    }

}
