package com.garmetro.map.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.NearPoiEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.PoiTypesConfig;
import com.garmetro.map.view.PoiItemView;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the nearby POIs found by a shake (NearbyPoiListFragment): the POI with its description
 * and its distance from the point of the shake, and a product button for POIs that sell products.
 */
public final class NearPoiAdapter extends BaseAdapter {

    private final ArrayList<NearPoiEntity> items = new ArrayList<>();
    private final LatLng location;
    private OnProductClickListener productClickListener;

    /**
     * A null location shows no distances.
     */
    public NearPoiAdapter(LatLng location) {
        this.location = location;
    }

    public void setProductClickListener(OnProductClickListener productClickListener) {
        this.productClickListener = productClickListener;
    }

    /**
     * Appends the entities, or replaces the rows with them when append is false.
     */
    public void addData(List<NearPoiEntity> entities, boolean append) {
        if (!append) {
            items.clear();
        }
        if (entities != null) {
            items.addAll(entities);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_near_poi, parent, false);
            holder = new ViewHolder();
            holder.poiItemView = (PoiItemView) convertView.findViewById(R.id.poiItemView);
            holder.productText = (TextView) convertView.findViewById(R.id.textNearPoiProduct);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NearPoiEntity entity = items.get(position);
        final FeatureEntity poi = entity.poi;
        holder.poiItemView.setPoiDescription(entity.desc);
        holder.poiItemView.setPoiImage(poi.properties.image);
        holder.poiItemView.setPoiName(poi.properties.title);
        holder.poiItemView.setPoiLocalName(poi.properties.title_local);
        holder.poiItemView.setPoiPrice(poi.properties.getPrice());
        holder.poiItemView.setPoiGrade(poi.properties.grade);
        if (location != null && !PoiTypesConfig.isInfoCategory(poi)) {
            holder.poiItemView.setDistance(CKUtil.getFormattedDistance(CKUtil.getDistanceInMeter(location, poi.getLatLng())));
        } else {
            holder.poiItemView.setDistance(null);
        }
        holder.poiItemView.setPoiTop(null, null);
        holder.productText.setVisibility(poi.hasProduct() ? View.VISIBLE : View.GONE);
        holder.productText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productClickListener != null) {
                    productClickListener.onProductClick(poi);
                }
            }
        });
        return convertView;
    }

    public interface OnProductClickListener {
        void onProductClick(FeatureEntity poi);
    }

    static final class ViewHolder {
        PoiItemView poiItemView;
        TextView productText;
    }
}
