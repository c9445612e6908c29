/*
 * Shows route start and end markers. Each view is inflated from the route-ends layout with a
 * ViewHolder tag. Each bind colours the background icon and picks a label, depending on whether
 * the RouteEndsMarker is the start point.
 */
package com.garmetro.map.mapbox.marker;

import android.content.Context;
import android.graphics.Color;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.view.TextAwesome;

public class RouteEndsMarkerViewAdapter extends CKBaseMarkerViewAdapter {

    /**
     * Both colours are read from resources once in the constructor, so binds do no resource
     * lookup.
     */
    private int startColor;
    private int endColor;

    public RouteEndsMarkerViewAdapter(Context context) {
        super(context);

        startColor = ContextCompat.getColor(context, R.color.activity_route_step_start);
        endColor = ContextCompat.getColor(context, R.color.activity_route_step_end);
    }

    @NonNull
    @Override
    protected final View createView(@NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.marker_route_ends, parent, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    protected void bindView(@NonNull CKMarker marker, @NonNull View convertView) {
        // Only RouteEndsMarker instances may reach this adapter; any other marker fails this cast.
        RouteEndsMarker routeEndsMarker = (RouteEndsMarker) marker;
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        routeEndsMarker.isStartPoint();
        // Start points get the start colour and one fixed label; every other marker gets the end
        // colour and the other label.
        if (routeEndsMarker.isStartPoint()) {
            viewHolder.backgroundIcon.setTextColor(startColor);
            viewHolder.nameView.setText("\u8d77");
        } else {
            viewHolder.backgroundIcon.setTextColor(endColor);
            viewHolder.nameView.setText("\u7ec8");
        }
        // The name text is white in both cases, so it is set once after the branch.
        viewHolder.nameView.setTextColor(Color.WHITE);
    }

    @NonNull
    private View inflateView(@NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.marker_route_ends, parent, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    private void bindRouteEnds(@NonNull RouteEndsMarker routeEndsMarker, @NonNull View convertView) {
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        routeEndsMarker.isStartPoint();
        if (routeEndsMarker.isStartPoint()) {
            viewHolder.backgroundIcon.setTextColor(startColor);
            viewHolder.nameView.setText("\u8d77");
        } else {
            viewHolder.backgroundIcon.setTextColor(endColor);
            viewHolder.nameView.setText("\u7ec8");
        }
        viewHolder.nameView.setTextColor(Color.WHITE);
    }

    /**
     * Holds the label text view and the icon-font background view, found once per inflated view.
     */
    public static final class ViewHolder {
        TextView nameView;
        TextAwesome backgroundIcon;

        public ViewHolder(View convertView) {
            nameView = (TextView)convertView.findViewById(R.id.textName);
            backgroundIcon = (TextAwesome)convertView.findViewById(R.id.awesomeBg);
        }
    }

}
