/*
 * Area-browsing screen inside a scroll view. With no selected area, it lists the area set's areas
 * and hot cities. With a selected area, it shows that area's city list and hot cities instead. In
 * both cases the city-pack banner appears when the set has packs. refreshView picks the mode from
 * the model, then waits for layout to restore the scroll offset saved in UserLastVisitedState for
 * the visible section. After that it installs a scroll listener that writes offsets back. City
 * taps from either list go to viewListener, and an area tap updates the shared state and the
 * model.
 */
package com.garmetro.map.view.area;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.garmetro.map.R;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.area.AreaSet;
import com.garmetro.map.entity.area.CityPack;
import com.garmetro.map.entity.area.UserLastVisitedState;
import com.garmetro.map.view.scrolllayout.ContentScrollView;

import java.util.List;

public class NormalAreaView extends BaseAreaView implements ViewTreeObserver.OnGlobalLayoutListener {
    private ContentScrollView scrollView;
    private CityPackBannerView cityPackBanner;
    private HotCityView hotCityView;
    private HotAreaView hotAreaView;
    private CityListView cityListView;

    private OnCityListViewClickListener viewListener;
    private CityPackClickListener cityPackListener;

    public NormalAreaView(Context context) {
        this(context, null);
    }

    public NormalAreaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NormalAreaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(getContext(), R.layout.view_normal_area, this);

        scrollView = findViewById(R.id.scrollView);
        cityPackBanner = findViewById(R.id.cityPackBannerView);
        hotCityView = findViewById(R.id.hotCityView);
        hotAreaView = findViewById(R.id.hotAreaView);
        cityListView = findViewById(R.id.cityListView);

