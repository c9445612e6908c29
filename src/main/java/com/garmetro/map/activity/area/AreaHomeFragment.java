/*
 * Shows a row of area-set labels and, below them, one area view for the selected set. The labels
 * are the fixed recommend set followed by the sets from AreasManager. Tapping a label goes through
 * selectAreaSet, which swaps the view in the container and keeps UserLastVisitedState in step so
 * the choice can be restored when the fragment is rebuilt. The host injects pack and search
 * listeners, which are passed on to every area view created here. A city tap in a normal area view
 * publishes the city-selection event instead.
 */
package com.garmetro.map.activity.area;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.garmetro.map.R;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.area.AreaSet;
import com.garmetro.map.entity.area.UserLastVisitedState;
import com.garmetro.map.fragment.BaseFragment;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.area.AreaSelectionModel;
import com.garmetro.map.view.area.AreaSetLabelView;
import com.garmetro.map.view.area.BaseAreaView;
import com.garmetro.map.view.area.CityPackClickListener;
import com.garmetro.map.view.area.NormalAreaView;
import com.garmetro.map.view.area.OnCityPackClickListener;
import com.garmetro.map.view.area.RecommendAreaView;
import com.jaychang.srv.SimpleCell;
import com.jaychang.srv.SimpleRecyclerView;
import com.jaychang.srv.SimpleViewHolder;

import java.util.ArrayList;
import java.util.List;

