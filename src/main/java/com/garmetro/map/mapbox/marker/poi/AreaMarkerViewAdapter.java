/*
 * Builds and fills map marker views for area points of interest. createView inflates the
 * marker_area layout and tags it with a holder of its icon and name views; bindView reads that
 * holder back to show the node title and the area's flag. The node's poiId is used directly as the
 * area code for both the bundled flag drawable and the flag URL.
 */
package com.garmetro.map.mapbox.marker.poi;

import android.content.Context;
import androidx.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.cache.PoiNode;
import com.garmetro.map.utils.CKUtil;
import com.facebook.drawee.view.SimpleDraweeView;

public class AreaMarkerViewAdapter extends BasePoiMarkerViewAdapter<AreaMarkerView> {
    private static final String TAG = "AreaMarkerViewAdapter";

    /**
     * Caches the findViewById lookups once per inflated marker so binding only sets values.
     */
    public static final class AreaViewHolder {
        SimpleDraweeView imageIcon;
        TextView nameView;

        public AreaViewHolder(View paramView) {
            this.imageIcon = (SimpleDraweeView)paramView.findViewById(R.id.imageIcon);
            this.nameView = (TextView)paramView.findViewById(R.id.textName);
        }

        /**
         * The icon view is the flag image itself; no container wraps it here.
         */
        @NonNull
        public final View getIconView() {
            return this.imageIcon;
        }
    }

    public AreaMarkerViewAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(@NonNull AreaMarkerView marker, @NonNull View view)
    {
        // The holder comes from the tag set in createView, so only views created by this adapter
        // can be bound here.
        AreaViewHolder viewHolder = (AreaViewHolder)view.getTag();
        PoiNode nodeData = marker.getCKNodeData();
        viewHolder.nameView.setText(nodeData.data.title);

        // The placeholder is set before the URI so the bundled flag shows while the remote flag
        // loads, or stays if loading fails.
        com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = viewHolder.imageIcon.getHierarchy();
        // Here poiId already is the area code, whereas the city adapter must map a city id to its
        // area code first.
        String areaCode = nodeData.data.poiId;
        int flagDrawableId = CKUtil.getAreaFlagDrawableId(areaCode);
        hierarchy.setPlaceholderImage(flagDrawableId);
        viewHolder.imageIcon.setImageURI(CKUtil.getAreaFlagUrl(areaCode));
    }

    @Override
    @NonNull
    protected final View createView(@NonNull ViewGroup parent) {
        View view = this.inflater.inflate(R.layout.marker_area, parent, false);
        view.setTag(new AreaMarkerViewAdapter.AreaViewHolder(view));
        return view;
    }

    @NonNull
    private View inflateView(@NonNull ViewGroup parent) {
        View view = this.inflater.inflate(R.layout.marker_area, parent, false);
        view.setTag(new AreaMarkerViewAdapter.AreaViewHolder(view));
        return view;
    }
}
