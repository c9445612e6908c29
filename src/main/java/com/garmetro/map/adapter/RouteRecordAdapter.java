/*
 * Lists saved routes as one line of text in the form "start city, start title -> [end city, ]end
 * title". City names are drawn gray at 12dp, and the end city is omitted when both points share a
 * city. Each row also has a favorite star and a delete icon; taps are forwarded to the public
 * `listener` field, and while it is null they do nothing.
 */
package com.garmetro.map.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garmetro.map.R;
import com.garmetro.map.entity.RouteRecordEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.TextAwesome;

import java.util.ArrayList;

public final class RouteRecordAdapter extends BaseAdapter {
    /**
     * Public and nullable; a null listener ignores all taps, and it can be set at any time because
     * the click handlers read it when the click happens.
     */
    public OnRouteRecordActionListener listener;
    private ArrayList<RouteRecordEntity> routeRecords;

    public RouteRecordAdapter(final ArrayList<RouteRecordEntity> routeRecords) {
        this.routeRecords = routeRecords;
    }

    @Override
    public final int getCount() {
        return this.routeRecords.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.routeRecords.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(final int position, View view, final ViewGroup viewGroup) {
        final RouteRecordEntity routeRecordEntity = this.routeRecords.get(position);
        final Context context = viewGroup.getContext();
        RouteViewHolder routeViewHolder;
        if (view == null) {
            routeViewHolder = new RouteViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.search_list_item_layout, null);
            routeViewHolder.descriptionView = view.findViewById(R.id.route_description);
            routeViewHolder.deleteIcon = view.findViewById(R.id.delete_route_record);
            routeViewHolder.favoriteIcon = view.findViewById(R.id.awesomeStar);
            view.setTag(routeViewHolder);
        } else {
            routeViewHolder = (RouteViewHolder)view.getTag();
        }
        // For points in different cities with start city "A", title "B", end city "C" and title
        // "D", the text is "A B -> C D". For points in the same city it is "A B -> D".
        final StringBuilder sb = new StringBuilder();
        sb.append(routeRecordEntity.getStartPointCity());
        sb.append(" ");
        sb.append(routeRecordEntity.startPoint.properties.title);
        sb.append(" -> ");
        if (!routeRecordEntity.isInTheSameCity()) {
            sb.append(routeRecordEntity.getEndPointCity());
            sb.append(" ");
        }
        sb.append(routeRecordEntity.endPoint.properties.title);
        final SpannableString spannableString = new SpannableString(sb);
        final int color = ContextCompat.getColor(context, R.color.text_gray_color);
        // The start city is drawn gray at 12dp.
        spannableString.setSpan(new ForegroundColorSpan(color), 0, routeRecordEntity.getStartPointCity().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(CKUtil.dip2px(12.0f)), 0, routeRecordEntity.getStartPointCity().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!routeRecordEntity.isInTheSameCity()) {
            // end city starts after the start city, a space, the start title and " -> "
            final int start = routeRecordEntity.getStartPointCity().length() + routeRecordEntity.startPoint.properties.title.length() + 4 + 1;
            // Worked example: start city "Paris" (5) and title "Louvre" (6) give 5 + 6 + 4 + 1 =
            // 16, and "Paris Louvre -> " is exactly 16 characters, so the end-city span starts at
            // index 16.
            spannableString.setSpan(new ForegroundColorSpan(color), start, routeRecordEntity.getEndPointCity().length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan(CKUtil.dip2px(12.0f)), start, start + routeRecordEntity.getEndPointCity().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        routeViewHolder.descriptionView.setText(spannableString);
        // Favorites get a filled star in the favorite color; others get an outline star in the
        // normal icon color. Both branches set the text and color so recycled rows reset.
        if (routeRecordEntity.isFavorite()) {
            routeViewHolder.favoriteIcon.setText(R.string.fa_star);
            routeViewHolder.favoriteIcon.setTextColor(ContextCompat.getColor(context, R.color.color_view_poi_detail_button_icon_favorite));
        } else {
            routeViewHolder.favoriteIcon.setText(R.string.fa_star_o);
            routeViewHolder.favoriteIcon.setTextColor(ContextCompat.getColor(context, R.color.color_view_poi_detail_button_icon));
        }
        // Listeners are replaced on each bind and capture this row's record, so a recycled row
        // reports the record it now shows.
        routeViewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                if (listener != null) {
                    listener.deleteClicked(routeRecordEntity);
                }
            }
        });
        routeViewHolder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                if (listener != null) {
                    listener.favoriteClicked(routeRecordEntity);
                }
            }
        });
        return view;
    }

    final class RouteViewHolder {
        TextView descriptionView;
        TextAwesome deleteIcon;
        TextAwesome favoriteIcon;
    }

    /**
     * Callbacks the owner implements to handle delete and favorite taps; each receives the tapped
     * route record.
     */
    public interface OnRouteRecordActionListener {
        void deleteClicked(RouteRecordEntity p0);

        void favoriteClicked(RouteRecordEntity p0);
    }
}
