/*
 * Shows the posts for one area or city under a collapsing header: a 16:9 region image with name
 * and counts, a sticky tab strip and a two-page pager holding a "hottest" and a "latest"
 * RegionPostsFragment. startActivity packs region and post identifiers into extras, and
 * onInternalCreate reads them, sizes the title bar, builds both fragments with the same request
 * parameters and binds listeners last. The fragments report back through onDataInit or
 * onRequestFail, which size and fill the header. StickyNavLayout callbacks then fade the title bar
 * in and grow the tab strip below it, while page changes and tab clicks keep the selected tab and
 * the page in step.
 */
package com.garmetro.map.activity.post;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.adapter.FragmentListPagerAdapter;
import com.garmetro.map.entity.posts.RegionPostsResultEntity;
import com.garmetro.map.fragment.postlist.RegionPostsFragment;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.StickyNavLayout;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.post.PostUserHomeTabView;
import com.garmetro.map.view.surf.SurfPushPostBnt;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class PostsForRegionActivity extends BaseStatelessActivity implements ViewPager.OnPageChangeListener, RegionPostsFragment.RegionDataListener, StickyNavLayout.StickyNavListener {

    /**
     * Intent extra keys shared by startActivity and onInternalCreate; a value only arrives if both
     * sides use the same key.
     */
    private static String EXTRA_POST_ID = "post_id";
    private static String EXTRA_ASSET_ID = "asset_id";
    private static String EXTRA_FROM = "from";
    private static String EXTRA_AREA = "area";
    private static String EXTRA_CITY = "city";

    /**
     * fromType, area, city, postId and assetId come from the launch intent and are passed
     * unchanged to both fragments as their request parameters.
     */
    private String   fromType;
    private String postId, assetId;
    private String    area;
    private String    city;
    private TextAwesome backButton;
    private StickyNavLayout stickyNavLayout;
    private SimpleDraweeView regionImage;
    /**
     * Header block height in pixels, set by bindRegionInfo; while it is 0, onViewScrolled ignores
     * scrolling.
     */
    private int              headerHeight;
    private View             topView;
    private View             indicatorView;
    private View             titleLayout;
    private View             titleLine;
    private ViewPager        viewPager;
    /**
     * Tab views in page order: index 0 is the hottest page and index 1 the latest page, so an
     * index in this list is also a pager position.
     */
    private List<PostUserHomeTabView> tabViews;
    private SurfPushPostBnt pushButton;
    private TextView titleText;
    private TextView regionNameText;
    private TextView postCountText;

    /**
     * Handles clicks from the back button, the post button and both tabs; bindListeners attaches
     * it to each of them.
     */
    private SingleClickListener clickListener = new SingleClickListener() {

        @Override
        public final void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.awesomeTitleBack:
                    onBackPressed();
                    break;
                case R.id.pushPostBnt:
                    // A non-empty city starts the new post flow with "city", otherwise with
                    // "area"; a null city counts as empty.
                    String from = TextUtils.isEmpty(city) ? "area" : "city";
                    PostBaseActivity.startPostProcess(PostsForRegionActivity.this, from);
                    break;
                case R.id.tabView1:
                case R.id.tabView2:
                    PostUserHomeTabView tabView = (PostUserHomeTabView) v;
                    // Clicking the tab that is already selected does nothing; otherwise the tab's
                    // index in tabViews becomes the pager page.
                    if (!tabView.isItemSelected()) {
                        viewPager.setCurrentItem(tabViews.indexOf(tabView));
                    }
                    break;
            }
        }
    };
    /**
     * Any of the string arguments may be null and is then read back as null by getStringExtra. The
     * enter animation slides in from the right, and onBackPressed plays the matching exit.
     */
    public static void startActivity(Activity activity, String from, String area, String city, String postId, String assetId) {
        Intent intent = new Intent(activity, PostsForRegionActivity.class);
        intent.putExtra(EXTRA_POST_ID, postId);
        intent.putExtra(EXTRA_ASSET_ID, assetId);
        intent.putExtra(EXTRA_FROM, from);
        intent.putExtra(EXTRA_AREA, area);
        intent.putExtra(EXTRA_CITY, city);

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_right_in, R.anim.anim_no);
    }

    @Override
    public void onInternalCreate(Bundle bundle) {
        setContentView(R.layout.activity_region_post_list);

        Intent intent = getIntent();
        postId = intent.getStringExtra(EXTRA_POST_ID);
        fromType = intent.getStringExtra(EXTRA_FROM);
        area = intent.getStringExtra(EXTRA_AREA);
        city = intent.getStringExtra(EXTRA_CITY);

        postId = intent.getStringExtra(EXTRA_POST_ID);
        assetId = intent.getStringExtra(EXTRA_ASSET_ID);

        titleLayout = findViewById(R.id.relativeTitleLayout);
        RelativeLayout.LayoutParams relativeLayoutParamsTitleLayout = (RelativeLayout.LayoutParams) titleLayout
                .getLayoutParams();
        // The bar is made as tall as the translucent bar title height and padded at the top by the
        // status bar height, so its contents start below the status bar.
        relativeLayoutParamsTitleLayout.height = CKUtil.getTranslucentBarTitleHeight(this);
        titleLayout.setLayoutParams(relativeLayoutParamsTitleLayout);
        titleLayout.setPadding(titleLayout.getPaddingLeft(),
                titleLayout.getTop() + CKUtil.getStatusBarHeight(this), titleLayout.getPaddingRight(),
                titleLayout.getPaddingBottom());

        this.backButton = findViewById(R.id.awesomeTitleBack);

        this.titleText = findViewById(R.id.textTitle);
        titleLine = findViewById(R.id.titleLine);
        // Title text, divider and bar background start fully transparent, and
        // onTopPercentageOfScrolledChanged raises their alpha as the header scrolls away. mutate()
        // gives each view its own drawable state, so the alpha change does not reach other views
        // sharing the same drawable.
        this.titleText.setTextColor(Color.argb(0, 51, 51, 51));
        titleLine.getBackground().mutate().setAlpha(0);
        titleLayout.getBackground().mutate().setAlpha(0);

        stickyNavLayout = findViewById(R.id.stickyNavLayout);
        topView = findViewById(R.id.id_stickynavlayout_topview);
        regionImage = findViewById(R.id.ivRegionImage);
        regionNameText = findViewById(R.id.tvRegion);
        postCountText = findViewById(R.id.tvPostCountAndBrowseCount);
        indicatorView = findViewById(R.id.id_stickynavlayout_indicator);
        PostUserHomeTabView tabView1 = findViewById(R.id.tabView1);
        PostUserHomeTabView tabView2 = findViewById(R.id.tabView2);
        tabViews = new ArrayList<>(2);
        tabViews.add(tabView1);
        tabViews.add(tabView2);
        viewPager = findViewById(R.id.id_stickynavlayout_viewpager);

        // Both pages use the same request parameters and differ only in the sort key, "hottest" or
        // "latest"; the order in which they are added to the list sets their page index and must
        // match tabViews.
        RegionPostsFragment hotFragment = new RegionPostsFragment();
        hotFragment.setEventListener(this);
        hotFragment.setEmptyText("内容生产中~");
        hotFragment.setRequestParams(fromType, area, city, postId, assetId, "hottest");

        RegionPostsFragment latestFragment = new RegionPostsFragment();
        latestFragment.setEventListener(this);
        latestFragment.setEmptyText("内容生产中~");
        latestFragment.setRequestParams(fromType, area, city, postId, assetId, "latest");

        List<Fragment> fragments = new ArrayList<>(2);
        fragments.add(hotFragment);
        fragments.add(latestFragment);
        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);

        pushButton = findViewById(R.id.pushPostBnt);

        // bindListeners runs last because it dereferences stickyNavLayout, viewPager, tabViews,
        // backButton and pushButton, which must all be found first.
        bindListeners();
    }

    /**
     * Does the same view lookup and setup as onInternalCreate, split into title, header and tab
     * steps; the layout must already be set.
     */
    private void initAllViews() {
        initTitleViews();

        stickyNavLayout = findViewById(R.id.stickyNavLayout);
        initHeaderViews();
        initTabViews();
        pushButton = findViewById(R.id.pushPostBnt);
    }

    /**
     * Same title bar sizing and transparency setup as in onInternalCreate.
     */
    private void initTitleViews() {
        titleLayout = findViewById(R.id.relativeTitleLayout);
        RelativeLayout.LayoutParams relativeLayoutParamsTitleLayout = (RelativeLayout.LayoutParams) titleLayout
                .getLayoutParams();
        relativeLayoutParamsTitleLayout.height = CKUtil.getTranslucentBarTitleHeight(this);
        titleLayout.setLayoutParams(relativeLayoutParamsTitleLayout);
        titleLayout.setPadding(titleLayout.getPaddingLeft(),
            titleLayout.getTop() + CKUtil.getStatusBarHeight(this), titleLayout.getPaddingRight(),
            titleLayout.getPaddingBottom());

        this.backButton = findViewById(R.id.awesomeTitleBack);
        this.titleText = findViewById(R.id.textTitle);
        titleLine = findViewById(R.id.titleLine);
        this.titleText.setTextColor(Color.argb(0, 51, 51, 51));
        titleLine.getBackground().mutate().setAlpha(0);
        titleLayout.getBackground().mutate().setAlpha(0);
    }

    /**
     * Only looks up the header views; bindRegionInfo sets their sizes later.
     */
    private void initHeaderViews() {
        topView = findViewById(R.id.id_stickynavlayout_topview);
        regionImage = findViewById(R.id.ivRegionImage);
        regionNameText = findViewById(R.id.tvRegion);
        postCountText = findViewById(R.id.tvPostCountAndBrowseCount);
    }

    /**
     * Builds the two fragments and a new adapter; each call replaces the pager's adapter.
     */
    private void initTabViews() {
        indicatorView = findViewById(R.id.id_stickynavlayout_indicator);
        PostUserHomeTabView tabView1 = findViewById(R.id.tabView1);
        PostUserHomeTabView tabView2 = findViewById(R.id.tabView2);
        tabViews = new ArrayList<>(2);
        tabViews.add(tabView1);
        tabViews.add(tabView2);
        viewPager = findViewById(R.id.id_stickynavlayout_viewpager);

        RegionPostsFragment hotFragment = new RegionPostsFragment();
        hotFragment.setEventListener(this);
        hotFragment.setEmptyText("内容生产中~");
        hotFragment.setRequestParams(fromType, area, city, postId, assetId, "hottest");

        RegionPostsFragment latestFragment = new RegionPostsFragment();
        latestFragment.setEventListener(this);
        latestFragment.setEmptyText("内容生产中~");
        latestFragment.setRequestParams(fromType, area, city, postId, assetId, "latest");

        List<Fragment> fragments = new ArrayList<>(2);
        fragments.add(hotFragment);
        fragments.add(latestFragment);
        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
    }

    /**
     * Points the sticky layout, the pager and the click listener back at this activity so that
     * scroll, page and click events arrive here.
     */
    private void bindListeners() {
        stickyNavLayout.setEventListener(this);
        viewPager.addOnPageChangeListener(this);
        for (PostUserHomeTabView tabView : tabViews) {
            tabView.setOnClickListener(clickListener);
        }
        backButton.setOnClickListener(clickListener);

        pushButton.setOnClickListener(clickListener);
    }

    /**
     * Sizes the header from the screen width even when region is null, so after a failed request
     * onViewScrolled still has a header height to work with; image, name and counts are only
     * filled in for a non-null region.
     */
    private void bindRegionInfo(RegionPostsResultEntity.RegionEntity region) {
        int screenWidth = CKUtil.getScreenWidth(this);
        // region image keeps a 16:9 ratio
        int screenHeight = (int) (screenWidth / (16.0 / 9));
        // With a 1080 px wide screen the image height is 1080 / 1.777... = 607 px after
        // truncation, and the header adds the bottom padding dimension to that.
        headerHeight = screenHeight + getResources().getDimensionPixelOffset(R.dimen.topic_post_list_top_padding_bottom);
        LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) topView.getLayoutParams();
        linearLayoutParams.height = headerHeight;
        topView.setLayoutParams(linearLayoutParams);
        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) regionImage
                .getLayoutParams();
        relativeLayoutParams.height = screenHeight;
        regionImage.setLayoutParams(relativeLayoutParams);
        // Relayout so the sticky layout measures the new header height.
        stickyNavLayout.requestLayout();

        if (region != null) {
            // The title text gets the name too; it stays invisible until the title fades in.
            FrescoManager.setImageUri(regionImage, region.img, screenWidth, screenHeight, null);
            regionNameText.setText(region.name);
            titleText.setText(region.name);

            // Builds the counts line with each number in bold, adding a count only when it is
            // above zero. For 12 posts and 340 views both parts appear, for 12 posts and 0 views
            // only the post part appears, and with both at zero the builder stays empty.
            SpannableStringBuilder builder = new SpannableStringBuilder();
            if (region.post_count > 0) {
                int pos = builder.length();
                builder.append(String.valueOf(region.post_count));
                builder.setSpan(new StyleSpan(Typeface.BOLD), pos, builder.length(), Spannable
                        .SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append("篇帖子 · ");
            }
            if (region.browse_count > 0) {
                int pos = builder.length();
                builder.append(String.valueOf(region.browse_count));
                builder.setSpan(new StyleSpan(Typeface.BOLD), pos, builder.length(), Spannable
                        .SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append("次浏览");
            }
            // An empty builder hides the counts line so it takes no space; otherwise the line is
            // shown again, since an earlier call may have hidden it.
            if (TextUtils.isEmpty(builder)) {
                postCountText.setVisibility(View.GONE);
            } else {
                postCountText.setVisibility(View.VISIBLE);
                postCountText.setText(builder);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int pos) {
        // Selects the tab at the new page and clears the other; this runs for swipes and also for
        // tab clicks, which change the page through setCurrentItem.
        for (int i = 0; i < tabViews.size(); i++) {
            tabViews.get(i).setItemSelected(i == pos);
        }
    }

    @Override
    public final void onInternalDestroy() {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    // Fades the title bar in and the region name out as the header scrolls away
    @Override
    public void onTopPercentageOfScrolledChanged(double percent) {
        // percent is turned into an alpha out of 255. At 0.5 the title text, divider and bar
        // background get alpha 127, the back button becomes grey 255 - 76 = 179 and the region
        // name gets alpha 128. At 1.0 the back button ends at grey 102.
        int value = (int) (255 * percent);
        if (this.titleText != null) {
            this.titleText.setTextColor(Color.argb(value, 51, 51, 51));
        }
        int color = 255 - (int) (percent * 153.0);
        if (this.backButton != null) {
            this.backButton.setTextColor(Color.argb(255, color, color, color));
        }
        if (titleLine != null) {
            titleLine.getBackground().mutate().setAlpha(value);
        }
        if (titleLayout != null) {
            titleLayout.getBackground().mutate().setAlpha(value);
        }
        if (regionNameText != null) {
            regionNameText.setTextColor(Color.argb(255 - value, 255, 255, 255));
        }
    }

    @Override
    public void onViewScrolled(int scrollX) {
        // Until bindRegionInfo sets headerHeight the header size is unknown, so scroll positions
        // are ignored.
        if (headerHeight <= 0) {
            return;
        }

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) indicatorView
                .getLayoutParams();
        // diffTop is the scroll offset at which the bottom of the header meets the bottom of the
        // title bar.
        int height = titleLayout.getHeight();
        int diffTop = headerHeight - height;
        // Past that point the tab strip grows by the overshoot and is padded at the top by the
        // same amount, which keeps the tabs below the title bar. With headerHeight 700, title
        // height 200 and scrollX 560, the overshoot is 560 - 700 + 200 = 60, so the strip grows by
        // 60 px with 60 px top padding; below that point both return to the plain tab height and
        // zero padding.
        if (scrollX > diffTop) {
            scrollX -= headerHeight;
            scrollX += height;
            mlp.height = getResources().getDimensionPixelOffset(R.dimen.surf_post_view_pager_tab_height) + scrollX;
            indicatorView.setPadding(0, scrollX, 0, 0);
        } else {
            mlp.height = getResources().getDimensionPixelOffset(R.dimen.surf_post_view_pager_tab_height);
            indicatorView.setPadding(0, 0, 0, 0);
        }
        indicatorView.setLayoutParams(mlp);
        stickyNavLayout.requestLayout();
    }

    /**
     * Both fragments share this listener, so the header may be bound once per fragment that loads
     * data.
     */
    @Override
    public void onDataInit(RegionPostsResultEntity.RegionEntity region) {
        bindRegionInfo(region);
    }

    /**
     * On failure the header is still sized, but image, name and counts keep whatever they showed
     * before.
     */
    @Override
    public void onRequestFail() {
        bindRegionInfo(null);
    }

    @Override
    public void onBackPressed() {
        // Plays the reverse of the slide that startActivity uses.
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_no, R.anim.slide_right_out);
    }
}
