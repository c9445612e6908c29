/*
 * Shows a single-column, paginated list of images related to one image, fetched through
 * ImagesManager.requestRelatedImages using the image id and source read from the launching Intent.
 * onInternalCreate wires the adapter, empty view, footer and zoomable overlay, then calls
 * refreshEmptyState to request the first page. Later pages come from the adapter's load-more
 * callback or a footer tap; both go through onLoadMoreRequested and loadPage. The page and hasMore
 * fields are shared by these paths and the request callbacks, which step page back on failure so
 * the same page can be asked for again. Tapping a cell opens it in the overlay, which back, a tap
 * or a swipe closes.
 */
package com.garmetro.map.activity.image;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.images.AccountBriefEntity;
import com.garmetro.map.entity.images.ImageEntity;
import com.garmetro.map.entity.images.ImagesResultEntity;
import com.garmetro.map.entity.images.MediaEntity;
import com.garmetro.map.manager.ImagesManager;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.utils.AnimatorUtil;
import com.garmetro.map.utils.ColorUtil;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.ImageZoomableImageView;
import com.garmetro.map.view.ListFooterView;
import com.garmetro.map.view.TextAwesome;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * Acts as its own item-click and load-more listener, so row taps land in onItemClick and
 * scroll-triggered paging lands in onLoadMoreRequested.
 */
public class ImagesRelatedWallActivity extends BaseStatelessActivity implements BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.RequestLoadMoreListener {
    enum AnimState {
        STATE_NONE, STATE_IN, STATE_OUT
    }

    public static final String TAG6 = "ImagesWallActivity";
    /**
     * Read in onInternalCreate as a boolean that defaults to false when the extra is absent.
     */
    public static final String EXTRA_SHOW_LOOK_MORE = "show_look_more";

    /**
     * This extra and EXTRA_IMAGE_ID are read with getStringExtra, which yields null when absent;
     * the values are passed unchanged to every related-images request.
     */
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_IMAGE_ID = "image_id";

    /**
     * Given to setPreLoadNumber, so the adapter asks for the next page while about six items
     * remain below the visible ones, not only when the last item appears.
     */
    private static final int PRELOAD_NUMBER = 6;
    /**
     * Pages are counted from 1, while the page field starts at 0, so the first loadPage(1) passes
     * the page >= target check.
     */
    private static final int FIRST_PAGE = 1;
    /**
     * Durations are in milliseconds, as passed to ObjectAnimator.setDuration.
     */
    private static final int ANIM_IN_DURATION = 500;
    private static final int ANIM_OUT_DURATION = 300;

    private RecyclerView recyclerView;
    private ImageZoomableImageView bigImageView;

    private View lookMoreContainer;
    private SimpleDraweeView lookMoreIcon;
    private ObjectAnimator lookMoreAnimator;
    private float lookMoreTranslation;

    private ListFooterView footerView;

    private ImagesListAdapter adapter;

    private TextView titleText;

    private View emptyView;
    private View emptyContentView;
    private TextAwesome emptyTopIcon;
    private TextAwesome emptyLeftIcon;
    private TextView emptyText;
    private ObjectAnimator loadingAnimator;

    private AnimState animState = AnimState.STATE_NONE;

    private boolean showLookMore = false;
    private String imageId = null;
    private String from = null;
    /**
     * Highest page requested so far. It is raised before the response arrives, so a repeated
     * request for that page is dropped, and it is lowered again in onFail.
     */
    private int page = 0;
    /**
     * Mirrors has_more from the last successful response; once false, loadPage only shows the
     * no-more footer until the empty-view retry resets it to true.
     */
    private boolean hasMore = true;

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, or those lookups find
        // nothing.
        this.setContentView(R.layout.activity_images_related_wall);
        
