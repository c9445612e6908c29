/*
 * Shows a post's images as a swipeable banner whose height follows the screen width and the post's
 * display aspect ratio, with a BannerComponent-driven indicator, a position label and an optional
 * badge image. setData builds a new adapter, fills it, and after a 100 ms delay jumps without
 * animation to the post's cover asset. Every page change, including that jump, passes through
 * onPageSelected, which folds the page index into the item range, updates the label and reports
 * the asset to the BannerListener.
 */
package com.garmetro.map.view.post;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.garmetro.map.R;
import com.garmetro.map.entity.posts.AssetEntity;
import com.garmetro.map.entity.posts.PostEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.view.CustomViewPager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.shizhefei.view.indicator.BannerComponent;
import com.shizhefei.view.indicator.FixedIndicatorView;

import java.util.List;

public class PostBannerView extends FrameLayout implements ViewPager.OnPageChangeListener {
    public interface BannerListener {
        void onSelectedChanged(int position, AssetEntity assetEntity);

        void onItemClicked(int position);
    }

    private BannerListener listener;

    private TextView positionTextView;
    private CustomViewPager viewPager;
    private BannerComponent indicatorHelper;
    private FixedIndicatorView indicator;
    private PostBannerAdapter pagerAdapter;

    private SimpleDraweeView badgeView;

    public PostBannerView(Context context) {
        this(context, null);
    }

    public PostBannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_post_banner_view, this);
        initView();
        setAction();
    }

    private void initView() {
        positionTextView = findViewById(R.id.tvCurrentPosition);
        viewPager = findViewById(R.id.viewpager);
        badgeView = findViewById(R.id.ivBadgeLevel);

        indicator = findViewById(R.id.indicator);
        // The BannerComponent links the indicator to the pager; autoplay is stopped, and one page
        // is kept off screen on each side.
        indicatorHelper = new BannerComponent(indicator, viewPager, false);
        indicatorHelper.stopAutoPlay();
        indicatorHelper.setPageOffscreenLimit(1);
    }

    private void setAction() {
        viewPager.addOnPageChangeListener(this);
    }

    public void setEventListener(BannerListener listener) {
        this.listener = listener;
    }

    public void setData(final PostEntity postEntity) {

        final List<AssetEntity> assetEntities = postEntity.assets;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
        // For example, a 1080 px wide screen and a display ratio of 1.5 give a 720 px tall pager.
        int targetHeight = (int) (CKUtil.getScreenWidth(getContext()) / postEntity.display_ar);
        layoutParams.height = targetHeight;
        viewPager.setLayoutParams(layoutParams);

        // A new adapter is built on every setData call, and its click callback is forwarded to the
        // listener only while one is set.
        pagerAdapter = new PostBannerAdapter(new PostBannerAdapter.OnItemClickListener() {
            @Override
            public void onItemClickListener(int position) {
                if (listener != null) listener.onItemClicked(position);
            }
        }, null);

        indicatorHelper.setAdapter(pagerAdapter);
        // Items are loaded after the adapter is attached, and notifyDataSetChanged makes the pager
        // and indicator pick them up.
        pagerAdapter.items.clear();
        pagerAdapter.items.addAll(assetEntities);
        pagerAdapter.notifyDataSetChanged();
        // With a single asset, swiping is turned off and the position label is hidden.
        viewPager.setPagingEnabled(assetEntities.size() > 1);
        positionTextView.setVisibility(assetEntities.size() > 1 ? View.VISIBLE : View.GONE);
        indicatorHelper.setAutoPlayTime(0);
        indicator.setCurrentItem(pagerAdapter.getCount() - 1);
        // After 100 ms the cover is looked up by asset_id, which must be non-null for every asset;
        // if no asset matches, the first page is used. onPageSelected is then called directly so
        // the label and listener match the cover page.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (indicatorHelper == null) return;
                if (indicator == null) return;
                int coverPosition = 0;
                for (int i = 0, length = assetEntities.size(); i < length; i++) {
                    if (assetEntities.get(i).asset_id.equals(postEntity.cover.asset_id)) {
                        coverPosition = i;
                        break;
                    }
                }
                indicatorHelper.setCurrentItem(coverPosition, false);
                indicator.setCurrentItem(coverPosition, false);
                onPageSelected(coverPosition);
            }
        }, 100);
        // set badge level

        if (postEntity.badge_level == 0) {
            badgeView.setVisibility(GONE);
        } else {
            badgeView.setVisibility(VISIBLE);
            int width = CKUtil.dip2px(61);
            int height = CKUtil.dip2px(21);
            FrescoManager.setImageUri(badgeView, getContext().getString(R.string.post_badge_big_url, String.valueOf(postEntity.badge_level)), width, height, null);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Folds the page index into the item range; for example, with 3 items, page 7 becomes 1
        // and the label reads "2/3". With no items the index is not changed and the listener gets
        // a null asset.
        if (pagerAdapter.getCount() > 0) position = position % pagerAdapter.getCount();
        positionTextView.setText(position + 1 + "/" + pagerAdapter.getCount());

        if (listener != null)
            listener.onSelectedChanged(position, position < 0 || pagerAdapter.getCount() <= 0 ? null : pagerAdapter.items.get(position % pagerAdapter.getCount()));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
