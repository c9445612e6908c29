/*
 * Feeds a list view with place entries for route search, each row showing a type icon, a title and
 * a city name. getView builds or reuses rows through a ViewHolder kept in the row's tag and fills
 * them from the entry at that position. addData appends entries, clearAllData empties the list,
 * and both trigger a redraw.
 */
package com.garmetro.map.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.PoiTypesEntity;
import com.garmetro.map.utils.PoiTypesConfig;
import com.garmetro.map.view.TextAwesome;

import java.util.ArrayList;

public class SearchForRouteAdapter extends BaseAdapter {
    private ArrayList<FeatureEntity> routeEntities = new ArrayList<>();
    private Context context;

    public SearchForRouteAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.routeEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return this.routeEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order and shift when entries are
        // cleared or added.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated and its three views are cached in a ViewHolder stored as the tag;
        // recycled rows read the holder back instead of looking the views up again.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.lv_poi_forroute_item, null);
            viewHolder.icon = convertView.findViewById(R.id.poiIcon);
            viewHolder.nameView = convertView.findViewById(R.id.poiName);
            viewHolder.cityView = convertView.findViewById(R.id.poiCity);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        FeatureEntity featureEntity = this.routeEntities.get(position);
        // The icon's glyph and colour come from the config entry for the entry's type; the icon is
        // a TextAwesome, so the glyph is set as text.
        PoiTypesEntity pte = PoiTypesConfig.getInstance().getConfigForType(featureEntity.properties.type);
        viewHolder.icon.setTextColor(pte.getColor());
        viewHolder.icon.setText(pte.getIconId());
        viewHolder.nameView.setText(featureEntity.properties.title);
        // Entries for the user's own location hide the city line.
        viewHolder.cityView.setVisibility(featureEntity.isMyLocation() ? View.GONE : View.VISIBLE);
        viewHolder.cityView.setText(featureEntity.getCityName());
        return convertView;
    }

    /**
     * Appends rather than replaces, so call clearAllData first to show a fresh result set.
     */
    public void addData(ArrayList<FeatureEntity> items) {
        this.routeEntities.addAll(items);
        notifyDataSetChanged();
    }

    public void clearAllData() {
        this.routeEntities.clear();
        notifyDataSetChanged();
    }

    final class ViewHolder {
        TextAwesome icon;
        TextView nameView;
        TextView cityView;

        ViewHolder() {
        }
    }
}