        Intent intent = getIntent();
        this.from = intent.getStringExtra(ImagesRelatedWallActivity.EXTRA_FROM);
        this.imageId = intent.getStringExtra(ImagesRelatedWallActivity.EXTRA_IMAGE_ID);
        this.showLookMore = intent.getBooleanExtra(ImagesRelatedWallActivity.EXTRA_SHOW_LOOK_MORE, false);

        // The back arrow shares singleClickListener with the empty view; that listener decides
        // what to do from the clicked view's id.
        findViewById(R.id.awesomeTitleBack).setOnClickListener(this.singleClickListener);
        bigImageView = (ImageZoomableImageView) findViewById(R.id.imageZoomableImageView);
        View translucentLayout = findViewById(R.id.relativeTitleLayout);
        LinearLayout.LayoutParams llLayoutParams = (LinearLayout.LayoutParams) translucentLayout.getLayoutParams();
        // The title bar takes the translucent-bar title height, and the status bar height is added
        // to its top padding, so its content sits below the status bar drawn over it.
        llLayoutParams.height = CKUtil.getTranslucentBarTitleHeight(this);
        translucentLayout.setLayoutParams(llLayoutParams);
        translucentLayout.setPadding(translucentLayout.getPaddingLeft(), translucentLayout.getTop() + CKUtil.getStatusBarHeight(this), translucentLayout.getPaddingRight(), translucentLayout.getPaddingBottom());
        this.titleText = (TextView) findViewById(R.id.textTitle);
        this.recyclerView = findViewById(R.id.gridview);

        // One span gives full-width cells; the staggered manager still allows each cell its own
        // height, which bindImage sets from the image's ratio.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(staggeredGridLayoutManager);
        // Cell callbacks: an account tap opens that account's wall, and a share tap goes through
        // shareImage like the overlay's share button.
        this.adapter = new ImagesListAdapter(R.layout.cell_image_related_staggered_list, new ImagesListAdapter.OnCellClickListener() {
            @Override
            public void onCellAccountClicked(AccountBriefEntity account) {
                Intent intent = new Intent(ImagesRelatedWallActivity.this, ImagesWallActivity.class);
                // The account id goes out as "brand_id" with request mode BRAND in a bundle, so
                // the opened wall lists that account's images.
                intent.putExtra("brand_id", account.account_id);
                Bundle bundle = new Bundle();
                bundle.putSerializable("request_mode", ImagesWallActivity.RequestMode.BRAND);
                intent.putExtras(bundle);
                startActivity(intent);
                // The new screen slides in from the right while this one shows no exit animation.
                overridePendingTransition(R.anim.slide_right_in, R.anim.anim_no);
            }

            @Override
            public void onImageShareClicked(ImageEntity image) {
                shareImage(image);
            }
        });
        // Row taps go to onItemClick, which opens the tapped image in the zoomable overlay.
        this.adapter.setOnItemClickListener(this);
        this.adapter.setEnableLoadMore(true);
        this.adapter.setPreLoadNumber(ImagesRelatedWallActivity.PRELOAD_NUMBER);
        // Binding to the RecyclerView lets the adapter watch scrolling and call
        // onLoadMoreRequested near the end, as set by the preload number above.
        this.adapter.setOnLoadMoreListener(this, this.recyclerView);

        // Inflated without a parent; only emptyContainer is handed to the adapter, while the other
        // views are kept so refreshEmptyState and the request callbacks can switch between the
        // loading and retry looks.
        View emptyLayout = View.inflate(this, R.layout.layout_images_staggered_empty, null);
        this.emptyView = emptyLayout.findViewById(R.id.emptyContainer);
        this.emptyContentView = emptyLayout.findViewById(R.id.emptyContentContainer);
        this.emptyTopIcon = emptyLayout.findViewById(R.id.taTopIcon);
        this.emptyLeftIcon = emptyLayout.findViewById(R.id.taLeftIcon);
        this.emptyText = emptyLayout.findViewById(R.id.tvText);
        this.adapter.setEmptyView(this.emptyView);

