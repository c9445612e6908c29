/*
 * Shows a two-column staggered, paged wall of images and videos for one of three sources: a
 * preset, a brand account or a map location, chosen by a request mode read from the launching
 * intent. onInternalCreate builds the adapter with a header (title, thumbnail, description and
 * brand actions), a video banner header, a footer and an empty view, then asks ImagesManager for
 * page one. ImagesManager answers through onSuccess or onFail, which append items, update the
 * paging state and switch the empty view between loading and retry. The paging fields currentPage,
 * hasMore and requesting are shared by the first-page load, the adapter's load-more callback, the
 * footer tap and the empty-view retry. Scrolling fades the toolbar title in, and when enabled
 * slides a look-more badge out while scrolling and back in when the list is idle.
 */
package com.garmetro.map.activity.image;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.CKWebActivity;
import com.garmetro.map.activity.video.VideoActivity;
import com.garmetro.map.entity.images.AccountBriefEntity;
import com.garmetro.map.entity.images.ImageEntity;
import com.garmetro.map.entity.images.ImagesResultEntity;
import com.garmetro.map.entity.images.MediaEntity;
import com.garmetro.map.entity.video.VideoIntroEntity;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.ImagesManager;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.utils.AnimatorUtil;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.ListFooterView;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.video.VideoBannerPagerAdapter;
import com.garmetro.map.view.video.VideoBannerView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * The activity is its own item-click, load-more, account-click and request listener, so every
 * callback runs on this instance and reads the same paging and view fields.
 */
