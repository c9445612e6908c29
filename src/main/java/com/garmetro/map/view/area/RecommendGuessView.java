/*
 * Builds a location-based city recommendation panel. Starting from the current location's area, it
 * picks "guess" cities for HotCityView, then lays out the area's remaining visible cities either
 * in a plain grid (six or fewer) or in a paged three-column grid with an indicator (more than
 * six). A missing location area, an unknown area, or an area without visible cities falls back to
 * the tips view. Taps in the hot list or in either grid publish
 * "FinishInternallySelectingCityCode" with the city code and "recommended". refreshView reads
 * LocationMonitor and AreasManager afresh on every call, so any event can rerun it safely.
 */
package com.garmetro.map.view.area;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.garmetro.map.R;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.GeocodeAreaEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.view.NoScrollGridView;
import com.shizhefei.view.indicator.FixedIndicatorView;
import com.shizhefei.view.indicator.IndicatorViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

/**
 * Shows either the tips view or the guess view for the current location area. It rebuilds on
 * location area and network events. Observers are registered in the constructor and on attach,
 * and removed in onDetachedFromWindow.
 */
public class RecommendGuessView extends FrameLayout implements EventObserver {
    /**
     * Holds the recommendation content; refreshView and showTipsView always toggle it together
     * with tipsView, so exactly one of the two is visible.
     */
    private View                       guessView;
    private AreaGuessFailedTipsView    tipsView;
    private HotCityView                hotCityView;
    // 其他城市可以用 gridView 或者 viewPager + indicator
    private TextView                   titleView;
    private FixedIndicatorView         indicatorView;
    private GridView                   guessGridView;
    private View                       pagerContainer;
    private View                       pagerContent;
    /**
     * Connects indicatorView to the ViewPager; it gets a fresh CityPagerAdapter on each refresh
     * that chooses pager mode.
     */
    private IndicatorViewPager indicatorController;

    public RecommendGuessView(Context context) {
        this(context, null);
    }

    public RecommendGuessView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecommendGuessView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(getContext(), R.layout.view_recommend_guess, this);

        guessView = findViewById(R.id.guessView);
        tipsView = (AreaGuessFailedTipsView) findViewById(R.id.tipsView);
        hotCityView = (HotCityView) findViewById(R.id.guessCityView);
        titleView = (TextView) findViewById(R.id.textViewPagerTitle);
        indicatorView = (FixedIndicatorView) findViewById(R.id.indicatorView);
        guessGridView = (GridView) findViewById(R.id.guessViewPageGridView);
        pagerContainer = findViewById(R.id.guessViewPagerContainer);
        pagerContent = findViewById(R.id.guessViewPagerContent);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        indicatorController = new IndicatorViewPager(indicatorView, viewPager);

        // The first fill runs before the observers are registered, so it reflects the location
        // data available at construction.
        refreshView();

        EventPublisher.addObserver(this, "LocationAreaInfoChanged");
        EventPublisher.addObserver(this, "NetworkStatusChanged");