        this.footerView = new ListFooterView(this);
        // A footer tap runs the same path as automatic paging, so after a failed page the user can
        // ask for it again by hand.
        this.footerView.setOnSingleClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                ImagesRelatedWallActivity.this.onLoadMoreRequested();
            }
        });
        this.adapter.addFooterView(footerView);
        // Routes the adapter's loading, failed and ended states to one root view of a custom
        // layout; the status text users read is set on footerView in loadPage and
        // onLoadMoreRequested.
        this.adapter.setLoadMoreView(loadMoreView);

        this.recyclerView.setAdapter(this.adapter);

        // The adapter has no data yet, so this shows the spinner in the empty view and requests
        // page 1.
        this.refreshEmptyState();

        // Both a tap on the image and a swipe release close the overlay; the suggested exit scale
        // from the swipe is not used.
        this.bigImageView.setEventListener(new ImageZoomableImageView.OnImageActionListener() {
            @Override
            public void onZoomableDraweeViewClicked() {
                closeBigImage();
            }

            @Override
            public void onImageShareClicked(ImageEntity image) {
                shareImage(image);
            }

            @Override
            public void onSwipeRelease(float recommendExitScale) {
                closeBigImage();
            }
        });
    }

    @Override
    public final void onInternalDestroy() {
        // loadingAnimator is only created once the empty view has shown its spinner, so it can
        // still be null here.
        if (this.loadingAnimator != null) {
            AnimatorUtil.stopAnimator(this.loadingAnimator);
        }
    }

    private void initViews() {
        findViewById(R.id.awesomeTitleBack).setOnClickListener(this.singleClickListener);
        bigImageView = (ImageZoomableImageView) findViewById(R.id.imageZoomableImageView);
        View translucentLayout = findViewById(R.id.relativeTitleLayout);
        LinearLayout.LayoutParams llLayoutParams = (LinearLayout.LayoutParams) translucentLayout.getLayoutParams();
        llLayoutParams.height = CKUtil.getTranslucentBarTitleHeight(this);
        translucentLayout.setLayoutParams(llLayoutParams);
        translucentLayout.setPadding(translucentLayout.getPaddingLeft(), translucentLayout.getTop() + CKUtil.getStatusBarHeight(this), translucentLayout.getPaddingRight(), translucentLayout.getPaddingBottom());
        this.titleText = (TextView) findViewById(R.id.textTitle);
        this.recyclerView = findViewById(R.id.gridview);
    }

    private void parseIntent() {
        Intent intent = getIntent();
        this.from = intent.getStringExtra(ImagesRelatedWallActivity.EXTRA_FROM);
        this.imageId = intent.getStringExtra(ImagesRelatedWallActivity.EXTRA_IMAGE_ID);
        this.showLookMore = intent.getBooleanExtra(ImagesRelatedWallActivity.EXTRA_SHOW_LOOK_MORE, false);
    }

    private void initListAdapter() {
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(staggeredGridLayoutManager);
        this.adapter = new ImagesListAdapter(R.layout.cell_image_related_staggered_list, new ImagesListAdapter.OnCellClickListener() {
            @Override
            public void onCellAccountClicked(AccountBriefEntity account) {
                Intent intent = new Intent(ImagesRelatedWallActivity.this, ImagesWallActivity.class);
                intent.putExtra("brand_id", account.account_id);
                Bundle bundle = new Bundle();
                bundle.putSerializable("request_mode", ImagesWallActivity.RequestMode.BRAND);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right_in, R.anim.anim_no);
            }

            @Override
            public void onImageShareClicked(ImageEntity image) {
                shareImage(image);
            }
        });
        this.adapter.setOnItemClickListener(this);
        this.adapter.setEnableLoadMore(true);
        this.adapter.setPreLoadNumber(ImagesRelatedWallActivity.PRELOAD_NUMBER);
        this.adapter.setOnLoadMoreListener(this, this.recyclerView);

        this.initEmptyView();
        this.adapter.setEmptyView(this.emptyView);

        this.footerView = new ListFooterView(this);
        this.footerView.setOnSingleClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                onLoadMoreRequested();
            }
        });
        this.adapter.addFooterView(footerView);
        this.adapter.setLoadMoreView(loadMoreView);

        this.recyclerView.setAdapter(this.adapter);
    }

    private void initEmptyView() {
        View emptyLayout = View.inflate(this, R.layout.layout_images_staggered_empty, null);
        this.emptyView = emptyLayout.findViewById(R.id.emptyContainer);
        this.emptyContentView = emptyLayout.findViewById(R.id.emptyContentContainer);
        this.emptyTopIcon = emptyLayout.findViewById(R.id.taTopIcon);
        this.emptyLeftIcon = emptyLayout.findViewById(R.id.taLeftIcon);
        this.emptyText = emptyLayout.findViewById(R.id.tvText);
    }

    private void setupLookMore() {
        if (!showLookMore)
            return;
        this.lookMoreContainer = findViewById(R.id.lookMoreContainer);
        this.lookMoreContainer.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
            }
        });
        this.lookMoreContainer.setVisibility(View.VISIBLE);
        this.lookMoreTranslation = getResources().getDimensionPixelSize(R.dimen.image_map_look_more_translation_distance);
        this.lookMoreIcon = (SimpleDraweeView) findViewById(R.id.icon);
        this.lookMoreAnimator = ObjectAnimator.ofFloat(this.lookMoreContainer, "translationX", 0, 0);
        this.animateLookMoreIn();
    }

    private void setupEventListener() {
        this.bigImageView.setEventListener(new ImageZoomableImageView.OnImageActionListener() {
            @Override
            public void onZoomableDraweeViewClicked() {
                ImagesRelatedWallActivity.this.closeBigImage();
            }

            @Override
            public void onImageShareClicked(ImageEntity image) {
                ImagesRelatedWallActivity.this.shareImage(image);
            }

            @Override
            public void onSwipeRelease(float recommendExitScale) {
                ImagesRelatedWallActivity.this.closeBigImage();
            }
        });
    }

    /**
     * If the list is empty, switches the empty view to its loading look: no retry click, left icon
     * spinning under one animator created on first use and reused, loading text, content
     * repositioned. Page 1 is requested in every case, and loadPage drops the request when page is
     * already 1 or more or hasMore is false, which is why the retry handler resets both first.
     */
    private void refreshEmptyState() {
        if (this.adapter.isEmpty()) {
            // Removing the retry click while loading keeps a tap from starting a second page-1
            // request.
            this.emptyView.setOnClickListener(null);
            this.emptyTopIcon.setVisibility(View.GONE);
            this.emptyLeftIcon.setVisibility(View.VISIBLE);
            if (this.loadingAnimator == null) {
                this.loadingAnimator = AnimatorUtil.getLoadingAnimator(this.emptyLeftIcon);
            }
            AnimatorUtil.startAnimator(this.loadingAnimator);
            this.emptyText.setText(R.string.loading);
            this.centerEmptyView();
        }
        this.loadPage(ImagesRelatedWallActivity.FIRST_PAGE);
    }

    /**
     * Checks the guards, raises page and sends one asynchronous request. Trace: page 0,
     * loadPage(1) sets page to 1 and sends; another loadPage(1) sees 1 >= 1 and returns. If that
     * request fails, onFail sets page back to 0, so the next loadPage(1) is sent.
     */
    private void loadPage(int targetPage) {
        // The hasMore check runs before the page check, so even a stale target updates the footer
        // to its no-more state.
        if (!this.hasMore) {
            this.footerView.showNoMoreView();
            return;
        }
        if (this.page >= targetPage) {
            return;
        }
        this.page = targetPage;
        ImagesManager.requestRelatedImages(this.imageId, this.from, targetPage, new ImagesManager.ImagesRequestListener() {
            @Override
            public void onSuccess(ImagesResultEntity entity) {
                // New items are appended after the ones already shown; loadMoreComplete then
                // clears the adapter's loading flag so later scrolling can call
                // onLoadMoreRequested again.
                ImagesRelatedWallActivity.this.adapter.addData(entity.images);
                ImagesRelatedWallActivity.this.adapter.loadMoreComplete();

                // The spinner stops here. With nothing listed the empty view offers a retry.
                if (ImagesRelatedWallActivity.this.loadingAnimator != null && ImagesRelatedWallActivity.this.loadingAnimator.isRunning()) {
                    AnimatorUtil.stopAnimator(ImagesRelatedWallActivity.this.loadingAnimator);
                    if (ImagesRelatedWallActivity.this.adapter.isEmpty()) {
                        ImagesRelatedWallActivity.this.emptyView.setOnClickListener(singleClickListener);
                        ImagesRelatedWallActivity.this.emptyTopIcon.setVisibility(View.VISIBLE);
                        ImagesRelatedWallActivity.this.emptyLeftIcon.setVisibility(View.GONE);
                        ImagesRelatedWallActivity.this.emptyText.setText(R.string.request_fail_msg);
                        ImagesRelatedWallActivity.this.centerEmptyView();
                    }
                }

                // Only the first page's response sets the title, so later pages cannot change it.
                if (entity.page == ImagesRelatedWallActivity.FIRST_PAGE) {
                    ImagesRelatedWallActivity.this.updateTitle(entity);
                }
                // The footer shows its no-more state as soon as a response reports none left, and
                // the stored flag then stops later loadPage calls at their first guard.
                if (!entity.has_more) {
                    ImagesRelatedWallActivity.this.footerView.showNoMoreView();
                }
                ImagesRelatedWallActivity.this.hasMore = entity.has_more;
            }

            @Override
            public void onFail() {
                // With nothing listed, the error appears in the empty view, which becomes the
                // retry button; otherwise the items stay and the footer shows the error. Either
                // way the text is the request-failure message while NetworkMonitor reports the
                // network as working, and the network-error message when it does not.
                if (ImagesRelatedWallActivity.this.adapter.isEmpty()) {
                    ImagesRelatedWallActivity.this.emptyView.setOnClickListener(singleClickListener);
                    ImagesRelatedWallActivity.this.emptyTopIcon.setVisibility(View.VISIBLE);
                    ImagesRelatedWallActivity.this.emptyLeftIcon.setVisibility(View.GONE);
                    if (ImagesRelatedWallActivity.this.loadingAnimator != null) {
                        AnimatorUtil.stopAnimator(ImagesRelatedWallActivity.this.loadingAnimator);
                    }
                    ImagesRelatedWallActivity.this.emptyText.setText(NetworkMonitor.getInstance().isNetworkOK() ? R.string.request_fail_msg : R.string.network_error_msg);
                    ImagesRelatedWallActivity.this.centerEmptyView();
                }
                else
                    ImagesRelatedWallActivity.this.footerView.showText(false, NetworkMonitor.getInstance().isNetworkOK() ? R.string.request_fail_msg : R.string.network_error_msg, true);
                // Clearing the loading flag and undoing the page increase lets the next request
                // ask for the same page. Example: page 3 fails, page drops to 2, and the next
                // onLoadMoreRequested calls loadPage(3).
                ImagesRelatedWallActivity.this.adapter.loadMoreComplete();
                ImagesRelatedWallActivity.this.page--;
            }
        });
    }

    // Places the empty-state content at 40% of the screen height, below the title bar.
    private void centerEmptyView() {
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.emptyContentView.getLayoutParams();
        // Example: screen height 2000, title bar 200, content height 300: 2000 * 0.4 = 800, minus
        // 200 gives 600, minus 150 gives a top margin of 450. The height term reads the declared
        // layout height, so it centres the block only when that height is a fixed pixel size.
        final int targetTop = (int) (CKUtil.getScreenHeight(this) * 0.4 - CKUtil.getTranslucentBarTitleHeight(this) - lp.height / 2.0);
        lp.topMargin = targetTop;
        this.emptyContentView.setLayoutParams(lp);
    }

    private void updateTitle(ImagesResultEntity entity) {
        if (entity == null) {
            return;
        }
        // An account name wins over a preset name; with neither, or when the chosen name is empty,
        // the title falls back to the hint string.
        final String name = entity.account == null ? (entity.preset == null ? null : entity.preset.name) : entity.account.name;
        this.titleText.setText(TextUtils.isEmpty(name) ? getString(R.string.image_wall_title_hint) : name);
    }

    private void updateLookMore(ImagesResultEntity entity) {
        if (!this.showLookMore)
            return;
        if (this.lookMoreContainer == null && this.showLookMore)
            this.setupLookMore();
        if (entity == null) {
            this.lookMoreContainer.setVisibility(this.adapter.isEmpty() ? View.GONE : View.VISIBLE);
            return;
        }
        int size = CKUtil.dip2px(40.0f);
        final String thumbnailUrl = entity.preset.thumbnail;
        FrescoManager.setImageUri(this.lookMoreIcon, thumbnailUrl, size, size, null);
    }

    private void animateLookMore(int firstViewTop) {
        if (!this.showLookMore)
            return;
        if (this.lookMoreContainer == null)
            return;
        if (firstViewTop == 0)
            this.animateLookMoreIn();
        else if (this.animState != AnimState.STATE_OUT) {
            this.lookMoreAnimator.cancel();
            this.animState = AnimState.STATE_OUT;
            this.lookMoreAnimator.setDuration(ImagesRelatedWallActivity.ANIM_OUT_DURATION);
            this.lookMoreAnimator.setFloatValues(0, this.lookMoreTranslation);
            this.lookMoreAnimator.start();
        }
    }

    private void animateLookMoreIn() {
        if (this.animState != AnimState.STATE_IN) {
            this.lookMoreAnimator.cancel();
            this.animState = AnimState.STATE_IN;
            this.lookMoreAnimator.setDuration(ImagesRelatedWallActivity.ANIM_IN_DURATION);
            this.lookMoreAnimator.setFloatValues(this.lookMoreTranslation, 0);
            this.lookMoreAnimator.start();
        }
    }

    private void animateLookMoreOut() {
        if (this.animState != AnimState.STATE_OUT) {
            this.lookMoreAnimator.cancel();
            this.animState = AnimState.STATE_OUT;
            this.lookMoreAnimator.setDuration(ImagesRelatedWallActivity.ANIM_OUT_DURATION);
            this.lookMoreAnimator.setFloatValues(0, this.lookMoreTranslation);
            this.lookMoreAnimator.start();
        }
    }

    /**
     * Hands the image id, the type string "image" and this activity to
     * ImageShareActivity.tryOpenImageShareActivity; the list cells and the overlay both share
     * through here.
     */
    private void shareImage(ImageEntity image) {
        ImageShareActivity.tryOpenImageShareActivity(image.id, "image", this);
    }

    public void openBigImage(ImageEntity image) {
        // A second open while the overlay is already visible is ignored, so the shown image is not
        // replaced.
        if (this.bigImageView.getVisibility() == View.VISIBLE)
            return;
        // Alpha is reset to 1 before showing the overlay. The navigation bar turns taupe while it
        // is open, and closeBigImage restores the default colour.
        this.bigImageView.setAlpha(1);
        this.bigImageView.setVisibility(View.VISIBLE);
        this.bigImageView.setImage(image);
        this.setNavBarBgColor(R.color.taupe);
    }

    public void closeBigImage() {
        // Closing does nothing when the overlay is hidden. Otherwise it starts a 500 ms fade,
        // hides the view, releases its image and restores the default navigation bar colour; back,
        // a tap and a swipe release all close through here.
        if (this.bigImageView.getVisibility() != View.VISIBLE)
            return;
        final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(500);
        this.bigImageView.startAnimation(alphaAnimation);
        this.bigImageView.setVisibility(View.GONE);
        this.bigImageView.release();
        this.setNavBarBgToDefaultColor();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open overlay first and stays on this screen; only a back press with the
        // overlay hidden leaves the activity, using the slide-right transitions.
        if (this.bigImageView.getVisibility() == View.VISIBLE) {
            this.closeBigImage();
            return;
        }
        this.showLookMore = false;
        super.onBackPressed();
        this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The row position indexes the adapter's data list directly, and the item is cast to
        // ImageEntity to show it in the overlay.
        this.openBigImage((ImageEntity) adapter.getData().get(position));
    }

    @Override
    public void onLoadMoreRequested() {
        if (this.hasMore) {
            this.footerView.showText(true, R.string.loading, false);
            this.loadPage(this.page + 1);
        }
    }

    /**
     * Every state id points to rootView, so the adapter toggles one view of this layout for
     * loading, failed and ended alike.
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

    /**
     * One listener serves several views and chooses its action by view id; ids that are not
     * handled fall through to default and do nothing.
     */
    private SingleClickListener singleClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                // The back arrow goes through onBackPressed, so an open overlay closes before the
                // screen does.
                case R.id.awesomeTitleBack:
                    ImagesRelatedWallActivity.this.onBackPressed();
                    break;
                case R.id.emptyContainer:
                    // Retry after a failed or empty first page; refreshEmptyState() puts the
                    // spinner back and requests page 1 again.
                    ImagesRelatedWallActivity.this.page = 0;
                    ImagesRelatedWallActivity.this.hasMore = true;
                    ImagesRelatedWallActivity.this.refreshEmptyState();
                    break;
                case R.id.iv:
                default:
                    break;
            }
        }
    };

    /**
     * Binds a list of MediaEntity items to staggered cells; only ImageEntity items are filled in,
     * and all cells share one width.
     */
    public static class ImagesListAdapter extends BaseQuickAdapter<MediaEntity, ImagesListAdapter.ImageHolder> {
        public interface OnCellClickListener {
            void onCellAccountClicked(AccountBriefEntity account);

            void onImageShareClicked(ImageEntity image);
        }

        /**
         * Screen width minus the side spacing on both sides plus the shade width on both sides,
         * computed once per adapter from the application context. Example: 1080 - 2 * 30 + 2 * 10
         * = 1040 pixels.
         */
        private int screenCellWidth = CKUtil.getScreenWidth(CKMapApplication.getContext()) - CKMapApplication.getContext().getResources().getDimensionPixelSize(R.dimen.image_map_list_left_right_space) * 2 +
                CKMapApplication.getContext().getResources().getDimensionPixelSize(R.dimen.image_map_list_shade_width) * 2;
        private int cellWidth = this.screenCellWidth;
        OnCellClickListener clickListener;

        /**
         * Starts with an empty ArrayList that the activity fills page by page through addData.
         */
        ImagesListAdapter(int layoutResId, OnCellClickListener clickListener) {
            super(R.layout.cell_image_related_staggered_list, new ArrayList<MediaEntity>());
            this.clickListener = clickListener;
        }

        @Override
        protected void convert(final ImageHolder holder, MediaEntity item) {
            if (item instanceof ImageEntity) {
                this.bindImage(holder, item);
            }
        }

        private void bindImage(ImageHolder holder, final MediaEntity media) {
            if (!(media instanceof ImageEntity)) {
                return;
            }
            final ImageEntity item = (ImageEntity) media;
            // The ratio is used as width over height. Example: cell width 1040 and ratio 1.6 give
            // 1040 / 1.6 = 650 pixels of height.
            final int targetH = (int) (this.cellWidth / media.ar);
            final StaggeredGridLayoutManager.LayoutParams recyclerLayoutParam = (StaggeredGridLayoutManager.LayoutParams) holder.root.getLayoutParams();
            recyclerLayoutParam.width = this.cellWidth;
            holder.root.setLayoutParams(recyclerLayoutParam);
            final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
            lp.width = this.cellWidth;
            lp.height = targetH;
            holder.imageView.setLayoutParams(lp);
            // The placeholder colour is chosen from the item's index in the data list, so each
            // cell shows a colour tied to its position while the image loads.
            holder.imageView.getHierarchy().setPlaceholderImage(ColorUtil.getImagePlaceHolderColor(getData().indexOf(media)));
            // The image is requested at the computed cell size, so the loader can decode it at
            // that size.
            FrescoManager.setImageUri(holder.imageView, media.url, this.cellWidth, targetH, null);
            holder.titleView.setText(item.name);
            // A null or empty name hides the title line instead of leaving a blank row.
            holder.titleView.setVisibility(TextUtils.isEmpty(item.name) ? View.GONE : View.VISIBLE);
            // Cell holders are reused, so both branches set every account-related view. With an
            // account, the subtitle shows the account type, a 40 dp icon loads and the text area
            // opens the account's wall; without one, the icon is hidden, the click is cleared and
            // the subtitle shows the address.
            if (item.account != null) {
                holder.subtitleView.setText(item.account.type);
                int size = CKUtil.dip2px(40.0f);
                holder.accountIcon.setVisibility(View.VISIBLE);
                FrescoManager.setImageUri(holder.accountIcon, item.account.thumbnail, size, size, null);
                holder.textContainer.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (clickListener != null)
                            clickListener.onCellAccountClicked(item.account);
                    }
                });
            } else {
                holder.accountIcon.setVisibility(View.GONE);
                holder.textContainer.setOnClickListener(null);
                holder.subtitleView.setText(item.address);
            }

            // A new share listener is set on each bind so a reused holder shares its current
            // image, and the icon shows only for images marked can_share.
            holder.shareIcon.setOnClickListener(new SingleClickListener() {

                @Override
                public void onSingleClick(View v) {
                    if (clickListener == null)
                        return;
                    clickListener.onImageShareClicked(item);
                }
            });
            holder.shareIcon.setVisibility(item.can_share ? View.VISIBLE : View.GONE);
        }

        /**
         * Counts only data items, not the footer or empty view; the activity uses it to pick
         * between the empty view and the footer for status messages.
         */
        public boolean isEmpty() {
            return this.getData().isEmpty();
        }

        /**
         * Finds the cell's child views once per inflated cell, so bindImage can reach them
         * directly on every bind.
         */
        public class ImageHolder extends BaseViewHolder {
            private View root;
            private SimpleDraweeView imageView;

            private SimpleDraweeView accountIcon;
            private SimpleDraweeView shareIcon;
            private SimpleDraweeView lookZoomIcon;

            private View textContainer;
            private TextView titleView;
            private TextView subtitleView;

            public ImageHolder(View itemView) {
                super(itemView);
                this.root = itemView;
                this.imageView = itemView.findViewById(R.id.iv);

                this.accountIcon = itemView.findViewById(R.id.ivAccountIcon);
                this.shareIcon = itemView.findViewById(R.id.ivShare);
                this.lookZoomIcon = itemView.findViewById(R.id.ivLookZoomDrawable);

                this.textContainer = itemView.findViewById(R.id.textContainer);
                this.titleView = itemView.findViewById(R.id.tvTitle);
                this.subtitleView = itemView.findViewById(R.id.tvSubtitle);
            }
        }
    }
}