public class ImagesWallActivity extends BaseStatelessActivity implements BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.RequestLoadMoreListener,
        DoubleRowImagesListAdapter.AccountClickListener, ImagesManager.ImagesRequestListener {

    /**
     * Picks which ImagesManager request is sent, which part of the result feeds the header and the
     * from tag passed on image clicks; it travels in the intent as a Serializable under
     * EXTRA_REQUEST_MODE.
     */
    public enum RequestMode {
        PRESET, BRAND, LOCATION
    }

    /**
     * Passed to the adapter's setPreLoadNumber, so the next page is asked for before the user
     * reaches the very last item.
     */
    private static final int PRELOAD_NUMBER = 6;
    /**
     * Pages are numbered from 1; a currentPage of 0 means nothing has been requested yet or the
     * first request failed.
     */
    private static final int FIRST_PAGE = 1;
    private static final int CLICK_INTERVAL = 500;
    private static final int ANIMATION_DURATION = 300;

    public static final String TAG = "ImagesWallActivity";
    public static final String EXTRA_SHOW_LOOK_MORE = "show_look_more";
    public static final String EXTRA_LAT = "lat";
    public static final String EXTRA_LNG = "lng";
    public static final String EXTRA_ZOOM = "zoom";
    public static final String EXTRA_PS_ID = "ps_id";
    public static final String EXTRA_PS_FROM = "ps_from";
    public static final String EXTRA_BRAND_ID = "brand_id";
    public static final String EXTRA_REQUEST_MODE = "request_mode";

    /**
     * Stays null when the intent has no mode; requestImages then returns at once, so the wall
     * keeps showing its loading state.
     */
    private RequestMode requestMode;
    private DoubleRowImagesListAdapter adapter;


    TextView titleText;
    private TextView headerTitle;
    private TextView subTitleText;
    private SimpleDraweeView headerImage;
    View titleLine;
    View titleContainer;
    private View subTitleContainer;
    private View emptyContainer;
    private View emptyContentContainer;
    private TextAwesome topIcon;
    private TextView emptyText;

    private ObjectAnimator loadingAnimator;

    private RecyclerView recyclerView;

    View lookMoreContainer;
    private SimpleDraweeView lookMoreIcon;
    ObjectAnimator lookMoreAnimator;
    float lookMoreTranslation;

    private String officialUrl;

    private VideoBannerView videoBanner;

    private ListFooterView footerView;
    private View leftIcon;

    /**
     * Starts as NONE so the first animateLookMoreIn call always runs; IN and OUT then stop the
     * same slide from being restarted on every scroll event.
     */
    LookMoreState lookMoreState = LookMoreState.NONE;
    boolean showLookMore = false;
    String presetId = null;
    private String presetFrom = null;
    private String brandId = null;
    private String brandName = null;
    private double latitude;
    private double longitude;
    private double zoom;
    /**
     * Highest page requested so far; it is raised before the response arrives and lowered by one
     * in onFail so the failed page can be asked for again.
     */
    private int currentPage = 0;
    /**
     * Mirrors has_more from the last successful response; once false, requestImages only shows the
     * end footer.
     */
    private boolean hasMore = true;
    /**
     * Blocks overlapping load-more calls while a request is in flight; onSuccess and onFail both
     * clear it.
     */
    private boolean requesting = false;


    private SingleClickListener clickListener = new SingleClickListener(CLICK_INTERVAL) {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                // Retry from the empty view. currentPage and hasMore must be reset first, because
                // requestImages ignores a page not above currentPage and returns early when
                // hasMore is false.
                case R.id.emptyContainer:
                    currentPage = 0;
                    hasMore = true;
                    loadFirstPage();
                    break;
                case R.id.tvAssistant:
                    // brandName is filled only from the first brand page in onSuccess, so before
                    // that it is null; a false result shows a toast.
                    if (!ChatManager.getInstance().startAssistantChat(
                            ImagesWallActivity.this,
                            ChatManager.ChatFrom.BRAND,
                            brandName,
                            null)) {
                        Toast.makeText(CKMapApplication.getContext(), R.string.chat_with_assistant_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.tvShoppingMall:
                    // officialUrl is set from the account on the first brand page and is null
                    // until then.
                    CKWebActivity.startGeneralActivity(ImagesWallActivity.this, officialUrl, false, null);
                    break;
                case R.id.iv:
                    break;
                case R.id.awesomeTitleBack:
                    onBackPressed();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * All three load-more states point at the same root view of a custom layout, so the adapter
     * shows one view for loading, failed and ended; the loading and end texts are shown through
     * footerView.
     */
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

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        // readIntentExtras must run before the header is built, since the account tips visibility
        // below depends on requestMode.
        setContentView(R.layout.activity_images_wall);
        readIntentExtras();


        findViewById(R.id.awesomeTitleBack).setOnClickListener(clickListener);
        View title = findViewById(R.id.relativeTitleLayout);
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) title.getLayoutParams();
        // The title bar gets the height of a translucent-status-bar title, and its top padding
        // grows by the status bar height so its content sits below the status bar.
        llp.height = CKUtil.getTranslucentBarTitleHeight(this);
        title.setLayoutParams(llp);
        title.setPadding(title.getPaddingLeft(), title.getTop() + CKUtil.getStatusBarHeight(this), title.getPaddingRight(), title.getPaddingBottom());


        titleText = (TextView) findViewById(R.id.textTitle);
        // Toolbar title and divider start invisible; updateTitleAlpha fades them in as the header
        // title scrolls away.
        titleText.setAlpha(0);
        titleLine = findViewById(R.id.titleLine);
        titleLine.setAlpha(0);
        recyclerView = (RecyclerView) findViewById(R.id.gridview);
        StaggeredGridLayoutManager sglm = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(sglm);
        adapter = new DoubleRowImagesListAdapter(this);
        adapter.setOnItemClickListener(this);
        adapter.setEnableLoadMore(true);
        adapter.setPreLoadNumber(PRELOAD_NUMBER);
        adapter.setOnLoadMoreListener(this, recyclerView);
        View emptyView = View.inflate(this, R.layout.layout_images_staggered_empty, null);
        emptyContainer = emptyView.findViewById(R.id.emptyContainer);
        emptyContentContainer = emptyView.findViewById(R.id.emptyContentContainer);
        topIcon = (TextAwesome) emptyView.findViewById(R.id.taTopIcon);
        leftIcon = emptyView.findViewById(R.id.taLeftIcon);
        emptyText = (TextView) emptyView.findViewById(R.id.tvText);
        // The empty container is shown while the adapter has no items and serves both as the
        // loading view and the retry view.
        adapter.setEmptyView(emptyContainer);
        View headerView = View.inflate(this, R.layout.cell_image_staggered_header, null);
        headerTitle = (TextView) headerView.findViewById(R.id.title);
        titleContainer = headerView.findViewById(R.id.titleContainer);
        subTitleContainer = headerView.findViewById(R.id.subTitleContainer);
        subTitleText = (TextView) headerView.findViewById(R.id.subTitle);
        headerImage = (SimpleDraweeView) headerView.findViewById(R.id.iv);
        // The brand actions (shopping mall, assistant chat) appear only in BRAND mode.
        headerView.findViewById(R.id.accountTipsContainer).setVisibility(requestMode == RequestMode.BRAND ? View.VISIBLE : View.GONE);
        headerView.findViewById(R.id.tvShoppingMall).setOnClickListener(clickListener);
        headerView.findViewById(R.id.tvAssistant).setOnClickListener(clickListener);
        headerImage.setOnClickListener(clickListener);
        adapter.addHeaderView(headerView);
        videoBanner = (VideoBannerView) View.inflate(this, R.layout.cell_video_banner_view, null);
        adapter.addHeaderView(videoBanner);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) videoBanner.getLayoutParams();
        // The banner spans the screen width minus 16dp on each side at 16:9; the integer division
        // truncates first, e.g. a width of 1048 px gives 1048 / 16 = 65, times 9 = 585 px.
        lp.width = CKUtil.getScreenWidth(this) - CKUtil.dip2px(16f) * 2;
        lp.height = lp.width / 16 * 9;
        videoBanner.setLayoutParams(lp);
        // Stays hidden until showVideoBanner receives videos for the first page.
        videoBanner.setVisibility(View.GONE);
        footerView = new ListFooterView(this);
        // Tapping the footer asks for the next page again through onLoadMoreRequested, so the same
        // hasMore and requesting guards apply.
        footerView.setOnSingleClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                onLoadMoreRequested();
            }
        });
        adapter.addFooterView(footerView);
        adapter.setLoadMoreView(loadMoreView);

        recyclerView.setAdapter(adapter);

        // loadFirstPage needs the adapter and empty view built above, and bindScrollListeners
        // needs titleContainer and videoBanner, so these calls come last.
        loadFirstPage();
        bindScrollListeners();
        initLookMore();
    }



    @Override
    public void onPause() {
        // The banner is told its parent is hidden on pause and visible again on resume.
        if (videoBanner != null) {
            videoBanner.onParentVisibilityChanged(false);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (videoBanner != null) {
            // When the value from getVideoActivityDismissedFor names the preset-banner entry
            // point, the banner moves on to its next item before resuming.
            if (VideoActivity.EnterFrom.PRESET_BANNER.getFrom().equals(getVideoActivityDismissedFor())) {
                videoBanner.switchToNextItem();
            }
            videoBanner.onParentVisibilityChanged(true);
        }
        super.onResume();
    }

    private void readIntentExtras() {

        Intent intent = getIntent();
        // Read before the extras check so the look-more flag still applies when no request mode is
        // given.
        showLookMore = intent.getBooleanExtra(EXTRA_SHOW_LOOK_MORE, false);
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        // A missing bundle or mode leaves requestMode null and every source id unset.
        RequestMode requestMode = (RequestMode) extras.getSerializable(EXTRA_REQUEST_MODE);
        if (requestMode == null) {
            return;
        }
        this.requestMode = requestMode;
        switch (requestMode) {
            case BRAND:
                brandId = intent.getStringExtra(EXTRA_BRAND_ID);
                break;
            case PRESET:
                presetId = intent.getStringExtra(EXTRA_PS_ID);
                presetFrom = intent.getStringExtra(EXTRA_PS_FROM);
                break;
            case LOCATION:
                // Missing coordinates or zoom fall back to 0.
                longitude = intent.getDoubleExtra(EXTRA_LNG, 0);
                latitude = intent.getDoubleExtra(EXTRA_LAT, 0);
                zoom = intent.getDoubleExtra(EXTRA_ZOOM, 0);
                break;
            default:
                break;
        }
    }

    private void initListView() {
        StaggeredGridLayoutManager sglm = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(sglm);
        adapter = new DoubleRowImagesListAdapter(this);
        adapter.setOnItemClickListener(this);
        adapter.setEnableLoadMore(true);
        adapter.setPreLoadNumber(PRELOAD_NUMBER);
        adapter.setOnLoadMoreListener(this, recyclerView);
        initEmptyView();

        adapter.setEmptyView(emptyContainer);
        View headerView = View.inflate(this, R.layout.cell_image_staggered_header, null);
        headerTitle = (TextView) headerView.findViewById(R.id.title);
        titleContainer = headerView.findViewById(R.id.titleContainer);
        subTitleContainer = headerView.findViewById(R.id.subTitleContainer);
        subTitleText = (TextView) headerView.findViewById(R.id.subTitle);
        headerImage = (SimpleDraweeView) headerView.findViewById(R.id.iv);
        headerView.findViewById(R.id.accountTipsContainer).setVisibility(requestMode == RequestMode.BRAND ? View.VISIBLE : View.GONE);
        headerView.findViewById(R.id.tvShoppingMall).setOnClickListener(clickListener);
        headerView.findViewById(R.id.tvAssistant).setOnClickListener(clickListener);
        headerImage.setOnClickListener(clickListener);
        adapter.addHeaderView(headerView);
        videoBanner = (VideoBannerView) View.inflate(this, R.layout.cell_video_banner_view, null);
        adapter.addHeaderView(videoBanner);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) videoBanner.getLayoutParams();
        lp.width = CKUtil.getScreenWidth(this) - CKUtil.dip2px(16f) * 2;
        lp.height = lp.width / 16 * 9;
        videoBanner.setLayoutParams(lp);
        videoBanner.setVisibility(View.GONE);
        footerView = new ListFooterView(this);
        footerView.setOnSingleClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                onLoadMoreRequested();
            }
        });
        adapter.addFooterView(footerView);
        adapter.setLoadMoreView(loadMoreView);

        recyclerView.setAdapter(adapter);
    }

    private void initEmptyView() {
        View emptyView = View.inflate(this, R.layout.layout_images_staggered_empty, null);
        emptyContainer = emptyView.findViewById(R.id.emptyContainer);
        emptyContentContainer = emptyView.findViewById(R.id.emptyContentContainer);
        topIcon = (TextAwesome) emptyView.findViewById(R.id.taTopIcon);
        leftIcon = emptyView.findViewById(R.id.taLeftIcon);
        emptyText = (TextView) emptyView.findViewById(R.id.tvText);
    }

    private void initLookMore() {
        if (!showLookMore) {
            return;
        }
        lookMoreContainer = findViewById(R.id.lookMoreContainer);
        lookMoreContainer.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
            }
        });
        lookMoreContainer.setVisibility(View.VISIBLE);
        lookMoreTranslation = getResources().getDimensionPixelSize(R.dimen.image_map_look_more_translation_distance);

        lookMoreIcon = (SimpleDraweeView) findViewById(R.id.icon);
        // The animator's values are replaced on each start by animateLookMoreIn or
        // handleScrollState, so one animator serves both directions.
        lookMoreAnimator = ObjectAnimator.ofFloat(lookMoreContainer, "translationX", 0, 0);
        animateLookMoreIn();
    }

    private void bindScrollListeners() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Running sum of dy, i.e. the distance scrolled down from the top since the listener
            // was added.
            int scrollOffset;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                handleScrollState(newState);
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrollOffset += dy;
                updateTitleAlpha(scrollOffset);
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        videoBanner.setOnItemClickListener(new VideoBannerPagerAdapter.OnItemClickListener() {
            @Override
            public void onItemClickListener(VideoIntroEntity videoIntroEntity) {
                // Banner clicks open VideoActivity tagged with the preset-banner entry point,
                // which onResume checks to move the banner on.
                VideoActivity.startActivity(ImagesWallActivity.this, videoIntroEntity.id, VideoActivity.PlayInfoFrom.PRESET_BANNER.getFrom(), VideoActivity.EnterFrom.PRESET_BANNER.getFrom(), presetId);
            }
        });
    }

    private void loadFirstPage() {
        // The loading state is shown only while the list is empty; the retry click is removed so a
        // tap during loading does not start a second request.
        if (adapter.isEmpty()) {
            emptyContainer.setOnClickListener(null);
            topIcon.setVisibility(View.GONE);
            leftIcon.setVisibility(View.VISIBLE);
            // The loading animator is created once and reused for later loads.
            if (loadingAnimator == null) {
                loadingAnimator = AnimatorUtil.getLoadingAnimator(leftIcon);
            }
            AnimatorUtil.startAnimator(loadingAnimator);
            emptyText.setText(R.string.loading);
            centerEmptyContent();
        }
        // Ignored by requestImages when currentPage is already 1 or more, which is why the
        // empty-view retry resets currentPage to 0 first.
        requestImages(FIRST_PAGE);
    }

    private void requestImages(int page) {
        if (requestMode == null) {
            return;
        }

        if (!hasMore) {
            footerView.showNoMoreView();
            return;
        }

        // Drops pages already asked for: with currentPage 2, a request for page 2 returns here
        // while page 3 goes ahead.
        if (currentPage >= page) {
            return;
        }

        // Set before the call so a duplicate load-more in the meantime is rejected; onFail lowers
        // it again.
        currentPage = page;
        requesting = true;

        switch (requestMode) {
            case PRESET:
                ImagesManager.requestPresetImages(presetId, presetFrom, page, this);
                break;
            case BRAND:
                ImagesManager.requestBrandImages(brandId, page, this);
                break;
            case LOCATION:
                ImagesManager.requestLocationImages(latitude, longitude, zoom, this, page);
                break;
            default:
                break;
        }
    }

    /**
     * Alpha is (scrolled distance minus header top) divided by header bottom and is not clamped
     * here; e.g. top 40, bottom 200 and 140 px scrolled gives 0.5, so toolbar title and header
     * title are both half visible. A header of zero height keeps alpha at 0.
     */
    private void updateTitleAlpha(int scrollHeight) {
        int top = titleContainer.getTop();
        int bottom = titleContainer.getBottom();
        float alpha = 0;

        if (bottom - top > 0) {
            alpha = (float) ((scrollHeight - top) * 1.0 / bottom);
        }

        titleText.setAlpha(alpha);
        titleLine.setAlpha(alpha);
        titleContainer.setAlpha(1 - alpha);
    }

    private void centerEmptyContent() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) emptyContentContainer.getLayoutParams();
        // Places the content's vertical centre at 40% of the screen height, less the title bar
        // height above the list; e.g. screen 2000, title 200 and a fixed height of 100 gives 800 -
        // 200 - 50 = 550.
        lp.topMargin = (int) (CKUtil.getScreenHeight(this) * 0.4 - CKUtil.getTranslucentBarTitleHeight(this) - lp.height / 2.0);
        emptyContentContainer.setLayoutParams(lp);
    }

    private void bindHeader(ImagesResultEntity resultEntity) {
        if (resultEntity == null) {
            return;
        }
        int width = getResources().getDimensionPixelSize(R.dimen.image_list_icon_size);
        int height = width;
        String desc = null;
        String icon = null;
        String name = null;

        switch (requestMode) {
            case PRESET:
                if (resultEntity.preset == null) {
                    return;
                }
                desc = resultEntity.preset.desc;
                icon = resultEntity.preset.thumbnail;
                name = resultEntity.preset.name;
                break;
            case BRAND:
                if (resultEntity.account == null) {
                    return;
                }
                desc = resultEntity.account.desc;
                icon = resultEntity.account.thumbnail;
                name = resultEntity.account.name;
                brandName = resultEntity.account.name;
                officialUrl = resultEntity.account.official_url;
                break;
            case LOCATION:
                if (resultEntity.loc == null) {
                    return;
                }
                desc = resultEntity.loc.desc;
                icon = resultEntity.loc.thumbnail;
                name = resultEntity.loc.name;
                break;
            default:
                break;
        }
        FrescoManager.setImageUri(headerImage, icon, width, height, null);
        if (TextUtils.isEmpty(name)) {
            name = getString(R.string.image_wall_title_hint);
        }
        headerTitle.setText(name);
        titleText.setText(name);
        subTitleContainer.setVisibility(TextUtils.isEmpty(desc) ? View.GONE : View.VISIBLE);
        subTitleText.setText(desc);
    }

    private void bindLookMore(ImagesResultEntity resultEntity) {

        if (!showLookMore) {
            return;
        }
        if (lookMoreContainer == null && showLookMore) {
            lookMoreContainer = findViewById(R.id.lookMoreContainer);
            lookMoreContainer.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                }
            });
            lookMoreContainer.setVisibility(View.VISIBLE);
            lookMoreTranslation = getResources().getDimensionPixelSize(R.dimen.image_map_look_more_translation_distance);

            lookMoreIcon = (SimpleDraweeView) findViewById(R.id.icon);
            lookMoreAnimator = ObjectAnimator.ofFloat(lookMoreContainer, "translationX", 0, 0);
            animateLookMoreIn();
        }

        if (resultEntity == null) {
            lookMoreContainer.setVisibility(adapter.isEmpty() ? View.GONE : View.VISIBLE);
            return;
        }

        int size = CKUtil.dip2px(40f);
        TextUtils.isEmpty(resultEntity.preset.thumbnail);
        String icon = resultEntity.preset.thumbnail;
        FrescoManager.setImageUri(lookMoreIcon, icon, size, size, null);
    }

    /**
     * newState 0 is RecyclerView's idle state: idle slides the badge back in, while dragging or
     * settling slides it out by lookMoreTranslation over ANIMATION_DURATION.
     */
    private void handleScrollState(int newState) {
        if (!showLookMore) {
            return;
        }
        if (lookMoreContainer == null) {
            return;
        }
        if (newState == 0) {
            animateLookMoreIn();
        } else {
            if (lookMoreState != LookMoreState.OUT) {
                // Cancelled before being given new values, so a half-finished slide in does not
                // keep running against the slide out.
                lookMoreAnimator.cancel();
                lookMoreState = LookMoreState.OUT;
                lookMoreAnimator.setDuration(ANIMATION_DURATION);
                lookMoreAnimator.setFloatValues(0, lookMoreTranslation);
                lookMoreAnimator.start();
            }
        }
    }

    /**
     * Slides the badge from lookMoreTranslation back to 0 over 500 ms; the state check stops
     * restarts while it is already in.
     */
    final void animateLookMoreIn() {
        if (lookMoreState != LookMoreState.IN) {
            lookMoreAnimator.cancel();
            lookMoreState = LookMoreState.IN;
            lookMoreAnimator.setDuration(500);
            lookMoreAnimator.setFloatValues(lookMoreTranslation, 0);
            lookMoreAnimator.start();
        }
    }

    private void animateLookMoreOut() {
        if (lookMoreState != LookMoreState.OUT) {
            lookMoreAnimator.cancel();
            lookMoreState = LookMoreState.OUT;
            lookMoreAnimator.setDuration(ANIMATION_DURATION);
            lookMoreAnimator.setFloatValues(0, lookMoreTranslation);
            lookMoreAnimator.start();
        }
    }

    /**
     * Acts only for the first page, or after a failed first page has rolled currentPage back to 0;
     * later pages leave the banner as it is. E.g. page 1 fails, currentPage drops to 0, and the
     * null list hides the banner.
     */
    private void showVideoBanner(List<VideoIntroEntity> videos) {
        if (currentPage == FIRST_PAGE) {
            if (videos == null || videos.isEmpty()) {
                videoBanner.setVisibility(View.GONE);
            } else {
                videoBanner.setVisibility(View.VISIBLE);
                videoBanner.onParentVisibilityChanged(true);
                videoBanner.setData(videos);
            }
        } else if (currentPage == 0) {
            videoBanner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // showLookMore is cleared so scroll callbacks during the exit no longer animate the badge;
        // the exit then uses a slide-right transition.
        videoBanner.cleanup();
        showLookMore = false;
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_no, R.anim.slide_right_out);
    }

    enum LookMoreState {
        NONE, IN, OUT
    }

    @Override
    public final void onInternalDestroy() {
        // The status bar is shown again as this screen is torn down.
        showStatusBar();
    }


    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // A null item is ignored. Images open the related wall with a from tag taken from the mode
        // and the image id; videos open VideoActivity with preset-images tags and presetId, which
        // is null outside PRESET mode.
        MediaEntity object = (MediaEntity) adapter.getItem(position);
        if (object == null) {
            return;
        }

        if (object instanceof ImageEntity) {
            ImageEntity imageEntity = (ImageEntity) object;
            Intent intent = new Intent(this, ImagesRelatedWallActivity.class);
            String from = null;
            switch (requestMode) {
                case PRESET:
                    from = "preset";
                    break;
                case BRAND:
                    from = "brand";
                    break;
                case LOCATION:
                    from = "loc";
                    break;
                default:
                    break;
            }

            intent.putExtra("from", from);
            intent.putExtra("image_id", imageEntity.id);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        } else if (object instanceof VideoIntroEntity) {
            VideoIntroEntity videoIntroEntity = (VideoIntroEntity) object;
            VideoActivity.startActivity(this, videoIntroEntity.id, VideoActivity.PlayInfoFrom.PRESET_IMAGES.getFrom(), VideoActivity.EnterFrom.PRESET_IMAGES.getFrom(), presetId);
        }
    }


    @Override
    public void accountClicked(AccountBriefEntity accountBriefEntity) {
        // Opens another wall in BRAND mode for the clicked account; the mode goes in a Bundle as a
        // Serializable because readIntentExtras reads it with getSerializable.
        Intent intent = new Intent(this, ImagesWallActivity.class);
        intent.putExtra(ImagesWallActivity.EXTRA_BRAND_ID, accountBriefEntity.account_id);
        Bundle bundle = new Bundle();
        bundle.putSerializable(ImagesWallActivity.EXTRA_REQUEST_MODE, RequestMode.BRAND);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }


    @Override
    public void onLoadMoreRequested() {
        // Runs only while more pages exist and no request is in flight, showing loading text in
        // the footer first.
        if (hasMore && !requesting) {
            footerView.showText(true, R.string.loading, false);
            requestImages(currentPage + 1);
        }
    }


    @Override
    public void onSuccess(ImagesResultEntity resultEntity) {

        // Header binding is skipped (not the rest) when the mode's entity is missing
        header:
        if (resultEntity.page == FIRST_PAGE && resultEntity != null) {
            int width = getResources().getDimensionPixelSize(R.dimen.image_list_icon_size);
            int height = width;
            String desc = null;
            String icon = null;
            String name = null;
            // In BRAND mode the account's name and official URL are also kept for the assistant
            // and shopping mall buttons.
            switch (requestMode) {
                case BRAND:
                    if (resultEntity.account == null) {
                        break header;
                    }
                    desc = resultEntity.account.desc;
                    icon = resultEntity.account.thumbnail;
                    name = resultEntity.account.name;
                    brandName = resultEntity.account.name;
                    officialUrl = resultEntity.account.official_url;
                    break;
                case PRESET:
                    if (resultEntity.preset == null) {
                        break header;
                    }
                    desc = resultEntity.preset.desc;
                    icon = resultEntity.preset.thumbnail;
                    name = resultEntity.preset.name;
                    break;
                case LOCATION:
                    if (resultEntity.loc == null) {
                        break header;
                    }
                    desc = resultEntity.loc.desc;
                    icon = resultEntity.loc.thumbnail;
                    name = resultEntity.loc.name;
                    break;
                default:
                    break;
            }
            // A missing name falls back to the hint string, and the subtitle row is hidden when
            // the description is empty.
            FrescoManager.setImageUri(headerImage, icon, width, height, null);
            if (TextUtils.isEmpty(name)) {
                name = getString(R.string.image_wall_title_hint);
            }
            headerTitle.setText(name);
            titleText.setText(name);
            subTitleContainer.setVisibility(TextUtils.isEmpty(desc) ? View.GONE : View.VISIBLE);
            subTitleText.setText(desc);
        }
        // Items are appended, then loadMoreComplete lets the adapter fire load-more again;
        // requesting is cleared so that call is not blocked.
        adapter.addData(resultEntity.images);
        adapter.loadMoreComplete();
        requesting = false;
        if (loadingAnimator != null && loadingAnimator.isRunning()) {
            // The loading animation stops here. With no items the empty view offers a retry.
            AnimatorUtil.stopAnimator(loadingAnimator);
            if (adapter.isEmpty()) {
                emptyContainer.setOnClickListener(clickListener);
                topIcon.setVisibility(View.VISIBLE);
                leftIcon.setVisibility(View.GONE);
                emptyText.setText(R.string.request_fail_msg);
                centerEmptyContent();
            }
        }
        // Once has_more is false the end footer is shown, and later requestImages calls only show
        // it again.
        if (!resultEntity.has_more) {
            footerView.showNoMoreView();
        }
        hasMore = resultEntity.has_more;
        showVideoBanner(resultEntity.videos);
    }

    @Override
    public void onFail() {
        // With an empty list the empty view becomes a retry button whose text depends on whether
        // the network is up; otherwise the error shows in the footer, which can be tapped to
        // retry.
        if (adapter.isEmpty()) {
            emptyContainer.setOnClickListener(clickListener);
            topIcon.setVisibility(View.VISIBLE);
            leftIcon.setVisibility(View.GONE);
            emptyText.setText(NetworkMonitor.getInstance().isNetworkOK() ? R.string.request_fail_msg : R.string.network_error_msg);
            centerEmptyContent();
        } else {
            footerView.showText(false, NetworkMonitor.getInstance().isNetworkOK() ? R.string.request_fail_msg : R.string.network_error_msg, true);
        }
        adapter.loadMoreComplete();
        requesting = false;
        // Rolls back the page so it can be asked for again; e.g. page 3 fails, currentPage becomes
        // 2, and the next load-more requests page 3.
        currentPage--;
        // A null list hides the banner only when the failed request was the first page.
        showVideoBanner(null);
    }
}
