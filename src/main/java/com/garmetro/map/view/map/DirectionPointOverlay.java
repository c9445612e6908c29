/*
 * Marks a route's start and end on the map: each endpoint gets two items at the same point, a
 * coloured icon bitmap and a bitmap of a one-character label, both anchored at their bottom
 * centre. The two icons are built lazily into static fields and shared by all instances, while
 * label bitmaps are rebuilt on each update. updateOverlay replaces the items and calls populate.
 * draw paints nothing, so the items appear only when a caller invokes internalDraw, which runs
 * ItemizedOverlay's non-shadow drawing.
 */
package com.garmetro.map.view.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.TextAwesome;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapView;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Overlays show direction's start and end point
 */
public class DirectionPointOverlay extends ItemizedOverlay<OverlayItem> {
    /**
     * Cached icons, created by the first call that needs them with that call's context and reused
     * afterwards.
     */
    private static Drawable greenMarker, redMarker;
    /**
     * Side of the icon bitmap in pixels, also passed through getRevertedFontSize as the icon's
     * text size.
     */
    private static int markerSize = 240;

    public DirectionPointOverlay(Context context) {
        super(CKMapApplication.getContext().getResources().getDrawable(R.drawable.bg), new DefaultResourceProxyImpl(context));
    }

    public void updateOverlay(Context context, IGeoPoint startGeoPoint, IGeoPoint endGeoPoint) {
        // Earlier items are cleared, so each call leaves only this route's start and end
        // points.
        this.items.clear();
        // Start is added before end, then populate makes ItemizedOverlay re-read size and
        // createItem so the new items are the ones drawn.
        this.addDirectionItems(context, startGeoPoint, true);
        this.addDirectionItems(context, endGeoPoint, false);
        this.populate();
    }

    private void addDirectionItems(Context context, IGeoPoint geoPoint, boolean isStart) {
        Drawable drawable;
        if (isStart) {
            // The start icon uses colour #009900 and the end icon #ff0000, both with the
            // fa_sharp_bubble string looked up by name in R.string.
            if (greenMarker == null) {
                greenMarker = createIconDrawable(CKUtil.getValueOfClass("fa_sharp_bubble", R.string.class), Color.parseColor("#009900"), context);
            }
            drawable = greenMarker;
        } else {
            if (redMarker == null) {
                redMarker = createIconDrawable(CKUtil.getValueOfClass("fa_sharp_bubble", R.string.class), Color.parseColor("#ff0000"), context);
            }
            drawable = redMarker;
        }

        OverlayItem item = new OverlayItem("", "", geoPoint);
        item.setMarker(drawable);
        // BOTTOM_CENTER puts the icon's bottom edge on the route point.
        item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);

        OverlayItem startTextItem = new OverlayItem("", "", geoPoint);
        String text = isStart ? "起" : "终";
        Drawable startTextDrawable = createTextDrawable(text, context);
        startTextItem.setMarker(startTextDrawable);
        startTextItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
        // The label is added before the icon, so it takes the lower index of the pair;
        // ItemizedOverlay paints items by index, so this order decides which bitmap lies above the
        // other.
        this.addItem(startTextItem);
        this.addItem(item);
    }


    /**
     * Same lazy creation as in addDirectionItems, offered as a single call.
     */
    private static Drawable getGreenMarker(Context context) {
        if (greenMarker == null) {
            greenMarker = createIconDrawable(CKUtil.getValueOfClass("fa_sharp_bubble", R.string.class), Color.parseColor("#009900"), context);
        }
        return greenMarker;
    }

    private static Drawable getRedMarker(Context context) {
        if (redMarker == null) {
            redMarker = createIconDrawable(CKUtil.getValueOfClass("fa_sharp_bubble", R.string.class), Color.parseColor("#ff0000"), context);
        }
        return redMarker;
    }

    private static Drawable createIconDrawable(int text, int color, Context context) {
        TextAwesome star = new TextAwesome(context);
        star.setText(text);
        star.setTextSize(CKUtil.getRevertedFontSize(markerSize));
        star.setTextColor(color);
        star.setGravity(Gravity.CENTER);
        // ARGB_4444 keeps transparency at 16 bits per pixel; the view is laid out to the full
        // square so the centred glyph is drawn within it.
        Bitmap b = Bitmap.createBitmap(markerSize, markerSize, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(b);
        star.layout(0, 0, markerSize, markerSize);
        star.draw(canvas);
        return new BitmapDrawable(b);
    }

    private static Drawable createTextDrawable(String text, Context context) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setText(text, TextView.BufferType.NORMAL);
        textView.setTextSize(CKUtil.getRevertedFontSize(100));
        // With the bottom-centre hotspot, the 50-pixel bottom padding raises the label's glyph 50
        // pixels above the route point, over the icon.
        textView.setPadding(0, 0, 0, 50);
        // UNSPECIFIED specs let the view measure its natural size, which then sizes the bitmap
        // exactly.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthSpec, heightSpec);
        int width = textView.getMeasuredWidth();
        int height = textView.getMeasuredHeight();
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(b);
        textView.layout(0, 0, width, height);
        textView.draw(canvas);
        return new BitmapDrawable(b);
    }

    /**
     * ItemizedOverlay requires this override
     */
    @Override
    protected final boolean onTap(int index) {
        // Taps on these markers are not handled here, so they pass on to other handlers.
        return false;
    }

    /**
     * Add overlay item.
     */
    private void addItem(OverlayItem item) {
        this.items.add(item);
    }

    @Override
    protected final OverlayItem createItem(int i) {
        return items.get(i);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean onSnapToItem (int i, int i2, Point point, IMapView iMapView) {
        return false;
    }



    /**
     * Overrides
     */
    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * The only path that paints the items, since draw is empty.
     */
    public void internalDraw(Canvas canvas, MapView mapView)
    {
        super.draw(canvas, mapView, false);
    }


    /**
     * Variables
     */
    protected ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();


}
