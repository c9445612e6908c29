/*
 * Lists brief POI search results in a ListView; each row shows a type icon, a name with the search
 * keyword highlighted, and, for ordinary places, a line with the type name and location. A row of
 * type city whose city code resolves is shown as city·area instead of its title. Data arrives
 * through addData or replaceAll, together with the keyword used for highlighting and the search
 * mode that sets the name's line count. Every data change is reported to an optional listener
 * along with whether the list is now empty.
 */
package com.garmetro.map.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.BasePoiSearchActivity;
import com.garmetro.map.entity.BriefPoiEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.PoiTypesEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.view.TextAwesome;

import java.util.ArrayList;
import java.util.List;

public class BriefPoiResultAdapter extends BaseAdapter {
    private ArrayList<BriefPoiEntity> data = new ArrayList();
    private String keyword;
    private PoiBriefResultListener listener;
    private LayoutInflater inflater;
    /**
     * Search mode of the last load; ADDRESS lets names wrap to two lines, every other mode keeps
     * one.
     */
    private BasePoiSearchActivity.KeySearchMode searchMode;

    /**
     * Called after each notifyDataSetChanged with whether the adapter now holds no rows.
     */
    public interface PoiBriefResultListener {
        void onPoiBriefResultDataSetChanged(boolean isEmpty);
    }

    static final class PoiResultViewHolder {
        TextView nameView;
        TextView tipsView;
        TextAwesome typeIcon;

        public PoiResultViewHolder(View view) {
            this.typeIcon = (TextAwesome) view.findViewById(R.id.awesomePoiTypeIcon);
            this.nameView = (TextView) view.findViewById(R.id.textPoiName);
            this.tipsView = (TextView) view.findViewById(R.id.poiTips);
        }
    }

    public BriefPoiResultAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return this.data.size();
    }

    public Object getItem(int position) {
        return this.data.get(position);
    }

    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tvNameView;
        PoiResultViewHolder holder;
        // Standard view recycling: a row is inflated only when no view is offered, and its holder
        // is stored on the view's tag.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.cell_poi_brief_result, null);
            holder = new PoiResultViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PoiResultViewHolder) convertView.getTag();
        }
        BriefPoiEntity poi = this.data.get(position);
        PoiTypesEntity type = poi.getPoiTypesEntity();
        int iconId = type.getIconId();
        // The icon text and color are set only when the type has a nonzero icon id.
        if (iconId != 0) {
            holder.typeIcon.setText(iconId);
            holder.typeIcon.setTextColor(type.getColor());
        }
        CityEntity city = AreasManager.getCityEntity(poi.citycode);
        boolean isCityType;
        // A city row needs a resolvable city code; a city row with an unknown code falls back to
        // the plain title and is treated like any other place below.
        if ("city".equals(poi.type) && city != null) {
            isCityType = true;
        } else {
            isCityType = false;
        }
        String name;
        if (isCityType) {
            // e.g. city "X" in area "Y" is shown as "X·Y".
            name = city.city + "·" + AreasManager.getAreaName(city.areacode);
        } else {
            name = poi.title;
        }
        SpannableStringBuilder sp = new SpannableStringBuilder(name);
        // Only the first occurrence is highlighted, from its start to start + keyword length.
        if (!TextUtils.isEmpty(name) && name.contains(this.keyword)) {
            int mainColor = holder.nameView.getContext().getResources().getColor(R.color.moonstone_blue);
            int startIndex = name.indexOf(this.keyword);
            int endIndex = this.keyword.length() + startIndex;
            sp.setSpan(new ForegroundColorSpan(mainColor), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvNameView = holder.nameView;
        int maxLines = 1;
        if (this.searchMode == BasePoiSearchActivity.KeySearchMode.ADDRESS) {
            maxLines = 2;
        }
        tvNameView.setMaxLines(maxLines);
        holder.nameView.setText(sp);
        // Tips start hidden on each bind so a reused row does not keep the old text, and they are
        // shown only for non-city, non-area rows.
        holder.tipsView.setVisibility(View.GONE);
        if (!(isCityType || "area".equals(poi.type))) {
            sp = new SpannableStringBuilder(poi.getPoiTypesEntity().getName());
            // The separator is appended and colored before the location text, so the span covers
            // exactly its five characters, from length - 5 to length.
            if (!TextUtils.isEmpty(poi.getLocationText())) {
                sp.append("  |  ");
                sp.setSpan(new ForegroundColorSpan(holder.tipsView.getResources().getColor(R.color.platinum)), sp.length() - 5, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.append(poi.getLocationText());
            }
            // The tips line stays hidden when the type name is empty and there is no location
            // text.
            if (!TextUtils.isEmpty(sp)) {
                holder.tipsView.setText(sp);
                holder.tipsView.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    /**
     * Appends a page of results; the keyword and mode are overwritten, so they apply to every row,
     * including rows loaded earlier.
     */
    public void addData(List<BriefPoiEntity> datas, String keyword, BasePoiSearchActivity.KeySearchMode mode) {
        this.keyword = keyword;
        this.data.addAll(datas);
        this.searchMode = mode;
        notifyDataSetChanged();
    }

    /**
     * Same as addData, but it empties the list first, so only the new results remain.
     */
    public void replaceAll(List<BriefPoiEntity> datas, String keyword, BasePoiSearchActivity.KeySearchMode mode) {
        this.data.clear();
        this.keyword = keyword;
        this.data.addAll(datas);
        this.searchMode = mode;
        notifyDataSetChanged();
    }

    public void clearAllData() {
        this.data.clear();
        notifyDataSetChanged();
    }

    /**
     * Overridden so that every data change, clearAllData included, also reports to the listener
     * whether the list is empty.
     */
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (this.listener != null) {
            this.listener.onPoiBriefResultDataSetChanged(getData().isEmpty());
        }
    }

    public void setEventListener(PoiBriefResultListener listener) {
        this.listener = listener;
    }

    /**
     * Returns a copy, so changes made by callers do not reach the adapter's own list.
     */
    public List<BriefPoiEntity> getData() {
        return new ArrayList(this.data);
    }
}
