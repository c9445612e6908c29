/*
 * Shows the posts linked to one place, fetched page by page through PostApi, under a list header
 * with the place's image, name, expandable description and favorite and map buttons. startActivity
 * packs six string extras; onInternalCreate reads them back and passes them unchanged into every
 * page request. The first page's response supplies the place entity that binds the header and
 * enables the favorite and map actions, while later pages only append posts. requestTime stamps
 * the newest request so late callbacks are dropped, and scrolling fades the header's title and
 * buttons into the fixed title bar.
 */
package com.garmetro.map.activity.post;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.cache.PoiManager;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.posts.PoiPostsResultEntity;
import com.garmetro.map.manager.FavoriteManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.network.ReportApi;
import com.garmetro.map.network.api.PostApi;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.AnimatorUtil;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.KeyboardUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.MoreTextView;
import com.garmetro.map.view.SurfPostListView;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.surf.SurfPushPostBnt;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Acts as its own listener for the description's expand and collapse state, the list's load-more
 * and refresh events, and list scrolling.
 */
public class PostsForPoiActivity extends BaseStatelessActivity implements MoreTextView.StatusListener,
                                                                         SurfPostListView.EventListener,
                                                                         SurfPostListView.ScrollListener {

    /**
     * Intent extra keys; startActivity and onInternalCreate must use the same keys for the values
     * to round-trip.
     */
    private static String KEY_FROM = "from";
    private static String KEY_AREA = "area";
    private static String KEY_CITY = "city";
    private static String KEY_PID = "pid";
    private static String KEY_POST_ID = "post_id";
    private static String KEY_ASSET_ID = "asset_id";

    /**
     * Number of the first page; only a response to this page binds the header and sets poi.
     */
    private static final int DEFAULT_PAGE = 1;

    /**
     * Last page number requested; 0 means nothing has been requested yet, and onRequestFailed
     * steps it back so the failed page can be asked for again.
     */
    private int page = 0;
    /**
     * Copied from the last successful response's has_more; refreshPosts resets it to true.
     */
    private boolean hasMore = true;
    /**
     * True while a page request is in flight, so that loadMore and loadPage ignore further
     * requests.
     */
    private boolean loadingMore;
    /**
     * elapsedRealtimeNanos stamp of the newest request; callbacks compare against it to tell
     * whether they are still current.
     */
    private long requestTime;
    /**
     * Null until page 1 succeeds; until then the favorite action returns early and
     * refreshFavoriteState shows the unfavorited look.
     */
    private FeatureEntity poi;

    /**
     * Any extra may be null and is stored as is; the slide-in animation is paired with the
     * slide-out in onBackPressed.
     */
    public static void startActivity(Activity activity, String from, String area, String city, String pid, String postId, String assetId) {
        Intent intent = new Intent(activity, PostsForPoiActivity.class);

        intent.putExtra(KEY_FROM, from);
        intent.putExtra(KEY_AREA, area);
        intent.putExtra(KEY_CITY, city);
        intent.putExtra(KEY_PID, pid);
        intent.putExtra(KEY_POST_ID, postId);
        intent.putExtra(KEY_ASSET_ID, assetId);

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_right_in, R.anim.anim_no);
    }

    private String from;
    private String area;
    private String city;
    private String pid;
    private String postId;
    private String assetId;


    /**
     * Created in code and handed to subTitle as its toggle; onStatusChanged switches its label
     * between expand and collapse.
     */
    private TextView retractableView;
    private TextView headerTitle;
    private TextView titleText;
    private TextView emptyText;
    private MoreTextView subTitle;

    private TextAwesome topIcon;
    private TextAwesome leftIcon;
    private TextAwesome titleFavoriteIcon;
    private TextAwesome favoriteIcon;

    private TextView favoriteText;

    private View favoriteContainer;
    private View mapCheckContainer;

    private SimpleDraweeView imageView;
    private SurfPostListView postListView;
    private SurfPushPostBnt pushPostBtn;
    private View titleMapCheckBtn;
    private View titleContainer;
    private View titleLine;
    private View titleRightLayout;
    private View emptyContainer;
    private View emptyContentContainer;
    private View btnsContainer;
    private View subTitleContainer;

    /**
     * Created lazily by the first refreshPosts on an empty list and reused on later refreshes.
     */
    private ObjectAnimator loadingAnimator;

    /**
     * Views and listeners are all wired before refreshPosts runs last, because that method and the
     * page callbacks touch the list, empty view and header fields.
     */
    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_post_poi_list);

        Intent intent = getIntent();
        from = intent.getStringExtra(KEY_FROM);
        area = intent.getStringExtra(KEY_AREA);
        city = intent.getStringExtra(KEY_CITY);
        pid = intent.getStringExtra(KEY_PID);
        postId = intent.getStringExtra(KEY_POST_ID);
        assetId = intent.getStringExtra(KEY_ASSET_ID);

        postListView = (SurfPostListView) findViewById(R.id.surfPostListView);
        pushPostBtn = (SurfPushPostBnt) findViewById(R.id.pushPostBnt);

        final View relativeTitleLayout = findViewById(R.id.relativeTitleLayout);
        RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) relativeTitleLayout.getLayoutParams();
        // The title bar takes the translucent-bar height and is padded by the status bar height so
        // its content sits below the status bar.
        titleLayoutParams.height = CKUtil.getTranslucentBarTitleHeight(this);
        relativeTitleLayout.setLayoutParams(titleLayoutParams);
        relativeTitleLayout.setPadding(relativeTitleLayout.getPaddingLeft(), relativeTitleLayout.getTop() + CKUtil.getStatusBarHeight(this),
                                       relativeTitleLayout.getPaddingRight(), relativeTitleLayout.getPaddingBottom());

        // title
        titleRightLayout = findViewById(R.id.titleRightLayout);
        titleFavoriteIcon = (TextAwesome) findViewById(R.id.titleFavoriteIcon);
        titleMapCheckBtn = findViewById(R.id.titleMapCheckBtn);
        // The title bar's right buttons, text and divider start invisible; onScrolled raises their
        // alpha as the header scrolls away.
        titleRightLayout.setAlpha(0);
        titleText = (TextView) findViewById(R.id.textTitle);
        titleText.setAlpha(0);
        titleLine = findViewById(R.id.titleLine);
        titleLine.setAlpha(0);

        // empty view
        View emptyView = View.inflate(this, R.layout.layout_images_staggered_empty, null);
        emptyContainer = emptyView.findViewById(R.id.emptyContainer);
        emptyContentContainer = emptyView.findViewById(R.id.emptyContentContainer);
        topIcon = (TextAwesome) emptyView.findViewById(R.id.taTopIcon);
        leftIcon = (TextAwesome) emptyView.findViewById(R.id.taLeftIcon);
        emptyText = (TextView) emptyView.findViewById(R.id.tvText);
        postListView.setEmptyView(emptyContainer);

        // header
        View header = View.inflate(this, R.layout.cell_poi_post_header, null);
        headerTitle = (TextView) header.findViewById(R.id.title);
        titleContainer = header.findViewById(R.id.titleContainer);
        subTitleContainer = header.findViewById(R.id.subTitleContainer);
        subTitle = (MoreTextView) header.findViewById(R.id.subTitle);

        // The description is cut to five lines, with the toggle placed below the text.
        retractableView = new TextView(this);
        retractableView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        retractableView.setTextColor(getResources().getColor(R.color.moonstone_blue));
        subTitle.setRetractableView(retractableView);
        subTitle.setEventListener(this);
        subTitle.setMaxLines(5);
        subTitle.setRetractableGravity(MoreTextView.RetractableGravity.VERTICAL);
        subTitle.setTextColor(getResources().getColor(R.color.taupe));

        imageView = (SimpleDraweeView) header.findViewById(R.id.iv);
        btnsContainer = header.findViewById(R.id.btnsContainer);
        favoriteContainer = header.findViewById(R.id.favoriteContainer);
        favoriteIcon = (TextAwesome) header.findViewById(R.id.taFavoriteIcon);
        favoriteText = (TextView) header.findViewById(R.id.tvFavorite);
        mapCheckContainer = header.findViewById(R.id.mapCheckContainer);

        imageView.setOnClickListener(clickListener);
        // The header scrolls as the list's first row, so the positions onScrolled reads from
        // titleContainer and btnsContainer are relative to the list content.
        postListView.addHeaderView(header);

        favoriteContainer.setOnClickListener(clickListener);

        titleFavoriteIcon.setOnClickListener(clickListener);
        mapCheckContainer.setOnClickListener(clickListener);
        titleMapCheckBtn.setOnClickListener(clickListener);
        pushPostBtn.setOnClickListener(clickListener);
        findViewById(R.id.awesomeTitleBack).setOnClickListener(clickListener);

        postListView.setEventListener(this);
        postListView.setOnScrolledListener(this);

        refreshPosts();
    }

    /**
     * One listener serves every click target and dispatches on view id; the emptyContainer case
     * only fires after onRequestFailed attaches it, since refreshPosts detaches it again.
     */
    private SingleClickListener clickListener = new SingleClickListener(500) {
        @Override
        public final void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.mapCheckContainer:
                case R.id.titleMapCheckBtn:
                    // poi may still be null here if page 1 has not arrived yet.
                    PostLocTagCheckActivity.startActivity(PostsForPoiActivity.this, poi);
                    break;
                case R.id.favoriteContainer:
                case R.id.titleFavoriteIcon:
                    onFavoriteClicked(poi);
                    break;
                case R.id.emptyContainer:
                    refreshPosts();
                    break;
                case R.id.pushPostBnt:
                    PostBaseActivity.startPostProcess(PostsForPoiActivity.this, "poi");
                    break;
                case R.id.awesomeTitleBack:
                    onBackPressed();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // The exit animation mirrors the slide-in set by startActivity.
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_no, R.anim.slide_right_out);
    }

    @Override
    public final void onInternalDestroy() {
        // Moving requestTime forward makes any callback that still arrives fail isCurrentRequest,
        // on top of cancelling the pending requests.
        requestTime = SystemClock.elapsedRealtimeNanos();
        BaseRequest.cancelRequests(this);
        if (loadingAnimator != null) {
            AnimatorUtil.stopAnimator(loadingAnimator);
        }
    }

    @Override
    public void loadMore() {
        if (loadingMore) {
            return;
        }
        if (!hasMore) {
            return;
        }
        loadPage(page + 1);
    }

    /**
     * Returns without a request when no more pages exist, the page was already requested, or a
     * request is running. For example, after page 1 fails, onRequestFailed moves page from 1 back
     * to 0, so a later loadPage(1) passes the page >= pageNumber check and retries.
     */
    private void loadPage(final int pageNumber) {
        if (!hasMore) {
            return;
        }
        if (page >= pageNumber) {
            return;
        }
        if (loadingMore) {
            return;
        }
        // With posts shown, the footer carries the loading message; with none, the empty view set
        // up by refreshPosts shows it instead.
        if (!postListView.isEmpty()) {
            // 底部显示"正在加载更多"
            postListView.refreshFooterView(true, getResources().getString(R.string.loading), false, false);
        }

        // State is set before the call: page advances ahead of the result, and the new stamp is
        // handed to the callback for the staleness check.
        loadingMore = true;
        page = pageNumber;
        requestTime = SystemClock.elapsedRealtimeNanos();
        PostApi.getPoiPostList(this, from, area, city, pid, postId, assetId, pageNumber, new PostApi.PostResultCallback<PoiPostsResultEntity>(requestTime) {
            @Override
            public final void onSuccess(PoiPostsResultEntity poiPostsResultEntity) {
                // A response to a superseded or cancelled request changes nothing, not even
                // loadingMore.
                if (!isCurrentRequest()) return;

                loadingMore = false;

                // Only the first page's location is used; it sets poi, fills the header and caches
                // the entity.
                if (pageNumber == DEFAULT_PAGE) {
                    poi = poiPostsResultEntity.location.poi;
                    bindLocation(poiPostsResultEntity.location);
                    PoiManager.getInstance().cacheFeatureEntity(poi);
                }
                // Every page is added with the poi taken from page 1.
                postListView.addData(poiPostsResultEntity, poi);
                postListView.loadMoreComplete();
                // The loading animation stops once a page has arrived.
                if (loadingAnimator != null && loadingAnimator.isRunning()) {
                    AnimatorUtil.stopAnimator(loadingAnimator);
                }
                // The footer reads load_more and offers loading when has_more is true, and no_more
                // otherwise; if the list is still empty, the spinner icon is hidden and the empty
                // view reads no_more.
                if (!postListView.isEmpty()) {
                    postListView.refreshFooterView(false, getResources().getString(poiPostsResultEntity.has_more ? R.string.load_more : R.string.no_more), poiPostsResultEntity.has_more, !poiPostsResultEntity.has_more);
                } else {
                    leftIcon.setVisibility(View.GONE);
                    emptyText.setText(R.string.no_more);
                }

                // has more
                hasMore = poiPostsResultEntity.has_more;
            }

            @Override
            public final void onFail(Exception e) {
                // As in onSuccess, a stale failure is ignored so it cannot undo the state of a
                // newer request.
                if (!isCurrentRequest()) return;

                loadingMore = false;
                CKUtil.logExceptionStacktrace("PostResultCallback", e);
                onRequestFailed();
            }

            // ignore responses of requests that were superseded or cancelled
            private boolean isCurrentRequest() {
                // Compares the stamp held by the callback with the activity's current requestTime.
                return extra != null && extra.equals(PostsForPoiActivity.this.requestTime);
            }
        });
    }

    /**
     * With an empty list, the error shows in the empty view, which becomes tappable to call
     * refreshPosts; otherwise it shows in the footer. The message depends on whether
     * NetworkMonitor reports the network as working.
     */
    private void onRequestFailed() {
        if (postListView.isEmpty()) { // show error view as list view is empty
            emptyContainer.setOnClickListener(clickListener);
            topIcon.setVisibility(View.VISIBLE);
            leftIcon.setVisibility(View.GONE);
            emptyText.setText(NetworkMonitor.getInstance().isNetworkOK() ? R.string.request_fail_msg : R.string.network_error_msg);
            centerEmptyView();
        } else {
            postListView.refreshFooterView(false, getResources().getString(NetworkMonitor.getInstance().isNetworkOK() ? R.string.request_fail_msg : R.string.network_error_msg), true, false);
        }

        postListView.loadMoreComplete();
        postListView.onRequestFail();
        // Undoes the early advance made in loadPage. For example, if page 3 fails, page drops to
        // 2, so the next loadMore asks for page 3 again.
        page--;
    }

    @Override
    public void onDropDownRefresh() {

    }

    /**
     * On an empty list, shows the loading state: the spinning icon, the loading text, and no click
     * handler, so taps do nothing while the request runs. It then clears both guards and asks for
     * page 1.
     */
    private void refreshPosts() {
        if (postListView.isEmpty()) {
            emptyContainer.setOnClickListener(null);
            topIcon.setVisibility(View.GONE);
            leftIcon.setVisibility(View.VISIBLE);

            if (loadingAnimator == null) {
                loadingAnimator = AnimatorUtil.getLoadingAnimator(leftIcon);
            }
            AnimatorUtil.startAnimator(loadingAnimator);

            emptyText.setText(R.string.loading);

            centerEmptyView();
        }
        hasMore = true;
        loadingMore = false;
        loadPage(DEFAULT_PAGE);
    }

    /**
     * A null location leaves the header unbound. Short descriptions are centred, and an empty
     * description hides its container.
     */
    private void bindLocation(final PoiPostsResultEntity.LocationEntity location) {
        if (location == null) return;

        subTitle.setTextGravity(location.is_short_desc ? Gravity.CENTER : Gravity.START);

        // header
        int imgSize = getResources().getDimensionPixelSize(R.dimen.image_list_icon_size);
        // The image is requested as a square of the list icon size.
        FrescoManager.setImageUri(imageView, location.img, imgSize, imgSize, null);

        String title = location.name;
        headerTitle.setText(title);

        // title
        titleText.setText(title);

        subTitleContainer.setVisibility(TextUtils.isEmpty(location.desc) ? View.GONE : View.VISIBLE);
        subTitle.setText(location.desc);

        // Runs after poi has been set, so the stars match the newly loaded place.
        refreshFavoriteState();
    }

    @Override
    public void onStatusChanged(MoreTextView.Status toStatus) {
        if (toStatus == MoreTextView.Status.OPENED) {
            retractableView.setText(R.string.collapse);
        } else {
            retractableView.setText(R.string.expand);
        }
    }

    @Override
    public void onScrolled(int scrollY) {
        // stick header背景
        int y1 = titleContainer.getBottom();
        int y2 = titleContainer.getTop();
        int height = y1 - y2;

        int bottom = scrollY - y2;

        // A zero-height container, as before layout, gives alpha 0 instead of dividing by zero.
        float alpha = height > 0 ? (float) (1.0 * bottom / height) : 0f;

        titleText.setAlpha(alpha);
        titleLine.setAlpha(alpha);
        titleContainer.setAlpha(1 - alpha);

        // 收藏和导航按钮
        int y3 = btnsContainer.getBottom();
        int y4 = btnsContainer.getTop();
        float microAlpha = 0f;
        if (y3 > y4) {
            if (scrollY > y3) {
                microAlpha = 1f;
            } else if (scrollY >= y4) {
                bottom = scrollY - y4;
                microAlpha = 1.0f * bottom / (y3 - y4);
            }
        }

        titleRightLayout.setAlpha(microAlpha);

        // Equal left and right margins keep the title centred. Once the right buttons are even
        // slightly visible, the margins widen to 113dp on each side to clear them.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
        int margin;
        if (microAlpha <= 0) {
            margin = getResources().getDimensionPixelSize(R.dimen.title_height_new);
        } else {
            margin = CKUtil.dip2px(113);
        }
        layoutParams.leftMargin = margin;
        layoutParams.rightMargin = margin;
        titleText.setLayoutParams(layoutParams);

    }

    @Override
    public void onScrollStateChanged(int scrollX, int scrollState) {

    }

    /**
     * Places the empty content at 40% of the screen height, less the title bar height and half the
     * content's height. For example, a 2000px screen, a 200px bar and 100px content give 800 - 200
     * - 50 = 550px.
     */
    private void centerEmptyView() {
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) emptyContentContainer.getLayoutParams();
        frameLayoutParams.topMargin = (int) (CKUtil.getScreenHeight(this) * 0.4 - CKUtil.getTranslucentBarTitleHeight(this) - frameLayoutParams.height / 2.0);
        emptyContentContainer.setLayoutParams(frameLayoutParams);
    }

    /**
     * If the place is already a favorite, removal waits for confirmation. With no poi loaded,
     * nothing happens. A custom location asks for a name first, and any other place is added at
     * once.
     */
    public void onFavoriteClicked(final FeatureEntity poi) {
        if (poi != null && FavoriteManager.getInstance().isFavorite(poi)) { // unfavorite
            View dialogView = View.inflate(this, R.layout.dialog_text_message, null);
            TextView textView = (TextView) dialogView.findViewById(R.id.textDialogMessage);
            textView.setText("您确定要取消收藏?");
            new AlertDialog.Builder(this, R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setView(dialogView)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The star display is refreshed only after confirming; cancelling
                            // leaves the favorite in place.
                            FavoriteManager.getInstance().remove(poi);
                            Analytics.sendPoiInfoActionEvent("unfavorite");
                            refreshFavoriteState();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        } else {
            // the poi is not loaded yet
            if (poi == null) {
                return;
            }
            if (poi.isCustomLocation()) {
                Analytics.onEvent("funnel_create_favorite_custom_poi", null);
                // The custom place is saved only after the user types a name, which replaces its
                // title before it is stored.
                final View inputView = View.inflate(this, R.layout.dialog_favorite_input, null);
                final EditText textView = (EditText) inputView.findViewById(R.id.edit_text);
                final AlertDialog dialog = new AlertDialog.Builder(this, R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setView(inputView)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Trimmed text is checked again here because the confirm button is
                                // enabled only while the trimmed text is non-empty.
                                String mark = textView.getText().toString().trim();
                                if (TextUtils.isEmpty(mark)) {
                                    return;
                                }
                                poi.updateTitle(mark);
                                // The city code comes from the map's current mode, not from the
                                // place's own data.
                                poi.updateCityCode(MainMapStatusManager.getMapModeCityCode());
                                FavoriteManager.getInstance().add(poi);
                                KeyboardUtil.hideImmForced();
                                Toast.makeText(PostsForPoiActivity.this, R.string.poi_favorite_hint_success, Toast.LENGTH_SHORT).show();
                                Analytics.onEvent("funnel_confirm_favorite_custom_poi", null);
                                Analytics.sendPoiInfoActionEvent("favorite");

                                refreshFavoriteState();

                                // The new name and the place's coordinates are reported after the
                                // favorite is stored locally.
                                ReportApi.reportFavoriteCustomPoi(poi.properties.id, mark, 0.0, poi.geometry.lat(), poi.geometry.lng());
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                KeyboardUtil.hideImmForced();
                            }
                        }).create();
                dialog.show();

                // getButton is read after show(), because an AlertDialog's buttons exist only once
                // it has been shown; confirm starts disabled and grey.
                final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setEnabled(false);
                button.setTextColor(ContextCompat.getColor(this, R.color.dialog_cancel_color));

                textView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String content = s.toString();

                        // Empty input is left-aligned and typed text is centred; the button
                        // enables and turns to the confirm colour only for non-blank text.
                        textView.setGravity(TextUtils.isEmpty(content) ? Gravity.START : Gravity.CENTER);

                        button.setEnabled(!TextUtils.isEmpty(content.trim()));
                        button.setTextColor(ContextCompat.getColor(PostsForPoiActivity.this, TextUtils.isEmpty(content.trim()) ? R.color.dialog_cancel_color : R.color.dialog_confirm_color));
                    }
                });

                // Asks for the keyboard when the dialog appears so the name field can be typed
                // into at once.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    showKeyboard(textView);
                }
                if (poi.isCustomLocation()) {
                    Analytics.sendUseCustomPoiEvent("favorite");
                }
            } else {

                // Ordinary places are favorited without a dialog and reported with an action
                // event.
                FavoriteManager.getInstance().add(poi);
                Toast.makeText(getApplicationContext(), R.string.poi_favorite_hint_success, Toast.LENGTH_SHORT).show();
                Analytics.sendPoiInfoActionEvent("favorite");
                CKUtil.recordActionEvent(poi, "favorite");

                refreshFavoriteState();
            }
        }
    }

    /**
     * Looks the place up by its properties id. Both star icons and the label switch together
     * between filled saffron and outlined grey, and a null poi always gives the unfavorited look.
     */
    final void refreshFavoriteState() {
        boolean isFavorite = (poi != null && FavoriteManager.getInstance().isFavorite(poi.properties.id));
        if (isFavorite) {
            favoriteText.setText(R.string.view_poi_detail_button_favorite);
            favoriteIcon.setText(R.string.fa_star);
            titleFavoriteIcon.setText(R.string.fa_star);
            favoriteIcon.setTextColor(getResources().getColor(R.color.deep_saffron));
            titleFavoriteIcon.setTextColor(getResources().getColor(R.color.deep_saffron));
        } else {
            favoriteText.setText(R.string.view_poi_detail_button_un_favorite);
            favoriteIcon.setText(R.string.fa_star_o);
            titleFavoriteIcon.setText(R.string.fa_star_o);
            favoriteIcon.setTextColor(getResources().getColor(R.color.dim_gray));
            titleFavoriteIcon.setTextColor(getResources().getColor(R.color.dim_gray));
        }
    }

}
