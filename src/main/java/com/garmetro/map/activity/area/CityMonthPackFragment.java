/*
 * Shows the cities of one month's pack in a grid and reports the city the user taps. refresh()
 * does nothing until model, gridView and titleView are all set. It then titles the grid, attaches
 * the adapter and click listener, and restores the last tapped position. A tap stores its position
 * in the static UserLastVisitedState.packPosition and publishes
 * "FinishInternallySelectingCityCode" with the city code and the "month_pack" source tag.
 */
package com.garmetro.map.activity.area;

import android.view.View;
import android.widget.AdapterView;

import com.garmetro.map.R;
import com.garmetro.map.entity.area.CityMonthPack;
import com.garmetro.map.entity.area.PackedCityItem;
import com.garmetro.map.entity.area.UserLastVisitedState;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.area.MonthPackView;

public final class CityMonthPackFragment extends BaseCityPackFragment<CityMonthPack> {

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int position, long j) {
            UserLastVisitedState.packPosition = position;
            EventPublisher.publishEvent("FinishInternallySelectingCityCode", new Object[]{((PackedCityItem) adapterView.getItemAtPosition(position)).citycode, "month_pack"});
        }
    };

    @Override
    protected final void refresh() {
        if (this.model != null && this.gridView != null && this.titleView != null) {
            // The model's month is matched against MonthPackView.getMonth() plus one; a return of
            // 2 matches a model month of 3 and gives the current-month title, while any other
            // month shows the model's own name.
            if (MonthPackView.getMonth() + 1 == this.model.month) {
                this.titleView.setText(getResources().getString(R.string.activity_area_month_pack_title, new Object[]{getResources().getString(R.string.activity_area_current_month)}));
            } else {
                this.titleView.setText(getResources().getString(R.string.activity_area_month_pack_title, new Object[]{this.model.name}));
            }
            this.gridView.setOnItemClickListener(this.itemClickListener);
            if (this.model.cities != null) {
                this.gridView.setAdapter(new BaseCityPackFragment.CityPackAdapter(this.model.cities, 1));
            }
            // packPosition is static, so a value left by another pack grid can land here; the
            // range check skips it, e.g. position 5 against 3 cities.
            if (this.gridView.getAdapter() != null && UserLastVisitedState.packPosition >= 0 && UserLastVisitedState.packPosition < this.gridView.getAdapter().getCount()) {
                this.gridView.setSelection(UserLastVisitedState.packPosition);
            }
        }
    }
}