public final class AreaHomeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * createAreaView compares against this instance by identity, so only this set gets the
     * recommend view.
     */
    private static final AreaSet RECOMMEND_AREA_SET = new AreaSet("推荐", "__recommend");

    private View rootView;
    private FrameLayout areaContainer;
    /**
     * Model of the label now shown. It is null until the first selectAreaSet call, which is how
     * that method tells the initial restore from a user tap.
     */
    private AreaSelectionModel currentAreaView;

    private OnCityPackClickListener cityMonthPackListener;
    private CityPackClickListener   cityPackListener;
    private View.OnClickListener    searchBoxListener;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_area_home, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        areaContainer = rootView.findViewById(R.id.container);

        SimpleRecyclerView labelsView = rootView.findViewById(R.id.labelsSimpleRecyclerView);

        View irtCity = rootView.findViewById(R.id.awesomeTitleBack);
        // The back icon shows only when a city has been chosen before, matching the activity,
        // which only lets back leave in that case.
        irtCity.setVisibility(MainMapStatusManager.hasEverSelectedCity() ? View.VISIBLE : View.GONE);
        irtCity.setOnClickListener(this);
        rootView.findViewById(R.id.view_search_box_bg).setOnClickListener(this);

        List<AreaSet> originList = new ArrayList<>();
        // The recommend set is always first, so the label list is never empty and index 0 is a
        // safe fallback.
        originList.add(RECOMMEND_AREA_SET);
        originList.addAll(AreasManager.getAreaSets());

        List<AreaSetCell> labels = new ArrayList<>(originList.size());
        AreaSetCell lastVisitedAreaSetLabel = null;
        for (AreaSet areaSet : originList) {
            final AreaSetCell label = new AreaSetCell(new AreaSelectionModel(areaSet));
            // The listener captures the cell rather than using the clicked item, because
            // selectAreaSet needs the cell.
            label.setOnCellClickListener(new SimpleCell.OnCellClickListener<AreaSelectionModel>() {
                @Override
                public void onCellClicked(AreaSelectionModel item) {
                    selectAreaSet(label);
                }
            });
            labels.add(label);

            // last selected area set
            if (areaSet.equals(UserLastVisitedState.selectedAreaSet)) {
                lastVisitedAreaSetLabel = label;
            }
        }
        labelsView.addCells(labels);
        // indexOf returns -1 when no label matched, and max turns that into 0. For example, with
        // no saved set, the recommend label at index 0 is selected.
        selectAreaSet(labels.get(Math.max(0, labels.indexOf(lastVisitedAreaSetLabel))));
    }

    //<- ---------------------------------------------------------------------------------------------------------------

    // did add new fragment listener
    public void setOnCityMonthPackClickListener(OnCityPackClickListener listener) {
        this.cityMonthPackListener = listener;
    }
    public void setOnCityPackClickListener(CityPackClickListener listener) {
        this.cityPackListener = listener;
    }
    public void setOnCitySearchBoxClickListener(View.OnClickListener listener) {
        this.searchBoxListener = listener;
    }

    //<- ---------------------------------------------------------------------------------------------------------------

    private void selectAreaSet(AreaSetCell cell) {
        // Each cell owns its own model, so model identity identifies the cell.
        final AreaSelectionModel newAreaView = cell.getItem();

        if (this.currentAreaView != null) {
            // test if double select same one
            if (this.currentAreaView == newAreaView) {
                if (this.currentAreaView.getSelectedArea() != null) {
                    UserLastVisitedState.clearCityListViewState();
                    this.currentAreaView.setSelectedArea(null);
                }
                return;
            }

            // clear last city list view state
            UserLastVisitedState.clearAllState();

            UserLastVisitedState.selectedAreaSet = cell.getItem().getAreaSet();
            this.currentAreaView.setSelected(false);
            this.currentAreaView.setSelectedArea(null);
            // The old area view is removed before the new one is added, so the container holds a
            // single view.
            this.areaContainer.removeAllViews();
        }

        // create view
        newAreaView.setSelected(true);
        // Only the first selection restores the saved area; after a switch the new set starts with
        // no area chosen.
        if (this.currentAreaView == null) {
            newAreaView.setSelectedArea(UserLastVisitedState.selectedAreaEntity);
        }
        this.currentAreaView = newAreaView;
        View view = this.createAreaView(newAreaView);
        view.setVisibility(View.VISIBLE);
    }

    private View createAreaView(AreaSelectionModel model) {
        BaseAreaView view;

        // Both kinds of view get the pack listeners; only the normal view also gets a city-click
        // handler.
        if (model.getAreaSet() == RECOMMEND_AREA_SET) {
            RecommendAreaView recommendView = new RecommendAreaView(getContext());
            view = recommendView;
            recommendView.setModel(model);

            recommendView.setOnCityMonthPackClickListener(cityMonthPackListener);
            recommendView.setOnCityPackClickListener(cityPackListener);

        } else {
            NormalAreaView originalView = new NormalAreaView(getContext());
            view = originalView;
            originalView.setOnCityMonthPackClickListener(cityMonthPackListener);
            originalView.setOnCityPackClickListener(cityPackListener);
            originalView.setOnViewClickListener(new NormalAreaView.OnCityListViewClickListener() {
                // Publishes {city code, "area_set"}, the payload both activities expect;
                // AreaActivity stores it and finishes.
                @Override
                public void onCityListViewClick(CityEntity city) {
                    // normal city list pushes city code to map mode status
                    EventPublisher.publishEvent("FinishInternallySelectingCityCode", new Object[] { city.citycode, "area_set" });
                }
            });

            originalView.setModel(model);
        }

        // add to container
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Fills the container at full size.
        this.areaContainer.addView(view, params);
        return view;
    }

    //<- ---------------------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // A search box tap goes to the injected listener and is ignored if none was set. The back
        // icon finishes the activity directly, skipping AreaActivity.onBackPressed and its checks.
        switch (v.getId()) {
            case R.id.view_search_box_bg:
                if (this.searchBoxListener != null) {
                    this.searchBoxListener.onClick(v);
                }
                break;

            case R.id.awesomeTitleBack:
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
                break;

            default:
                break;
        }
    }

    /**
     * @return true if consume this back event.
     */
    public boolean onBackPressed() {
        // Consumes the press only when an area inside the current set is chosen, clearing it and
        // the saved city list state. Otherwise it returns false and the activity handles the
        // press.
        boolean isConsume = false;
        if (this.currentAreaView != null) {
            if (this.currentAreaView.getSelectedArea() != null) {
                this.currentAreaView.setSelectedArea(null);
                UserLastVisitedState.clearCityListViewState();
                isConsume = true;
            }
        }
        return isConsume;
    }

    //<- ---------------------------------------------------------------------------------------------------------------

    static final class AreaSetCell extends SimpleCell<AreaSelectionModel, SimpleViewHolder> {

        AreaSetCell(AreaSelectionModel model) {
            super(model);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.cell_area_labels;
        }

        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, View cellView) {
            return new SimpleViewHolder(cellView);
        }

        @Override
        public void onBindViewHolder(SimpleViewHolder holder, int i, Context context, Object o) {
            // The cast requires cell_area_labels to inflate an AreaSetLabelView as its root view.
            AreaSetLabelView view = (AreaSetLabelView) holder.itemView;
            view.setModel(this.getItem());
        }

        @Override
        public long getItemId() {
            // The stable id comes from the model's hashCode, so ids are only as distinct as those
            // hashes.
            return this.getItem().hashCode();
        }

    }
}
