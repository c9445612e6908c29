/*
 * Runs an auto-playing banner of city packs on a ViewPager with a page indicator through
 * BannerComponent, and passes taps on a pack to a listener set by the caller. Auto-play is stopped
 * around each data change and restarted afterwards. It is also paused while the view is not
 * visible and stopped when the view is detached.
 */
package com.garmetro.map.view.area;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.garmetro.map.R;
import com.garmetro.map.entity.area.CityPack;
import com.shizhefei.view.indicator.BannerComponent;
import com.shizhefei.view.indicator.FixedIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class CityPackBannerView extends FrameLayout {

    private BannerComponent bannerController;
    private final CityPackBannerAdapter bannerAdapter;
    private CityPackClickListener cityPackListener;
    private FixedIndicatorView indicatorView;

    public CityPackBannerView(Context context) {
        this(context, null);
    }

    public CityPackBannerView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CityPackBannerView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        inflate(context, R.layout.view_city_pack_banner_view, this);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpagerPackBanner);
        this.indicatorView = (FixedIndicatorView) findViewById(R.id.indicatorViewPackBanner);
        this.bannerController = new BannerComponent(this.indicatorView, viewPager, false);
        // The adapter starts empty and calls back here. The listener is read at tap time, so it
        // may be set after construction or left null.
        this.bannerAdapter = new CityPackBannerAdapter(new ArrayList<>(), new CityPackBannerAdapter.OnBannerItemClickListener() {
            @Override
            public final void onItemClickListener(CityPack cityPack) {
                if (CityPackBannerView.this.cityPackListener != null) {
                    CityPackBannerView.this.cityPackListener.onCityPackClick(cityPack);
                }
            }
        });
        this.bannerController.setAdapter(this.bannerAdapter);
        this.bannerController.setPageOffscreenLimit(1);
        // Auto-play interval of 5000 ms.
        this.bannerController.setAutoPlayTime(5000L);
    }

    public void setCityPackListener(CityPackClickListener listener) {
        this.cityPackListener = listener;
    }

    public void setData(List<CityPack> list, boolean resetToFirstPage) {
        // The indicator is shown only for more than one pack, otherwise GONE.
        this.indicatorView.setVisibility(list.size() > 1 ? View.VISIBLE : View.GONE);
        // Auto-play is halted while the pager is updated and resumed at the end, in both branches.
        this.bannerController.stopAutoPlay();
        // When resetToFirstPage is true, the data is not replaced; the banner only jumps back to
        // page 0 and the list only decides indicator visibility.
        if (resetToFirstPage) {
            this.bannerController.setCurrentItem(0, false);
            this.indicatorView.setCurrentItem(0);
        } else {
            this.bannerAdapter.setData(list);
        }
        this.bannerController.startAutoPlay();
    }

    public int getCurrentItem() {
        return this.bannerController.getCurrentItem();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops auto-play so the banner does not keep paging after leaving the window.
        unsetAction();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View view, int i) {
        // Any visibility other than VISIBLE (0) pauses auto-play, and becoming VISIBLE resumes it.
        // The value is the new visibility of this view or of the ancestor that changed.
        if (i != 0) {
            this.bannerController.stopAutoPlay();
        } else {
            this.bannerController.startAutoPlay();
        }
        super.onVisibilityChanged(view, i);
    }

    private void unsetAction() {
        this.bannerController.stopAutoPlay();
    }
}
