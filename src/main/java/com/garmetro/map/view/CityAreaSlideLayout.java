/*
 * Browse list of every non-hidden area, sorted by pinyin and grouped under its initial, with each
 * area followed by its non-hidden cities, plus rows for the located region and guessed regions.
 * initData builds the letter list and the letter-to-regions map once during construction; the
 * adapter, the item click handler and the index-scroll arithmetic all read these two structures.
 * The selected and located regions are kept in fields so that whichever setter runs last can still
 * sync the check icon, and a shown location row hides the guesses. Taps, touches and removal
 * requests go to one CityAreaEventListener.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garmetro.map.R;
import com.garmetro.map.adapter.CityAreaListAdapter;
import com.garmetro.map.adapter.GuessRegionsAdapter;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.RegionEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.thirdPart.PinnedHeaderListView.PinnedHeaderListView;
import com.garmetro.map.utils.SingleClickListener;
import com.jaychang.srv.SimpleRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CityAreaSlideLayout extends FrameLayout {

    public interface CityAreaEventListener {
        void onSelectedRegionChanged(RegionEntity region);

        void onRegionRemoved();

        void onViewTouched();
    }

    /**
     * Initials in list order; section n of the list is the group under titleIndexes.get(n).
     */
    private ArrayList<String> titleIndexes = new ArrayList<>();
    /**
     * Rows under each initial: one AREA entry per area, followed by that area's CITY entries where
     * they are listed.
     */
    private HashMap<String, List<RegionEntity>> titleRegions = new HashMap<>();

    private CityAreaListAdapter adapter;
    private PinnedHeaderListView listView;
    private IndexView indexView;

    private View regionSearchRemoveView;

    private View locationRegionContainer;
    private TextView locationRegionText;
    private View locationRegionSelectedIcon;

    /**
     * Both are kept so that setSelectedRegion and setLocationRegion can each compare against the
     * other.
     */
    private RegionEntity selectedRegion;
    private RegionEntity locationRegion;

    private View guessRegionContainer;
    private SimpleRecyclerView guessRegionsGridView;
    /**
     * Kept even while hidden, so that clearing the location can show the guesses again.
     */
    private List<RegionEntity> guessRegions;
    private GuessRegionsAdapter guessRegionsAdapter;

    private CityAreaEventListener listener;

    public CityAreaSlideLayout(Context context) {
        this(context, null);
    }

    public CityAreaSlideLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CityAreaSlideLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Data must be built before initView hands the letter list and map to the adapter, and views
     * must be found before setAction wires them.
     */
    private void init() {
        inflate(getContext(), R.layout.city_area_silde_layout, this);
        initData();
        initView();
        setAction();
    }

    private void initData() {
        titleIndexes.clear();
        titleRegions.clear();

        // Sorting keeps equal initials together, which the compare-with-last-letter check relies
        // on to open one group per letter; each pinyin must be non-empty for substring.
        List<AreaEntity> areas = AreasManager.sortAreasByPinYin(AreasManager.getNonHiddenAreas());

        for (int i = 0; i < areas.size(); i++) {
            AreaEntity area = areas.get(i);
            String letter = area.pinyin.substring(0, 1).toUpperCase();

            if (titleIndexes.isEmpty() || !letter.equals(titleIndexes.get(titleIndexes.size() - 1))) {
                titleIndexes.add(letter);
                List<RegionEntity> regions = new ArrayList<>();
                titleRegions.put(letter, regions);
            }

            List<RegionEntity> regions = titleRegions.get(letter);
            if (regions == null) {
                regions = new ArrayList<>();
                titleRegions.put(letter, regions);
            }

            // The area row always comes first in its group.
            regions.add(new RegionEntity(area.areacode, RegionEntity.Type.AREA.getValue()));
            // 只有一个同名城市时不单独列出城市
            if (!area.hasOnlyOneNonHiddenCities()
                    || !area.getNonHiddenCities().get(0).city.equals(area.area)) {
                // Example: an area with one non-hidden city of the same name gives just its AREA
                // row; with two cities, or one city with a different name, the city rows follow
                // too.
                for (CityEntity city : area.getNonHiddenCities()) {
                    regions.add(new RegionEntity(city.citycode, RegionEntity.Type.CITY.getValue()));
                }
            }
        }
    }

    private void initView() {
        listView = findViewById(R.id.pinnedListView);
        indexView = findViewById(R.id.indexView);

        // Inflated without a parent and added as a list header, so it sits above every section and
        // shifts row positions by getHeaderViewsCount.
        View headerView = inflate(getContext(), R.layout.layout_all_city_area_header, null);
        listView.addHeaderView(headerView);

        adapter = new CityAreaListAdapter(titleIndexes, titleRegions);
        listView.setAdapter(adapter);
        indexView.setLetterList(titleIndexes);

        regionSearchRemoveView = findViewById(R.id.regionSearchRemoveLocation);
        locationRegionContainer = findViewById(R.id.locationRegionContainer);
        locationRegionText = findViewById(R.id.tvLocationRegion);
        locationRegionSelectedIcon = findViewById(R.id.locationRegionSelectedIcon);
        guessRegionContainer = findViewById(R.id.guessRegionContainer);
        guessRegionsGridView = findViewById(R.id.guessRegionsGridView);
    }

    private void setAction() {
        listView.setOnItemClickListener(new PinnedHeaderListView.ItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int section, int pos, long id) {

                // section picks the initial and pos the row inside its group; a pos past the end
                // of the group is ignored.
                List<RegionEntity> regions = titleRegions.get(titleIndexes.get(section));
                if (regions == null || pos >= regions.size()) {
                    return;
                }

                RegionEntity region = regions.get(pos);
                onRegionItemClicked(region);
            }

            @Override
            public void onSectionClick(AdapterView<?> adapterView, View view, int section, long id) {

            }
        });
        indexView.setOnTouchingLetterChangedListener(new IndexView.OnTouchingLetterListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Each earlier group adds its rows plus one section header. With A holding 3
                // regions and B holding 2, touching C gives (3+1)+(2+1)=7, then the list's header
                // count is added; an unknown letter has indexOf -1, so the loop is skipped and the
                // jump goes to the first row after the headers.
                int position = 0;
                for (int i = 0; i < titleIndexes.indexOf(s); i++) {
                    List<RegionEntity> temp = titleRegions.get(titleIndexes.get(i));
                    position += temp == null ? 0 : temp.size();
                    position += 1; // header
                }
                listView.setSelection(position + listView.getHeaderViewsCount());
                if (listener != null) {
                    listener.onViewTouched();
                }
            }
        });
        listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (listener != null) {
                    listener.onViewTouched();
                }
                // Returning false leaves the event to the list, so scrolling and clicks still
                // work; the touch is only reported.
                return false;
            }
        });
        regionSearchRemoveView.setOnClickListener(clickListener);
        locationRegionContainer.setOnClickListener(clickListener);
    }

    /**
     * A field initializer, so it exists before setAction runs in the constructor.
     */
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.locationRegionContainer:
                    // The located region is reported like any list tap.
                    onRegionItemClicked(locationRegion);
                    break;
                case R.id.regionSearchRemoveLocation:
                    if (listener == null) {
                        return;
                    }
                    listener.onRegionRemoved();
                    break;
            }
        }
    };

    private void onRegionItemClicked(RegionEntity region) {
        if (listener != null) {
            listener.onSelectedRegionChanged(region);
        }
    }

    /**
     * Null means no selection and hides the remove view; the location icon is synced by equals
     * only when a location is set.
     */
    public void setSelectedRegion(RegionEntity region) {
        selectedRegion = region;
        adapter.setSelectedRegion(region);
        adapter.notifyDataSetChanged();

        regionSearchRemoveView.setVisibility(selectedRegion == null ? GONE : VISIBLE);

        if (locationRegion != null) {
            locationRegionSelectedIcon.setVisibility(locationRegion.equals(region) ? VISIBLE : GONE);
        }
    }

    public void setLocationRegion(RegionEntity locationRegion) {
        this.locationRegion = locationRegion;

        // Without a location, the stored guesses get another chance to show; with one, the guesses
        // hide and the row is named by area or by city depending on its type.
        if (locationRegion == null) {
            locationRegionContainer.setVisibility(GONE);
            setGuessRegions(guessRegions);
        } else {
            locationRegionContainer.setVisibility(VISIBLE);
            guessRegionContainer.setVisibility(GONE);

            if (RegionEntity.Type.AREA.getValue().equals(locationRegion.type)) {
                locationRegionText.setText(AreasManager.getAreaName(this.locationRegion.code));
            } else {
                locationRegionText.setText(AreasManager.getCityName(this.locationRegion.code));
            }

            // Covers the case where the selection was set before the location.
            locationRegionSelectedIcon.setVisibility(this.locationRegion.equals(selectedRegion) ? VISIBLE : GONE);
        }
    }

    /**
     * Guesses show only when no location is set and the list is non-empty.
     */
    public void setGuessRegions(List<RegionEntity> guessRegions) {
        this.guessRegions = guessRegions;

        if (locationRegion != null) {
            guessRegionContainer.setVisibility(GONE);
            return;
        }

        if (guessRegions == null || guessRegions.isEmpty()) {
            guessRegionContainer.setVisibility(GONE);
            return;
        }

        guessRegionContainer.setVisibility(VISIBLE);

        // The adapter and its click handler are created on the first non-empty list only and then
        // reused; later calls just replace the data.
        if (guessRegionsAdapter == null) {
            guessRegionsAdapter = new GuessRegionsAdapter(R.layout.cell_guess_region_item);
            guessRegionsAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    // Reads the adapter's current data, so a tap after a replace gets the new
                    // region.
                    List<RegionEntity> regions = adapter.getData();
                    RegionEntity region = regions.get(position);
                    onRegionItemClicked(region);
                }
            });
            guessRegionsGridView.setAdapter(guessRegionsAdapter);
        }
        guessRegionsAdapter.replaceData(guessRegions);
    }

    public void setEventListener(CityAreaEventListener listener) {
        this.listener = listener;
    }

}
