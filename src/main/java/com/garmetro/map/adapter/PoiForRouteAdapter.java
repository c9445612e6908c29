/*
 * Lists place results for route planning, one row per feature, and reports the row's confirm
 * button to a listener. Results arrive through addData, which appends them and stores a keyword.
 * getView then builds each row from that stored keyword and the device location. The title has its
 * first keyword match colored. The tips line joins location text, POI type, place tag and
 * distance, with gray "  |  " separators between them.
 */
package com.garmetro.map.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.SingleClickListener;

import java.util.ArrayList;

/**
 * 路线规划路过查询数据的adapter
 */
public final class PoiForRouteAdapter extends BaseAdapter {

    // observer
    public interface ConfirmLocationListener {
        void onConfirmItemLocationButtonClicked(FeatureEntity feature);
    }

    // vars
    private Context                  context;
    /**
     * May be null; clicks are then ignored, because the null check runs at click time.
     */
    private ConfirmLocationListener  listener;
    /**
     * Holds the keyword from the latest addData call and applies it to every row, including rows
     * added by earlier calls.
     */
    private String                           keyword;
    /**
     * Grows with each addData call and is only emptied by clearAllData.
     */
    private ArrayList<FeatureEntity> features = new ArrayList<>();

    final class PoiItemHolder {
        TextView nameView;
        TextView tipsView;
        View     confirmView;
    }

    // constructor
    public PoiForRouteAdapter(Context context, final ConfirmLocationListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return features.size();
    }

    @Override
    public Object getItem(int position) {
        return features.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PoiItemHolder holder;
        // Inflates and caches the three child views once per row view; recycled views reuse the
        // holder stored in their tag.
        if (convertView == null) {
            holder = new PoiItemHolder();
            convertView =
                    LayoutInflater.from(context).inflate(R.layout.lv_poi_forroute_item, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.poiName);
            holder.tipsView = (TextView) convertView.findViewById(R.id.poiTips);
            holder.confirmView = convertView.findViewById(R.id.tvLocationConfirmedBtn);
            convertView.setTag(holder);
        } else {
            holder = (PoiItemHolder) convertView.getTag();
        }

        final FeatureEntity feature = features.get(position);

        // Set again on every bind because a recycled row view may still carry a listener for
        // another feature.
        holder.confirmView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onConfirmItemLocationButtonClicked(feature);
            }
        });


        // name
        String name = feature.properties.title;
        if (!TextUtils.isEmpty(name)) {
            // Only the first occurrence is colored: for the name "公园东公园" and the keyword "公园",
            // indexOf gives 0, so characters 0 to 2 are colored.
            if (name.contains(keyword)) {
                SpannableString spannableName = new SpannableString(name);
                ForegroundColorSpan colorSpan =
                        new ForegroundColorSpan(holder.nameView.getResources()
                                .getColor(R.color.moonstone_blue));
                spannableName.setSpan(colorSpan, name.indexOf(keyword),
                        name.indexOf(keyword) + keyword.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.nameView.setText(spannableName);
            } else {
                holder.nameView.setText(name);
            }
        } else {
            holder.nameView.setText("");
        }

        // tips
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Rows for the user's own location skip the location text.
        if (!feature.isMyLocation()) {
            String location = feature.getLocationText();
            if (!TextUtils.isEmpty(location)) {
                ssb.append(location);
                ssb.append("  |  ");
                // The separator "  |  " is five characters (two spaces, a bar, two spaces), so
                // length minus 5 colors exactly that separator.
                ssb.setSpan(new ForegroundColorSpan(holder.nameView.getResources()
                                .getColor(R.color.platinum)), ssb.length() - 5, ssb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // The POI type is always appended, so it opens the tips line when no location text was
        // added.
        String poiType = feature.getPoiTypesEntity().getName();
        ssb.append(poiType);

        String placeTag = feature.properties.place_tag;
        if (!TextUtils.isEmpty(placeTag)) {

            SpannableString placeTagSS = new SpannableString(placeTag);
            ssb.append("  |  ");
            ssb.setSpan(new ForegroundColorSpan(holder.nameView.getResources()
                            .getColor(R.color.platinum)), ssb.length() - 5, ssb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ssb.append(placeTagSS);
            // Colors only the tag text just appended, from length minus the tag length up to the
            // end.
            ssb.setSpan(
                    new ForegroundColorSpan(convertView.getContext().getResources()
                            .getColor(R.color.ucla_blue)),
                    ssb.length() - placeTagSS.length(), ssb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // distance
        if (LocationMonitor.getInstance().getLatLng() != null) {
            // Distance is shown only when LocationMonitor has a current position, measured from
            // that position to the feature.
            ssb.append("  |  ");
            ssb.setSpan(new ForegroundColorSpan(holder.nameView.getResources()
                            .getColor(R.color.platinum)), ssb.length() - 5, ssb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ssb.append("距我");
            String disStr = CKUtil.getFormattedDistance(CKUtil.getDistanceInMeter(
                    LocationMonitor.getInstance().getLatLng(), feature.getLatLng()));
            ssb.append(disStr);
        }

        holder.tipsView.setText(ssb);

        return convertView;
    }

    /**
     * Appends rather than replaces, so a new search needs clearAllData first, or old rows stay
     * above the new ones.
     */
    public void addData(ArrayList<FeatureEntity> newFeatures, String keyword) {
        this.keyword = keyword;
        features.addAll(newFeatures);
        notifyDataSetChanged();
    }

    public void clearAllData() {
        features.clear();
        notifyDataSetChanged();
    }
}
