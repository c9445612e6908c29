/*
 * Backs a ListView of point-of-interest search results and draws each FeatureEntity as a row with
 * three parts: an icon, a name with the search keyword colored, and a tips line built from
 * location, type, tag, subway lines or grade, and distance. Callers feed results through addData,
 * which appends to the list and also replaces the keyword, center point and search mode that
 * getView reads for every row, so all rows are drawn with the latest call's settings. A city-type
 * entity whose city AreasManager knows gets a city and area name with a gray suffix and no tips
 * line.
 */
package com.garmetro.map.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.BasePoiSearchActivity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.PoiTypesEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.PoiTypesConfig;
import com.garmetro.map.view.TextAwesome;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PoiSearchAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /**
     * Results build up across addData calls until clearAllData. The capacity of 30 only sizes the
     * starting backing array.
     */
    private ArrayList<FeatureEntity> entities = new ArrayList<>(30);
    private String keyword;
    /**
     * When null, distances are measured from LocationMonitor's current position; otherwise they
     * are measured from this entity.
     */
    private FeatureEntity centerPoi;
    /**
     * ADDRESS mode lets the name wrap to two lines; any other mode keeps it to one.
     */
    private BasePoiSearchActivity.KeySearchMode searchMode;

    public PoiSearchAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot, not a particular result.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PoiItemViewHolder holder;
        // The holder is stored as the view's tag on first inflate, so a recycled row skips the
        // findViewById lookups.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.poisearch_fav_poi_list_item, null);
            holder = new PoiItemViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PoiItemViewHolder) convertView.getTag();
        }

        FeatureEntity entity = entities.get(position);
        PoiTypesEntity poiTypesEntity = entity.getPoiTypesEntity();

        // poi icon
        int iconId = poiTypesEntity.getIconId();
        // An icon id of 0 means no icon is set, and the view's text and color are not touched.
        if (iconId != 0) {
            holder.poiIcon.setText(iconId);
            holder.poiIcon.setTextColor(poiTypesEntity.getColor());
        }

        // poi name
        CityEntity cityEntity = AreasManager.getCityEntity(entity.properties.citycode);
        // A city-type entity only gets the city treatment when AreasManager finds its city code;
        // otherwise its plain title is used.
        boolean isCityPoi = entity.isCityType() && (cityEntity != null);
        String poiName;
        if (isCityPoi) {
            // The name joins the city's full name and its area name with a middle dot.
            poiName = cityEntity.getFullName() + "·" + AreasManager.getAreaName(cityEntity.areacode);
        } else {
            poiName = entity.properties.title;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(poiName);
        // Only the first occurrence of the keyword is colored. For example, name "Park Road Park"
        // with keyword "Park" colors indices 0 to 4.
        if (!TextUtils.isEmpty(poiName) && poiName.contains(this.keyword)) {
            int keywordColor = holder.nameView.getContext().getResources().getColor(R.color.moonstone_blue);
            int keywordStartIndex = poiName.indexOf(keyword);
            int keywordEndIndex = keywordStartIndex + keyword.length();
            builder.setSpan(new ForegroundColorSpan(keywordColor), keywordStartIndex, keywordEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (isCityPoi) {
            builder.append("（跳转到此城市）");
            // The appended suffix is eight characters, so starting at length minus 8 makes the
            // gray color and the CKUtil.dip2px(12) size cover exactly that suffix.
            int grayStartIndex = builder.length() - 8;
            int grayTextColor = holder.nameView.getContext().getResources().getColor(R.color.manatee);
            builder.setSpan(new ForegroundColorSpan(grayTextColor),
                    grayStartIndex, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new AbsoluteSizeSpan(CKUtil.dip2px(12)),
                    grayStartIndex, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.nameView.setMaxLines(this.searchMode == BasePoiSearchActivity.KeySearchMode.ADDRESS ? 2 : 1);
        holder.nameView.setText(builder);

        // poi tips
        holder.tipsView.setVisibility(View.GONE);
        if (!isCityPoi) {
            SpannableStringBuilder tips = new SpannableStringBuilder();
            // location text
            if (!TextUtils.isEmpty(entity.getLocationText())) {
                tips.append(entity.getLocationText());
                // Each "  |  " separator is five characters long, which is why its gray span
                // starts at length minus 5.
                tips.append("  |  ");
                tips.setSpan(new ForegroundColorSpan(holder.tipsView.getResources().getColor(R.color.manatee)),
                        tips.length() - 5, tips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // poi type name
            tips.append(entity.getPoiTypesEntity().getName());
            // place tag
            if (!TextUtils.isEmpty(entity.properties.place_tag)) {
                String placeTag = entity.properties.place_tag;
                tips.append("  |  ");
                tips.setSpan(new ForegroundColorSpan(holder.tipsView.getResources().getColor(R.color.manatee)),
                        tips.length() - 5, tips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tips.append(placeTag);
                // Only the tag is colored, from its own length back from the end.
                tips.setSpan(new ForegroundColorSpan(convertView.getContext().getResources().getColor(R.color.ucla_blue)),
                        tips.length() - placeTag.length(), tips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Subway stations show their line names, and the line names get no color span. Every
            // other type shows a grade instead, when one is present.
            if (poiTypesEntity.type.equals("subway_station")) {
                String lineNames = entity.properties.getLineNames();
                if (! TextUtils.isEmpty(lineNames)) {
                    tips.append("  |  ");
                    tips.setSpan(new ForegroundColorSpan(holder.tipsView.getResources().getColor(R.color.manatee)),
                            tips.length() - 5, tips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tips.append(lineNames);
                }
            }
            else if (!TextUtils.isEmpty(entity.properties.grade)) {
                tips.append("  |  ");
                tips.setSpan(new ForegroundColorSpan(holder.tipsView.getResources().getColor(R.color.manatee)),
                        tips.length() - 5, tips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The grade gets a score suffix and its own color. For example, grade "4.5"
                // becomes a 4-character string that is colored from length minus 4.
                String grade = entity.properties.grade + "分";
                tips.append(grade);
                tips.setSpan(new ForegroundColorSpan(holder.tipsView.getResources().getColor(R.color.deep_saffron)),
                        tips.length() - grade.length(), tips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // distance
            LatLng latLng;
            // The same origin choice also picks the distance prefix below: one wording when
            // measuring from the device, another when measuring from centerPoi.
            if (this.centerPoi == null) {
                latLng = LocationMonitor.getInstance().getLatLng();
            } else {
                latLng = this.centerPoi.getLatLng();
            }

            // No distance is shown when no origin is known or when PoiTypesConfig counts the
            // entity as an info category. This separator's span uses the saved start index, which
            // covers the same five characters.
            if ((latLng != null) && (! PoiTypesConfig.isInfoCategory(entity))) {
                int startIndex;
                startIndex = tips.length();
                tips.append("  |  ");
                tips.setSpan(new ForegroundColorSpan(holder.tipsView.getResources().getColor(R.color.manatee)),
                        startIndex, tips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int distance = CKUtil.getDistanceInMeter(latLng, entity.getLatLng());
                String prefix = this.centerPoi == null ? "距我" : "距离";
                tips.append(prefix + CKUtil.getFormattedDistance(distance));
            }
            if (! TextUtils.isEmpty(tips)) {
                holder.tipsView.setText(tips);
                holder.tipsView.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    // methods
    public void addData(List<FeatureEntity> features, String keyword, FeatureEntity centerPoi, BasePoiSearchActivity.KeySearchMode searchMode) {
        this.keyword = keyword;
        this.entities.addAll(features);
        this.centerPoi = centerPoi;
        this.searchMode = searchMode;
        this.notifyDataSetChanged();
    }

    public void clearAllData(){
        // Keeps keyword, centerPoi and searchMode as they are; the next addData sets them again.
        this.entities.clear();
        this.notifyDataSetChanged();
    }

    public List<FeatureEntity> getData(){
        // Returns a copy, so changes to the returned list do not reach the adapter.
        ArrayList<FeatureEntity> data = new ArrayList<>(this.entities);
        return data;
    }

    /**
     * Holds a row's three child views, which are looked up once for each inflated view.
     */
    static final class PoiItemViewHolder {
        TextAwesome poiIcon;
        TextView nameView;
        TextView tipsView;

        public PoiItemViewHolder(View view) {
            poiIcon = (TextAwesome) view.findViewById(R.id.awesomePoiTypeIcon);
            nameView = (TextView) view.findViewById(R.id.textPoiName);
            tipsView = (TextView) view.findViewById(R.id.poiTips);
        }
    }
}
