package com.garmetro.map.adapter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.PoiPacks.BasicPoiPackEntity;
import com.garmetro.map.entity.PoiPacks.PoiPackItemEntity;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * Rows of POI-pack lists: the POIs of one pack (PoiPackItemEntity: name, reason, rate; touches go
 * to the OnTouchItemListener) or favourite packs (BasicPoiPackEntity: cover, title, delete button
 * for the deleteListener).
 */
public final class PoiPackAdapter extends BaseAdapter {

    public interface OnTouchItemListener {
        void onTouchItem(View v, MotionEvent event, int index);
    }

    public interface OnDeleteClickListener {
        void onDeleteClicked(BasicPoiPackEntity entity);
    }

    private List<?> items;
    private OnTouchItemListener onTouchItemListener;
    public OnDeleteClickListener deleteListener;

    public PoiPackAdapter(List<?> items) {
        this.items = items;
    }

    public void updateData(List<?> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnTouchItemListener(OnTouchItemListener listener) {
        this.onTouchItemListener = listener;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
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
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof PoiPackItemEntity ? 0 : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Object item = items.get(position);
        if (item instanceof PoiPackItemEntity) {
            PoiPackItemEntity poiItem = (PoiPackItemEntity) item;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_poi_pack_poi, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.textPoiName)).setText(poiItem.poi == null ? null : poiItem.poi.properties.title);
            ((TextView) convertView.findViewById(R.id.textPoiReason)).setText(poiItem.reason);
            ((RatingBar) convertView.findViewById(R.id.ratingPoiRate)).setRating(poiItem.rate);
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (onTouchItemListener != null) {
                        onTouchItemListener.onTouchItem(v, event, position);
                        return true;
                    }
                    return false;
                }
            });
        } else {
            final BasicPoiPackEntity pack = (BasicPoiPackEntity) item;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_poi_pack_favorite, parent, false);
            }
            ((SimpleDraweeView) convertView.findViewById(R.id.imagePackCover)).setImageURI(pack.image);
            ((TextView) convertView.findViewById(R.id.textPackTitle)).setText(pack.title);
            convertView.findViewById(R.id.textPackDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deleteListener != null) {
                        deleteListener.onDeleteClicked(pack);
                    }
                }
            });
        }
        return convertView;
    }
}
