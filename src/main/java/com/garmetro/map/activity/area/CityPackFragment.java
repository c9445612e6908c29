/*
 * Shows the cities of a named pack in a grid and reports the city the user taps. refresh() titles
 * the grid with the pack name and builds the adapter once model, gridView and titleView are all
 * non-null. A tap stores its position in the static UserLastVisitedState.packPosition and
 * publishes the city code with the "city_pack" source tag.
 */
package com.garmetro.map.activity.area;

import android.view.View;
import android.widget.AdapterView;

import com.garmetro.map.entity.area.CityPack;
import com.garmetro.map.entity.area.PackedCityItem;
import com.garmetro.map.entity.area.UserLastVisitedState;
import com.garmetro.map.utils.EventPublisher;

public final class CityPackFragment extends BaseCityPackFragment<CityPack> {

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int position, long j) {
            UserLastVisitedState.packPosition = position;
            // The second event argument tells the receiver that the city came from this grid
            // rather than from a month pack.
            EventPublisher.publishEvent("FinishInternallySelectingCityCode", new Object[]{((PackedCityItem) adapterView.getItemAtPosition(position)).citycode, "city_pack"});
        }
    };

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected final void refresh() {
        if (this.model != null && this.gridView != null && this.titleView != null) {
            this.titleView.setText(this.model.name);
            this.gridView.setOnItemClickListener(this.itemClickListener);
            if (this.model.cities != null) {
                // The second adapter argument is 2 here, against 1 in the month pack grid.
                this.gridView.setAdapter(new BaseCityPackFragment.CityPackAdapter(this.model.cities, 2));
            }
            // The saved position is only reapplied when it falls inside the adapter's item count.
            if (this.gridView.getAdapter() != null && UserLastVisitedState.packPosition >= 0 && UserLastVisitedState.packPosition < this.gridView.getAdapter().getCount()) {
                this.gridView.setSelection(UserLastVisitedState.packPosition);
            }
        }
    }
}
