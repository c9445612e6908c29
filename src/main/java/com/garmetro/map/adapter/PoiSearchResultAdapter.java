/*
 * Backs a list of POI search results. Results accumulate through `addTypeSearchResultData` and are
 * emptied by `clearTypeSearchResultData`, and each of these refreshes the list. Each row fills a
 * `PoiItemView` with image, names, price and grade, and may add a distance from the location given
 * at construction. When ranking is on, rows also get a numbered badge.
 */
package com.garmetro.map.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garmetro.map.R;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.PoiTypesConfig;
import com.garmetro.map.view.PoiItemView;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PoiSearchResultAdapter extends BaseAdapter {
    private static final int FIRST_RANK = 1;
    /**
     * Rows past this rank get no badge even when ranking is on.
     */
    private static final int MAX_RANK = 50;
    private ArrayList<FeatureEntity> items;
    private LatLng location;
    private boolean showRank;

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        PoiViewHolder poiViewHolder;
        if (view == null) {
            poiViewHolder = new PoiViewHolder();
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.poi_type_search_result_item, null);
            poiViewHolder.poiView = view.findViewById(R.id.poiItemView);
            view.setTag(poiViewHolder);
        } else {
            poiViewHolder = (PoiViewHolder)view.getTag();
        }
        final FeatureEntity featureEntity = this.items.get(position);
        // The description is always cleared, so a recycled row never shows text from another
        // result.
        poiViewHolder.poiView.setPoiDescription(null);
        poiViewHolder.poiView.setPoiImage(featureEntity.properties.image);
        poiViewHolder.poiView.setPoiName(featureEntity.properties.title);
        poiViewHolder.poiView.setPoiLocalName(featureEntity.getNameForLocal());
        poiViewHolder.poiView.setPoiPrice(featureEntity.properties.getPrice());
        poiViewHolder.poiView.setPoiGrade(featureEntity.properties.grade);
        // Distance is hidden when no location was supplied or when the feature falls in an info
        // category.
        final boolean hideDistance = this.location == null || PoiTypesConfig.isInfoCategory(featureEntity);
        if (!hideDistance) {
            poiViewHolder.poiView.setDistance(CKUtil.getFormattedDistance(CKUtil.getDistanceInMeter(this.location, featureEntity.getLatLng())));
        }
        else {
            poiViewHolder.poiView.setDistance(null);
        }
        if (this.showRank) {
            // Ranks are one-based. Position 0 shows "1" and position 49 shows "50"; position 50
            // gives rank 51, which fails the check and falls through to clear the badge.
            final int rank = position + 1;
            if (rank <= MAX_RANK && rank > 0) {
                poiViewHolder.poiView.setPoiTop(String.valueOf(rank), featureEntity.getPoiTypesEntity().type);
                return view;
            }
        }
        // Clearing the badge here also removes any rank left on a recycled view.
        poiViewHolder.poiView.setPoiTop(null, null);
        return view;
    }

    public final void setShowRank(final boolean showRank) {
        this.showRank = showRank;
        this.notifyDataSetChanged();
    }

    public final void addTypeSearchResultData(final List<FeatureEntity> list) {
        this.items.addAll(list);
        this.notifyDataSetChanged();
    }

    public final void clearTypeSearchResultData() {
        this.items.clear();
        this.notifyDataSetChanged();
    }

    public final List<FeatureEntity> getData() {
        // Returns a copy, so callers cannot add or remove entries behind the adapter.
        return new ArrayList<FeatureEntity>(this.items);
    }

    public PoiSearchResultAdapter(final LatLng location) {
        this.items = new ArrayList<FeatureEntity>();
        // The location may be null, which hides every distance.
        this.location = location;
    }

    final class PoiViewHolder {
        PoiItemView poiView;
    }
}