        setAction();
    }

    private void setAction() {
        hotCityView.setOnHotCityItemClickListener(new HotCityView.OnHotCityItemClickListener() {
            @Override
            public void onHotCityItemClickListener(CityEntity city) {
                // The payload is a two-element array of city code and source tag, the same shape
                // the grid listener publishes.
                EventPublisher.publishEvent("FinishInternallySelectingCityCode",
                        new Object[]{city.citycode, "recommended"});
            }
        });
    }

    private void refreshView() {
        GeocodeAreaEntity geocodeAreaEntity = LocationMonitor.getInstance().getCurrentLocationAreaInfo();
        // The first of three fallbacks to the tips view: there is no located area, or its name is
        // empty.
        if (null == geocodeAreaEntity || TextUtils.isEmpty(geocodeAreaEntity.area)) {
            showTipsView();
            return;
        }
        AreaEntity area = AreasManager.getAreaEntity(geocodeAreaEntity.area);
        if (null == area) {
            showTipsView();
            return;
        }
        // Copied because it is sorted and trimmed below, which leaves the area's own list
        // untouched.
        List<CityEntity> leftCities = new ArrayList<>(area.getVisibleCities());
        if (leftCities.isEmpty()) {
            showTipsView();
            return;
        }

        tipsView.setVisibility(GONE);
        guessView.setVisibility(VISIBLE);

        List<CityEntity> hotCities = new ArrayList<>();
        // When the geocode result names cities, those become the hot cities in their given order,
        // with no cap on the count; unknown codes and cities whose status is 30 are skipped.
        if (null != geocodeAreaEntity.cities && !geocodeAreaEntity.cities.isEmpty()) {
            for (String cityCode : geocodeAreaEntity.cities) {
                CityEntity entity = AreasManager.getCityEntity(cityCode);
                if (entity != null && entity.status != 30) {
                    hotCities.add(entity);
                }
            }
        }
        // Without named cities, the list is sorted nearest-first when a location fix exists
        // (otherwise it keeps the area's order), and its first three are taken; with five visible
        // cities, three become hot and two remain for the grid.
        if (hotCities.isEmpty()) {
            Location location = LocationMonitor.getInstance().getCurrentLocation();
            if (location != null) {
                Collections.sort(leftCities, new LocationDistanceComparator(location));
            }
            for (ListIterator<CityEntity> it = leftCities.listIterator(); it.hasNext() && hotCities.size() < 3; ) {
                hotCities.add(it.next());
            }
        }
        hotCityView.setData(getResources().getString(R.string.activity_area_guess), hotCities);
        // removeAll uses CityEntity.equals; a hot city named by the geocode result that is not in
        // the area's visible list removes nothing.
        leftCities.removeAll(hotCities);

        if (leftCities.size() > 0) {
            // 其他城市
            String strTitle = getResources().getString(R.string.activity_area_guess_other_city_title, area.area);
            SpannableString spannableString = new SpannableString(strTitle);
            int textColorTaupe = ContextCompat.getColor(getContext(), R.color.taupe);
            TextAppearanceSpan style = new TextAppearanceSpan(null, Typeface.BOLD, -1,
                    ColorStateList.valueOf(textColorTaupe), null);
            // The span covers the first area.area.length() characters, so the format string has to
            // begin with the area name for the bold style to land on it.
            spannableString.setSpan(style, 0, area.area.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.setText(spannableString);

            pagerContainer.setVisibility(VISIBLE);

            // The threshold matches PAGE_SIZE: six cities fit the plain grid, while seven switch
            // to the pager with two pages.
            boolean shouldShowPager = (leftCities.size() > 6);
            if (!shouldShowPager) {
                pagerContent.setVisibility(GONE);
                guessGridView.setVisibility(VISIBLE);
                guessGridView.setAdapter(new CityLabelAdapter(leftCities));
                // The shared static listener reads the city from this grid's adapter.
                guessGridView.setOnItemClickListener(cityItemClickListener);
            } else {
                // 超过了6个，使用 indicator + viewPager
                pagerContent.setVisibility(VISIBLE);
                guessGridView.setVisibility(GONE);
                indicatorController.setAdapter(new CityPagerAdapter(leftCities));
            }
        } else {
            // 没有其他城市
            pagerContainer.setVisibility(GONE);

        }
    }

    /**
     * Shows only the tips; the other children keep their last content while hidden.
     */
    private void showTipsView() {
        tipsView.setVisibility(VISIBLE);
        guessView.setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering here again restores the observers that onDetachedFromWindow removed.
        EventPublisher.addObserver(this, "LocationAreaInfoChanged");
        EventPublisher.addObserver(this, "NetworkStatusChanged");
        setAction();
    }

    @Override
    protected void onDetachedFromWindow() {
        // onAttachedToWindow registers both again if the view is attached again.
        unsetAction();
        // Removes this view from every event it observes, covering both names registered above.
        EventPublisher.removeObserver(this);
        super.onDetachedFromWindow();
    }

    private void unsetAction() {
        hotCityView.setOnHotCityItemClickListener(null);
    }

    @Override
    public void onObserverEvent(String eventName, Object object) {
        // Both events trigger a full rebuild that creates new adapters.
        switch (eventName) {
            case "NetworkStatusChanged":
            case "LocationAreaInfoChanged":
                refreshView();
                break;
            default:
                break;
        }
    }

    /**
     * Orders cities nearest-first by the whole-metre distance that CKUtil computes from the fixed
     * location.
     */
    static final class LocationDistanceComparator implements Comparator<CityEntity> {
        private Location location;

        LocationDistanceComparator(Location location) {
            this.location = location;
        }

        @Override
        public int compare(CityEntity o1, CityEntity o2) {
            int distance1 = CKUtil.getDistanceInMeter(location.getLatitude(), location.getLongitude(), o1.lat, o1.lng);
            int distance2 = CKUtil.getDistanceInMeter(location.getLatitude(), location.getLongitude(), o2.lat, o2.lng);
            // Negative when o1 is closer; for 1200m versus 800m, the result is 400, which puts o2
            // first.
            return distance1 - distance2;
        }
    }

    /**
     * Static so that one instance serves the plain grid and every page grid from CityPagerAdapter;
     * each call reads the city from whichever adapter fired.
     */
    private static AdapterView.OnItemClickListener cityItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CityEntity city = (CityEntity) parent.getItemAtPosition(position);
            EventPublisher.publishEvent("FinishInternallySelectingCityCode",
                    new Object[]{ city.citycode, "recommended" });
        }
    };

    /**
     * Splits the cities into pages of PAGE_SIZE, one three-column grid per page.
     */
    static final class CityPagerAdapter extends IndicatorViewPager.IndicatorViewPagerAdapter {
        private List<CityEntity> cities;
        private final static int PAGE_SIZE = 6; // 内部填充 GridView，列数为 3. 分割可以被3整除即可。

        private CityPagerAdapter(List<CityEntity> cities) {
            this.cities = new ArrayList<>(cities);
        }

        @Override
        public int getCount() {
            // Rounds up: 7 cities give 1 page plus a remainder of 1, so 2 pages; 12 give exactly
            // 2; an empty list gives 0.
            int remainder = cities.size() % PAGE_SIZE;
            int count = cities.size() / PAGE_SIZE;
            return (remainder == 0) ? count : count + 1;
        }

        @Override
        public View getViewForTab(int position, View convertView, ViewGroup container) {
            if (null == convertView) {
                convertView = LayoutInflater.from(container.getContext()).inflate(R.layout.view_city_recommend_indicator, container, false);
            }
            return convertView;
        }

        @Override
        public View getViewForPage(int position, View convertView, ViewGroup container) {
            GridView gridView = (GridView) convertView;
            if (null == gridView) {
                // Spacing, columns, padding and the click listener are set only when a grid is
                // created; recycled grids keep them.
                gridView = new NoScrollGridView(container.getContext());
                int spacing = CKUtil.dip2px(10);
                gridView.setVerticalSpacing(spacing);
                gridView.setHorizontalSpacing(spacing);
                gridView.setNumColumns(3);
                int padding = CKUtil.dip2px(5);
                gridView.setPadding(padding, 0, padding, 0);
                gridView.setOnItemClickListener(cityItemClickListener);
            }
            int from = position * PAGE_SIZE;
            // The last page runs to the end of the list: with 7 cities, page 1 spans from 6 to 7
            // and holds one city.
            int to = (position == getCount() - 1) ? cities.size() : from + PAGE_SIZE;
            // subList is a view into cities; CityLabelAdapter copies it, and each bind creates a
            // new adapter.
            CityLabelAdapter adapter = new CityLabelAdapter(cities.subList(from, to));
            gridView.setAdapter(adapter);
            return gridView;
        }
    }
}
