/*
 * Builds an alphabetical, sectioned list of regions and drives a pinned-header list and a side
 * letter index from it. Visible areas, sorted by pinyin, are grouped under the uppercase first
 * letter, and each area is followed by its visible cities. Construction inflates the layout,
 * builds the data, then wires the views, in that order, because the adapter and the index receive
 * the letters list and map built just before. Touching a letter in the index scrolls the list to
 * that section. Any touch on the index or the list is also reported to one optional listener.
 */
package com.garmetro.map.view.surf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.garmetro.map.R;
import com.garmetro.map.adapter.RegionListAdapter;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.RegionEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.thirdPart.PinnedHeaderListView.PinnedHeaderListView;
import com.garmetro.map.view.IndexView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RegionsSlideLayout extends FrameLayout {
    private PinnedHeaderListView     listView;
    private IndexView                indexView;
    private RegionListAdapter        adapter;
    private ArrayList<String>        letters        = new ArrayList<>();
    private HashMap<String, List<RegionEntity>> regionsByLetter = new HashMap<>();
    private ViewTouchListener listener;

    public RegionsSlideLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RegionsSlideLayout(Context context) {
        this(context, null);
    }

    public RegionsSlideLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (adapter != null) {
            adapter.clear();
        }
    }

    private void init() {
        inflate(getContext(), R.layout.view_regions_slide_layout, this);
        initData();
        initView();
        setAction();
    }

    private void initData() {
        letters.clear();
        regionsByLetter.clear();

        List<AreaEntity> areaList = AreasManager.sortAreasByPinYin(AreasManager.getNonHiddenAreas());

        for (int i = 0; i < areaList.size(); i++) {
            AreaEntity areaEntity = areaList.get(i);
            String letter         = areaEntity.pinyin.substring(0, 1).toUpperCase();

            // A new section starts only when the letter differs from the last one added. This
            // relies on areaList being sorted, so that equal first letters sit next to each other.
            if (letters.isEmpty() || !letter.equals(letters.get(letters.size() - 1))) {
                letters.add(letter); // add index
                regionsByLetter.put(letter, new ArrayList<RegionEntity>());
            }

            List<RegionEntity> list = regionsByLetter.get(letter);
            if (list == null) {
                list = new ArrayList<>();
                regionsByLetter.put(letter, list);
            }
            list.add(new RegionEntity(areaEntity.areacode, RegionEntity.Type.AREA.getValue()));

            // An area with exactly one visible city of the same name shows only its area row, so
            // that name is not listed twice.
            if (areaEntity.hasOnlyOneNonHiddenCities() && areaEntity.getNonHiddenCities().get(0).city.equals(areaEntity.area)) {
                continue;
            }

            for (CityEntity cityEntity : areaEntity.getNonHiddenCities()) {
                list.add(new RegionEntity(cityEntity.citycode, RegionEntity.Type.CITY.getValue()));
            }
        }

    }

    private void initView() {
        listView = findViewById(R.id.pinnedListView);
        indexView = findViewById(R.id.indexView);
        adapter = new RegionListAdapter(letters, regionsByLetter);
        listView.setAdapter(adapter);
        indexView.setLetterList(letters);
    }

    private void setAction() {
        indexView.setOnTouchingLetterChangedListener(new IndexView.OnTouchingLetterListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Counts the regions of every section before the touched letter, plus one extra
                // position per section for its header. For example, with A holding 3 regions and B
                // holding 2, touching C gives 3+1+2+1 = 7. A letter not in the list gives indexOf
                // -1, so the loop never runs and the list goes to position 0.
                int selection = 0;
                for (int i = 0; i < letters.indexOf(s); i++) {
                    List<RegionEntity> list = regionsByLetter.get(letters.get(i));
                    selection += list == null ? 0 : list.size();
                    selection += 1;
                }
                listView.setSelection(selection);
                if (listener != null) {
                    listener.onViewTouched();
                }
            }
        });

        listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (listener != null) {
                    listener.onViewTouched();
                }
                // Returning false leaves the touch to the list's own scrolling and clicks, so the
                // listener only observes it.
                return false;
            }
        });
    }

    public void setEventListener(ViewTouchListener listener) {
        this.listener = listener;
    }

    public interface ViewTouchListener {
        void onViewTouched();
    }
}
