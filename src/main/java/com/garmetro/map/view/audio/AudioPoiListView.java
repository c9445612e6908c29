/*
 * Shows a vertical list of FeatureEntity items, or an empty or error panel in its place. Callers
 * push results through refreshView, which picks one of three layouts: the list, a non-clickable
 * empty panel, or a clickable failure panel whose tap reaches
 * PoiListListener.onReloadDataViewClicked. Item taps go to the BaseQuickAdapter listener passed to
 * setItemClickListener. The nested AudioPoiListAdapter binds each entity to a PoiHolder, showing
 * its image, title, a distance or area line, and a description with a fallback text.
 */
package com.garmetro.map.view.audio;

import android.content.Context;
import android.content.res.Resources;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.audio.AudioPoisEntity;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.view.TextAwesome;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;

public class AudioPoiListView extends LinearLayout implements View.OnClickListener {

    private TextView titleView;
    private RecyclerView recyclerView;
    private View emptyContainer;
    private TextAwesome emptyIcon;
    private TextView emptyText;

    private PoiListListener eventListener;

    private AudioPoiListAdapter adapter;

    private BaseQuickAdapter.OnItemClickListener itemClickListener;

    public AudioPoiListView(Context context) {
        this(context, null);
    }

    public AudioPoiListView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioPoiListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_audio_poi, this);

        titleView = findViewById(R.id.tv_title);
        recyclerView = findViewById(R.id.poi_listview);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Disabling nested scrolling lets an enclosing scrolling parent move the list with the
        // rest of the screen instead of the list scrolling by itself.
        recyclerView.setNestedScrollingEnabled(false);

        adapter = new AudioPoiListAdapter();
        if(itemClickListener != null){
            adapter.setOnItemClickListener(itemClickListener);
        }
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(VISIBLE);

        emptyContainer = findViewById(R.id.audio_poi_empty_container);
        emptyIcon = findViewById(R.id.ta_icon);
        emptyText = findViewById(R.id.tv_text);
        // Stays hidden until refreshView reports an empty or failed result.
        emptyContainer.setVisibility(GONE);
    }

    public void refreshView(boolean dataOk, @Nullable AudioPoisEntity poisEntity) {
        if (recyclerView != null && titleView != null) {
            // The title falls back to the default string whenever the fetch failed, the entity is
            // null, or its desc is null or empty.
            if(dataOk && poisEntity != null && !TextUtils.isEmpty(poisEntity.desc)) {
                titleView.setText(poisEntity.desc);
            } else {
                titleView.setText(getResources().getString(R.string.audio_scenic_spot_title));
            }
            if (dataOk) {
                // A successful fetch with a null entity, a null list or zero items counts as
                // empty; the adapter keeps any earlier rows, which are only hidden.
                if(poisEntity == null || poisEntity.pois == null || poisEntity.pois.isEmpty()){
                    recyclerView.setVisibility(GONE);
                    emptyContainer.setVisibility(VISIBLE);
                    // Clears any earlier click listener, so tapping an empty panel does not ask
                    // for a reload.
                    emptyContainer.setOnClickListener(null);

                    emptyIcon.setText("");
                    emptyText.setText(R.string.audio_poi_empty);

                } else {
                    recyclerView.setVisibility(VISIBLE);
                    adapter.setNewData(poisEntity.pois);
                    emptyContainer.setVisibility(GONE);
                }
            } else {
                recyclerView.setVisibility(GONE);
                emptyContainer.setVisibility(VISIBLE);
                // Only the failure panel is tappable; the tap goes to onClick and from there to
                // onReloadDataViewClicked.
                emptyContainer.setOnClickListener(this);

                // With the network up the failure is put down to the request; otherwise a refresh
                // icon and the network error text are shown.
                if (NetworkMonitor.getInstance().isNetworkOK()) {
                    emptyIcon.setText(R.string.fa_custom_unknown);
                    emptyText.setText(R.string.request_fail_msg);

                } else {
                    emptyIcon.setText(R.string.fa_custom_refresh);
                    emptyText.setText(R.string.network_error_msg);
                }
            }
        }
    }

    public void setItemClickListener(BaseQuickAdapter.OnItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
        // Applied at once when the adapter exists, and also stored so the last listener set is
        // kept.
        if(recyclerView != null && adapter != null) {
            adapter.setOnItemClickListener(itemClickListener);
        }
    }

    public interface PoiListListener {
        void onReloadDataViewClicked();
    }

    public void setEventListener(PoiListListener listener) {
        eventListener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.audio_poi_empty_container:
                if (eventListener != null) {
                    eventListener.onReloadDataViewClicked();
                }
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /*-------------------------------------------------------------------------------------------------*/
    ///  Adapter
    public static class AudioPoiListAdapter extends BaseQuickAdapter<FeatureEntity, AudioPoiListAdapter.PoiHolder> {

        /**
         * Starts with an empty list; rows arrive later through setNewData in refreshView.
         */
        AudioPoiListAdapter() {
            super(R.layout.cell_audio_poi_list, new ArrayList<FeatureEntity>(0));
        }


        private void bindPoiHolder(PoiHolder holder, FeatureEntity entity) {
            // Keeps this holder out of the recycle pool, so its row is not reused for another
            // item.
            holder.setIsRecyclable(false);
            Resources resources = holder.imageView.getResources();
            // The image is requested as a square whose side is audio_poi_image_size pixels.
            int imageSize = resources.getDimensionPixelSize(R.dimen.audio_poi_image_size);
            CKUtil.setImageUri(holder.imageView, entity.properties.image, imageSize, imageSize);
            holder.titleView.setText(entity.properties.title);
            holder.subtitleView.setText(formatLocationText(entity));
            holder.descriptionView.setText(TextUtils.isEmpty(entity.properties.getDescription())? mContext.getString(R.string.audio_poi_desc_null) : entity.properties.getDescription());
        }

        private static String formatLocationText(@NonNull FeatureEntity feature) {
            String locationText;
            LatLng latLng = LocationMonitor.getInstance().getLatLng();
            // The distance needs both the user's last known position and the feature's geometry;
            // if either is missing, the line shows the area and city names joined by a middle dot.
            if (latLng != null && feature.geometry != null) {
                // A fixed prefix is followed by the metre distance from getDistanceInMeter,
                // formatted by getFormattedDistance.
                locationText = "距离我" + CKUtil.getFormattedDistance(CKUtil.getDistanceInMeter(latLng.getLatitude(), latLng.getLongitude(),
                        feature.geometry.lat(), feature.geometry.lng()));
            } else {
                locationText = feature.getAreaName() + "·" + feature.getCityName();
            }
            return locationText;
        }

        @Override
        protected void convert(PoiHolder holder, FeatureEntity poiItemData) {
            bindPoiHolder(holder, poiItemData);
        }

        /**
         * Looks up the four cell views once for each item view, so binding does not search the
         * layout again.
         */
        public class PoiHolder extends BaseViewHolder{
            private TextView titleView;
            private TextView subtitleView;
            private TextView descriptionView;

            private SimpleDraweeView imageView;

            public PoiHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.tv_title);
                subtitleView = itemView.findViewById(R.id.tv_subtitle);
                descriptionView = itemView.findViewById(R.id.tv_description);

                imageView = itemView.findViewById(R.id.iv);
            }
        }
    }
}