        // Child listeners are wired once here. onDetachedFromWindow clears three of them, and
        // nothing in this class sets them again.
        setAction();
    }

    private void setAction() {
        hotAreaView.setOnAreasItemClickListener(new HotAreaView.AreaItemClickListener() {
            @Override
            public void onAreasItemClickListener(AreaEntity area) {
                AreaSelectionModel model = getModel();
                if (model != null) {
                    // The shared static state is only updated when a model exists, and before the
                    // model is told, so code reacting to the model sees the new area there.
                    UserLastVisitedState.selectedAreaEntity = area;
                    model.setSelectedArea(area);
                }
            }
        });

        hotCityView.setOnHotCityItemClickListener(new HotCityView.OnHotCityItemClickListener() {
            @Override
            public void onHotCityItemClickListener(CityEntity entity) {
                if (viewListener != null) {
                    viewListener.onCityListViewClick(entity);
                }
            }
        });

        this.cityListView.setOnCityItemClickListener(new CityListView.CityItemClickListener() {
            @Override
            public void onCityItemClickListener(CityEntity entity) {
                if (viewListener != null) {
                    viewListener.onCityListViewClick(entity);
                }
            }
        });
    }

    @Override
    protected void refreshView() {
        // Drops the old scroll listener, so scroll changes while the content is rebuilt are not
        // written to the saved offsets. onGlobalLayout installs a new one.
        scrollView.setOnScrollPositionChangeListener(null);

        AreaSelectionModel model = getModel();
        if (model == null) {
            return;
        }

        AreaEntity area = model.getSelectedArea();
        if (area != null) {
            model.setSelectedArea(area);
            showSelectCitiesView(area);
        } else {
            showAreasView();
        }

        // Added on every refresh. The listener removes itself only when the hot-area section or
        // the city list is visible. Otherwise it stays registered and runs again on each layout
        // pass.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(this);

    }

    /**
     * 初始化月度/定制packview
     */
    private void initPackView() {

        // Replays the last pack chosen, if any, straight to the new listener.
        if (this.cityPackListener != null) {
            if (UserLastVisitedState.cityPack != null) {
                this.cityPackListener.onCityPackClick(UserLastVisitedState.cityPack);
            }
        }
    }

    private void showAreasView() {
        // The city list is hidden even when the method returns early below, so the scroll logic
        // treats this as the areas mode.
        cityListView.setVisibility(View.GONE);
        AreaSelectionModel model = getModel();
        if (model == null) {
            return;
        }
        AreaSet areaSet = model.getAreaSet();
        if (areaSet == null) {
            return;
        }

        int areaCount = areaSet.getAreas().size();
        hotAreaView.setVisibility(areaCount > 0 ? View.VISIBLE : View.GONE);
        // Set name 'Asia' with 12 areas gives 'Asia·12个国家'. Data is set even when the section is
        // hidden because the count is 0.
        hotAreaView.setData(areaSet.name + "·" + areaCount + "个国家", areaSet.getAreas());

        refreshHotCityView(areaSet.name, areaSet.getCities());
        refreshCityPackBanner();
    }

    private void showSelectCitiesView(AreaEntity area) {
        // Hiding the area section makes onGlobalLayout and the scroll listener use
        // cityListViewOffset.
        hotAreaView.setVisibility(View.GONE);

        if (area != null) {
            // The list is hidden when the area has no visible cities, but its data is still
            // replaced.
            cityListView.setVisibility(area.getVisibleCities().size() > 0 ? View.VISIBLE : View.GONE);
            cityListView.setData(area.area + "·" + "城市列表", area.getVisibleCities());
            refreshHotCityView(area.area, area.getHotVisibleCities());
        }
        // Runs even for a null area, so the banner still follows the model's area set.
        refreshCityPackBanner();
    }

    private synchronized void refreshHotCityView(String parentArea, List<CityEntity> hotCities) {
        // hotCities must be non-null. An empty list hides the section and leaves its old data
        // untouched.
        if (hotCities.isEmpty()) {
            hotCityView.setVisibility(View.GONE);
            return;
        }
        hotCityView.setVisibility(View.VISIBLE);
        hotCityView.setData(parentArea + "·" + "热门城市", hotCities);
    }

    private void refreshCityPackBanner() {
        AreaSelectionModel model = getModel();
        if (model != null && model.getAreaSet() != null) {
            List<CityPack> cityPacks = model.getAreaSet().getCityPacks();
            // The banner is shown only when the set has at least one pack. The flag passed to
            // setData is the inverse of model.isSelected().
            if (cityPacks.size() <= 0) {
                cityPackBanner.setVisibility(View.GONE);
                return;
            }
            cityPackBanner.setVisibility(View.VISIBLE);
            cityPackBanner.setData(cityPacks, !model.isSelected());
        } else {
            cityPackBanner.setVisibility(View.GONE);
        }
    }

    public void setOnViewClickListener(OnCityListViewClickListener viewClickListener) {
        this.viewListener = viewClickListener;
    }

    @Override
    public void setOnCityPackClickListener(CityPackClickListener listener) {
        this.cityPackListener = listener;
        // A null listener leaves the banner's previous listener in place, but the field is still
        // cleared.
        if (this.cityPackListener != null) {
            cityPackBanner.setCityPackListener(this.cityPackListener);
        }

        // Runs on every call, so each newly set listener immediately receives the last visited
        // pack.
        initPackView();
    }

    @Override
    public void onGlobalLayout() {

        // The hot-area section takes priority. Restoring its offset and removing the listener
        // makes the restore happen once per refresh.
        if (this.hotAreaView != null && this.hotAreaView.getVisibility() == View.VISIBLE) {
            scrollView.scrollTo(0, UserLastVisitedState.areaSetViewOffset);
            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(NormalAreaView.this);
        } else if (cityListView != null && cityListView.getVisibility() == View.VISIBLE) {
            scrollView.scrollTo(0, UserLastVisitedState.cityListViewOffset);
            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(NormalAreaView.this);
        }

        // Replaces any scroll listener from an earlier pass, so only one records offsets.
        scrollView.setOnScrollPositionChangeListener(new ContentScrollView.OnScrollPositionChangeListener() {
            @Override
            public void onScrollChanged(int newX, int newY, int oldX, int oldY) {
                // Equal old and new positions carry no movement to save.
                if (newY == oldY && newX == oldX) {
                    return;
                }

                // The offset goes to whichever section is visible at scroll time, which keeps the
                // two modes' saved positions separate.
                if (hotAreaView != null && hotAreaView.getVisibility() == View.VISIBLE) {
                    UserLastVisitedState.areaSetViewOffset = newY;
                } else if (cityListView != null && cityListView.getVisibility() == View.VISIBLE) {
                    UserLastVisitedState.cityListViewOffset = newY;
                }
            }
        });
    }

    /**
     * 移除事件绑定
     */
    @Override
    protected void onDetachedFromWindow() {
        unsetAction();
        super.onDetachedFromWindow();
    }

    /**
     * 取消动作绑定
     */
    private void unsetAction() {
        hotAreaView.setOnAreasItemClickListener(null);
        cityPackBanner.setCityPackListener(null);
        hotCityView.setOnHotCityItemClickListener(null);
    }

    public interface OnCityListViewClickListener {
        void onCityListViewClick(CityEntity entity);
    }


}
