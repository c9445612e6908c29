/*
 * Shows the visible areas and their cities as a pinned-header list with a letter index beside it,
 * and turns a city tap into either a current-city callback or a published city-selection event.
 * Data comes from AreasManager on construction and again on every AreaDataChanged event, which
 * rebuilds the letter table, the adapter and the index labels. Both the letter index and the
 * initial scroll go through getPositionForCitiesList, which turns an area code into a flat list
 * row. Listeners are registered once in init and removed when the view leaves the window.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.garmetro.map.R;
import com.garmetro.map.adapter.CityListAdapter;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.GeocodeAreaEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.thirdPart.PinnedHeaderListView.PinnedHeaderListView;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.LocationMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CitiesSlideLayout extends FrameLayout implements EventObserver {

    public interface CitySlideLayoutListener {
        void onCurrentCityClicked();
    }

    private CityListAdapter adapter;
    /**
     * Initial letters in list order, one per run of consecutive areas sharing a pinyin initial;
     * also handed to the index view as its letter list.
     */
    private ArrayList<String> titleIndexes = new ArrayList<>();
    /**
     * Maps each initial to the index, within getVisibleAreas, of the first area with that initial;
     * the touch handler unboxes this value, so a letter with no entry would throw.
     */
    private HashMap<String, Integer> titleIndexPositions = new HashMap<>();

    private PinnedHeaderListView listView;
    private IndexView indexView;
    private CitySlideLayoutListener listener;
    private AbsListView.OnScrollListener scrollListener;
    private IndexView.OnTouchingLetterListener touchingLetterListener;

    public CitiesSlideLayout(Context context) {
        this(context, null);
    }

    public CitiesSlideLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CitiesSlideLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void onObserverEvent(String name, Object object) {
        if (name.equals("AreaDataChanged")) {
            initView();
        }
    }

    public void setCitySlideLayoutListener(CitySlideLayoutListener listener) {
        this.listener = listener;
    }

    /**
     * Applies the listener to the list right away; the field is what setAction reads when it wires
     * the list.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        this.scrollListener = l;
        if (listView != null) {
            listView.setOnScrollListener(l);
        }
    }

    /**
     * This listener is called only after the list has already scrolled to the touched letter.
     */
    public void setOnTouchingLetterChangedListener(IndexView.OnTouchingLetterListener listener) {
        this.touchingLetterListener = listener;
    }

    /**
     * Views must be looked up before initView fills them, and setAction wires listeners only here,
     * so a view that is detached and later reattached no longer has them.
     */
    private void init() {
        inflate(getContext(), R.layout.silde_layout, this);
        listView = findViewById(R.id.pinnedListView);
        indexView = findViewById(R.id.indexView);
        initView();
        setAction();
    }

    /**
     * Each area's pinyin must be non-empty, since substring(0, 1) throws otherwise. A letter is
     * recorded only when it differs from the last one, so areas whose pinyin start with b, b, c
     * give [B, C] with B at 0 and C at 2.
     */
    private void updateTitleIndexes() {
        titleIndexes.clear();
        titleIndexPositions.clear();
        List<AreaEntity> areaEntities = AreasManager.getVisibleAreas();
        for (int i = 0; i < areaEntities.size(); i++) {
            String index = areaEntities.get(i).pinyin.substring(0, 1).toUpperCase();
            if (titleIndexes.size() != 0) {
                if (!index.equals(titleIndexes.get(titleIndexes.size() - 1))) {
                    titleIndexes.add(index);
                    titleIndexPositions.put(index, i);
                }
            } else {
                titleIndexes.add(index);
                titleIndexPositions.put(index, i);
            }
        }
    }

    /**
     * Runs on construction and on each AreaDataChanged: the letter table is rebuilt first, a fresh
     * adapter is built over the current visible areas, and the list scrolls to the selected area
     * before the index is refreshed.
     */
    private void initView() {
        updateTitleIndexes();
        adapter = new CityListAdapter(AreasManager.getVisibleAreas());
        listView.setAdapter(adapter);
        refreshCitiesList();

        // Four fixed labels given to the index view alongside the letters.
        List<String> otherLabelList = Arrays.asList("按国", "家首", "字母", "排序");
        indexView.setOtherLabels(otherLabelList);
        indexView.setLetterList(titleIndexes);
    }

    private void setAction() {
        EventPublisher.addObserver(this, "AreaDataChanged");
        listView.setOnItemClickListener(new PinnedHeaderListView.ItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int section, int pos, long id) {
                // section indexes the visible areas and pos indexes that area's visible cities, so
                // both lists must still match what the adapter was built from.
                AreaEntity area =
                        AreasManager.getVisibleAreas().get(section);
                CityEntity city = area.getVisibleCities().get(pos);
                onCityItemClicked(city.citycode);
            }

            @Override
            public void onSectionClick(AdapterView<?> adapterView, View view, int section, long id) {

            }
        });
        if (scrollListener != null) {
            listView.setOnScrollListener(scrollListener);
        }

        indexView.setOnTouchingLetterChangedListener(new IndexView.OnTouchingLetterListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Unboxing the map value throws if s is not one of titleIndexes.
                int indexPosition = titleIndexPositions.get(s);
                AreaEntity areaAtPosition =
                        AreasManager.getVisibleAreas().get(indexPosition);
                // Jumps to the flat row of the first area with this initial, not to that area's
                // index in the area list.
                listView.setSelection(getPositionForCitiesList(areaAtPosition.areacode));

                if (touchingLetterListener != null) {
                    touchingLetterListener.onTouchingLetterChanged(s);
                }

            }
        });
    }

    private void onCityItemClicked(String cityCode) {

        // The list is refreshed first, so it scrolls back to the selected area whichever branch
        // follows.
        refreshView();

        // Tapping the city already shown on the map only notifies the listener; with no listener
        // set, the same tap is published like any other city.
        if (listener != null && MainMapStatusManager.getMapModeCityCode().equals(cityCode)) {
            listener.onCurrentCityClicked();
            return;
        }

        // The event payload is the city code plus the source tag of this list.
        EventPublisher.publishEvent("FinishInternallySelectingCityCode", new Object[]{cityCode, "all_city_list"});
    }

    private void refreshView() {
        refreshCitiesList();
    }

    /**
     * Area choice: the map status's area once the user has ever picked a city, otherwise the area
     * of the current location; with neither, selectedAreaCode stays null and the list goes to row
     * 0.
     */
    private void refreshCitiesList() {
        adapter.notifyDataSetChanged();
        String selectedAreaCode = null;
        if (MainMapStatusManager.hasEverSelectedCity()) {
            selectedAreaCode = MainMapStatusManager.getMapModeStatus().getAreaCode();
        } else {
            GeocodeAreaEntity currentLocationAreaInfo = LocationMonitor.getInstance().getCurrentLocationAreaInfo();
            if (currentLocationAreaInfo != null) {
                selectedAreaCode = currentLocationAreaInfo.area;
            }
        }
        listView.setSelection(getPositionForCitiesList(selectedAreaCode));
    }

    /**
     * Flat rows put each area's header before its cities. With areas A (3 cities), B (2) and C,
     * position runs -1, 0 (A), 3, 4 (B), 6, 7 (C), so B maps to 4 and C to 7. An empty code or no
     * match gives 0.
     */
    private int getPositionForCitiesList(String selectedAreaCode) {
        if (TextUtils.isEmpty(selectedAreaCode)) {
            return 0;
        }
        List<AreaEntity> areaList = AreasManager.getVisibleAreas();
        int position = -1;
        for (int i = 0; i < areaList.size(); i++) {
            // area的位置
            position++;
            AreaEntity areaEntity = areaList.get(i);
            if (selectedAreaCode.equals(areaEntity.areacode)) {
                return position;
            }
            // 增加area内城市的长度
            position += areaEntity.getVisibleCities().size();
        }
        return 0;
    }

    /**
     * 取消事件和视图的监听
     */
    private void unsetAction() {
        // Dropping the observer stops the publisher from calling into a detached view.
        EventPublisher.removeObserver(this, "AreaDataChanged");
        listView.setOnItemClickListener(null);
        listView.setOnScrollListener(null);
        indexView.setOnTouchingLetterChangedListener(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        unsetAction();
        super.onDetachedFromWindow();
    }

}
