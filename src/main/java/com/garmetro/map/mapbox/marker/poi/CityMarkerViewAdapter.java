/*
 * Builds and fills map marker views for city points of interest. createView inflates marker_city
 * and tags it with a CityViewHolder, which bindView casts back to set the title, the flag of the
 * city's area and a small area label over the icon. The area code comes from AreasManager by the
 * node's poiId, and the area entity decides whether the label is shown.
 */
package com.garmetro.map.mapbox.marker.poi;

import android.content.Context;
import android.util.TypedValue;
import androidx.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.cache.PoiNode;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.utils.CKUtil;
import com.facebook.drawee.view.SimpleDraweeView;

public class CityMarkerViewAdapter extends BasePoiMarkerViewAdapter<CityMarkerView> {
    private static final String TAG = "CityMarkerViewAdapter";

    /**
     * Holds the icon frame, the flag image, the city name and the area label found once at
     * inflation.
     */
    public static final class CityViewHolder {
        FrameLayout iconContainer;
        SimpleDraweeView imageIcon;
        TextView nameView;
        TextView labelView;

        public CityViewHolder(View paramView) {
            this.iconContainer = (FrameLayout)paramView.findViewById(R.id.frameIconContainer);
            this.imageIcon = (SimpleDraweeView)paramView.findViewById(R.id.imageIcon);
            this.nameView = (TextView)paramView.findViewById(R.id.textName);
            this.labelView = (TextView)paramView.findViewById(R.id.textIconLabel);
        }

        /**
         * Returns the frame rather than the image so the flag and its label are treated as one
         * icon.
         */
        @NonNull
        public final View getIconView() {
            return this.iconContainer;
        }
    }

    public CityMarkerViewAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(@NonNull CityMarkerView marker, @NonNull View view) {
        // The cast only succeeds for views tagged in createView.
        CityViewHolder viewHolder = (CityViewHolder)view.getTag();
        PoiNode CKNodeData = marker.getCKNodeData();
        viewHolder.nameView.setText(CKNodeData.data.title);
        com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = viewHolder.imageIcon.getHierarchy();

        // Unlike area markers, poiId here names a city, so it is mapped to the area code that keys
        // the flag.
        String areaCode = AreasManager.getAreaCode(CKNodeData.data.poiId);
        AreaEntity areaEntity = AreasManager.getAreaEntity(areaCode);

        int flagDrawableId = CKUtil.getAreaFlagDrawableId(areaCode);
        hierarchy.setPlaceholderImage(flagDrawableId);
        viewHolder.imageIcon.setImageURI(CKUtil.getAreaFlagUrl(areaCode));

        // With no area entity the label keeps whatever visibility and text the layout or an
        // earlier binding gave it.
        if (areaEntity != null) {
            // A single visible city needs no area label, so it is removed from layout.
            if (areaEntity.hasOnlyOneVisibleCity()) {
                viewHolder.labelView.setVisibility(View.GONE);
            } else {
                viewHolder.labelView.setVisibility(View.VISIBLE);
                viewHolder.labelView.setText(areaEntity.area);
                // Short area names get 8dp; a name of four or more characters, for example "ABCD",
                // drops to 6dp so it fits the icon.
                float textSize = 8.0F;
                if (areaEntity.area.length() > 3) {
                    textSize = 6.0F;
                }

                // Density-independent units keep the label the same physical size on any screen.
                viewHolder.labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            }
        }
    }

    @Override
    @NonNull
    protected final View createView(@NonNull ViewGroup parent) {
        View view = this.inflater.inflate(R.layout.marker_city, parent, false);
        view.setTag(new CityMarkerViewAdapter.CityViewHolder(view));
        return view;
    }

    @NonNull
    private View inflateView(@NonNull ViewGroup parent) {
        View view = this.inflater.inflate(R.layout.marker_city, parent, false);
        view.setTag(new CityMarkerViewAdapter.CityViewHolder(view));
        return view;
    }
}
