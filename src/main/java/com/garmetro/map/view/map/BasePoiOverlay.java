/*
 * Draws one point of interest on an osmdroid map as a marker icon with its name laid out around
 * it, and reports whether a tap fell on either. updateContent loads a Poi: it creates or moves the
 * single marker item, lays out the name twice (fill and outline), and rebuilds the bounds
 * rectangle and text offset from the marker size and text orientation. draw paints the marker,
 * then the outlined name at that offset, and getRect turns bounds into a screen hit rectangle.
 * Instances are pooled, so afterReturn clears the data that the next updateContent refills.
 */
package com.garmetro.map.view.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.model.Poi;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.pool.Poolable;
import com.garmetro.map.view.TextAwesome;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Base class of poi overlay
 */
public abstract class BasePoiOverlay extends ItemizedOverlay<OverlayItem> implements Poolable, Highlightable {
    // the poi data
    public Poi poi;
    //
    protected GeoPoint geoPoint = new GeoPoint(0, 0);
    //
    protected Point screenPoint;
    /**
     * Constructors
     */
    public BasePoiOverlay(Drawable defaultMarker) {
        // Subclass overrides of the style getters called below run during this super constructor,
        // before the subclass's own field initializers, so they must not read subclass instance
        // fields.
        super(defaultMarker, new DefaultResourceProxyImpl(CKMapApplication.getContext()));
        // density is static, so each construction overwrites the one value all instances share; it
        // divides the marker size wherever bounds and offsets are computed.
        density = CKMapApplication.getContext().getResources().getDisplayMetrics().scaledDensity;
        int textSize = getTextSize();
        this.fillPaint = new TextPaint();
        this.fillPaint.setColor(getTextColor());
        this.fillPaint.setTextSize(textSize);
        this.fillPaint.setTypeface(getTypeface());
        this.fillPaint.setStrokeWidth(0);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // The stroke paint draws the same text as an outline getStrokeWidth pixels wide; drawing
        // it before the fill gives the name a border in getStrokeColor.
        this.strokePaint = new TextPaint();
        this.strokePaint.setColor(getStrokeColor());
        this.strokePaint.setTextSize(textSize);
        this.strokePaint.setTypeface(getTypeface());
        this.strokePaint.setStrokeWidth(getStrokeWidth());
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }


    /**
     * @return the hit rectangle of the marker and its text in screen coordinates.
     * The returned rectangle is reused by the next call.
     */
    public Rect getRect(Projection projection) {
        // The position is projected on each call, so the rectangle follows panning and zooming;
        // bounds holds marker-relative extents, e.g. a point at pixel (300, 400) with bounds
        // (-100, -75, 100, 22) gives (200, 325, 400, 422).
        Point tmp = projection.toPixels(new GeoPoint(poi.latitude, poi.longitude), null);
        hitRect.set(tmp.x + bounds.left, tmp.y + bounds.top, tmp.x + bounds.right, tmp.y + bounds.bottom);
        return hitRect;
    }


    /**
     * Update view content.
     *
     * @param poi       POI data to show
     * @param context   The context used to create drawables
     */
    public void updateContent(Poi poi, Context context, Projection mapView) {

        // The Poi is kept because getRect reads it again; bounds are emptied to (0,0,0,0) so the
        // update steps below grow from the point itself rather than from the previous POI's
        // rectangle.
        this.poi = poi;
        this.bounds.setEmpty();

        // The casts truncate toward zero, e.g. latitude 31.2304567 becomes 31230456 micro-degrees.
        geoPoint.setLatitudeE6((int) (poi.latitude * 1E6));
        geoPoint.setLongitudeE6((int) (poi.longitude * 1E6));

        // Only the first update creates and registers the marker item; later updates, including
        // those after the overlay comes back from the pool, move the same item, and this class
        // adds no other item.
        if (marker == null) {
            marker = new PointMarker(geoPoint);
            marker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            addItem(marker);
        }
        else {
            marker.setPoint(geoPoint);
        }
        // A drawable is set on every update because afterReturn clears it.
        marker.setMarker(createMarkerDrawable(context));

        // Both layouts wrap the name to getTextWidth pixels and centre each line with the same
        // text size and typeface, so their lines coincide when drawn at the same offset.
        textLayout = new StaticLayout(this.poi.info.name, fillPaint, getTextWidth(),
                Layout.Alignment.ALIGN_CENTER, (float) 1.0, (float) 0.0, true);

        strokeLayout = new StaticLayout(this.poi.info.name, strokePaint, getTextWidth(),
                Layout.Alignment.ALIGN_CENTER, (float) 1.0, (float) 0.0, true);

        // The bounds steps grow the emptied rectangle, and populate runs last so ItemizedOverlay
        // re-reads size and createItem and draws the new or moved marker.
        updateMarkerBounds();
        updateTextBounds();
        updateTextOffset();
        populate();
    }

    /**
     * Update text position after drawable icon height changed.
     */
    private void updateTextOffset() {
        // Computes the top-left corner of the text box relative to the marker's screen point: the
        // box is first centred on the point, then for Top or Bottom shifted by half its height,
        // the marker half-size in scaled pixels and the padding.
        TextOrientation anchor = this.getTextOrientation();
        // Integer division runs first: with size 90 and density 2.0 this is (int)(45 / 2.0) = 22.
        int markerHeight = (int) (getMarkerSize()/2 / density);
        int offsetX = -this.textLayout.getWidth() / 2;
        int offsetY = -this.textLayout.getHeight() / 2;
        if (anchor == TextOrientation.Center) {
            this.offset.set(offsetX, offsetY);
        }
        else if (anchor == TextOrientation.Top) {
            // Example with layout width 200, height 48, marker half 22 and padding 10: offset
            // becomes (-100, -24 - 24 - 22 - 10) = (-100, -80), so the text ends 32 pixels above
            // the point.
            this.offset.set(offsetX, offsetY - this.textLayout.getHeight() / 2 - markerHeight - this.getTextPadding());
        }
        else if (anchor == TextOrientation.Bottom) {
            this.offset.set(offsetX, offsetY + this.textLayout.getHeight() / 2 + markerHeight + this.getTextPadding());
        }
    }



    /**
     * Update virtual bounds rectangle after text content or display changed.
     * The rectangle is used to calculate hit rect
     */
    private void updateTextBounds() {

        // The marker part repeats updateMarkerBounds; since the edges only ever grow outward,
        // running it twice gives the same result.
        int markerHeight = (int) (getMarkerSize() / 2 / density);
        if (-markerHeight < this.bounds.left) {
            this.bounds.left = -markerHeight;
        }
        if (markerHeight > this.bounds.right) {
            this.bounds.right = markerHeight;
        }
        if (markerHeight > this.bounds.bottom) {
            this.bounds.bottom = markerHeight;
        }
        if (-markerHeight < this.bounds.top) {
            this.bounds.top = -markerHeight;
        }

        // The widest wrapped line, rounded up, sets the horizontal extent, which can be narrower
        // than the layout width, e.g. a widest line of 150.3 gives 151 and spans -75 to 75.
        float textWidth = 0;
        if (this.textLayout != null) {
            for (int i=0; i<this.textLayout.getLineCount(); ++i) {
                textWidth = Math.max(textWidth, this.textLayout.getLineWidth(i));
            }
        }
        int iWidth = (int) Math.ceil(textWidth);
        int iHeight = this.textLayout.getHeight();

        TextOrientation anchor = this.getTextOrientation();

        if (-iWidth / 2 < this.bounds.left) {
            this.bounds.left = -iWidth / 2;
        }
        if (iWidth / 2 > this.bounds.right) {
            this.bounds.right = iWidth / 2;
        }

        // The vertical extent follows the text orientation, in the same point-relative pixel
        // coordinates as offset.
        if (anchor == TextOrientation.Center) {
            if (-iHeight / 2 < this.bounds.top) {
                this.bounds.top = -iHeight / 2;
            }
            if (iHeight / 2 > this.bounds.bottom) {
                this.bounds.bottom = iHeight / 2;
            }
        }
        else if (anchor == TextOrientation.Top) {
            // Padding is added before dividing by density; the text occupies from offset minus its
            // height up to offset, and the edges only grow to include it.
            int offset = -(int) ((getMarkerSize() / 2 + this.getTextPadding()) / density);
            if (offset-iHeight < this.bounds.top) {
                this.bounds.top = offset - iHeight;
            }
            if (offset > this.bounds.bottom) {
                this.bounds.bottom = offset;
            }
        }
        else if (anchor == TextOrientation.Bottom) {
            // Mirror of the Top case: the text starts offset pixels below the point and extends
            // its full height downward.
            int offset = (int) ((getMarkerSize() / 2 + this.getTextPadding()) / density);
            if (offset < this.bounds.top) {
                this.bounds.top = offset;
            }
            if (offset+iHeight > this.bounds.bottom) {
                this.bounds.bottom = offset+iHeight;
            }
        }
    }


    /**
     * Update virtual bounds rectangle after marker drawable icon icon height changed.
     * The rectangle is used to calculate hit rect
     */
    private void updateMarkerBounds() {
        // Makes bounds cover at least a square of the marker half-size in scaled pixels, centred
        // on the point, e.g. -22 to 22 for size 90 at density 2.0.
        int markerHeight = (int) (getMarkerSize()/2 / density);
        if (-markerHeight < this.bounds.left) {
            this.bounds.left = -markerHeight;
        }
        if (markerHeight > this.bounds.right) {
            this.bounds.right = markerHeight;
        }
        if (markerHeight > this.bounds.bottom) {
            this.bounds.bottom = markerHeight;
        }
        if (-markerHeight < this.bounds.top) {
            this.bounds.top = -markerHeight;
        }
    }


    /**
     * Update virtual bounds rectangle after text content changed.
     * The rectangle is used to calculate hit rect
     */
    private void updateTextBoundsSimple() {

        // Gives the same text extents as updateTextBounds but without first adding the marker
        // square, so the result covers the marker only if earlier steps already did.
        float textWidth = 0;
        if (this.textLayout != null) {
            for (int i=0; i<this.textLayout.getLineCount(); ++i) {
                textWidth = Math.max(textWidth, this.textLayout.getLineWidth(i));
            }
        }
        int iWidth = (int) Math.ceil(textWidth);
        int iHeight = this.textLayout.getHeight();

        TextOrientation anchor = this.getTextOrientation();

        if (-iWidth / 2 < this.bounds.left) {
            this.bounds.left = -iWidth / 2;
        }
        if (iWidth / 2 > this.bounds.right) {
            this.bounds.right = iWidth / 2;
        }

        if (anchor == TextOrientation.Center) {
            if (-iHeight / 2 < this.bounds.top) {
                this.bounds.top = -iHeight / 2;
            }
            if (iHeight / 2 > this.bounds.bottom) {
                this.bounds.bottom = iHeight / 2;
            }
        }
        else if (anchor == TextOrientation.Top) {
            int offset = -(int) ((getMarkerSize()/2 + this.getTextPadding()) / density);
            if (offset-iHeight < this.bounds.top) {
                this.bounds.top = offset - iHeight;
            }
            if (offset > this.bounds.bottom) {
                this.bounds.bottom = offset;
            }
        }
        else if (anchor == TextOrientation.Bottom) {
            int offset = (int) ((getMarkerSize()/2 + this.getTextPadding()) / density);
            if (offset < this.bounds.top) {
                this.bounds.top = offset;
            }
            if (offset+iHeight > this.bounds.bottom) {
                this.bounds.bottom = offset+iHeight;
            }
        }
    }




    /**
     * Create drawable marker icon
     */
    protected Drawable createMarkerDrawable(Context context) {
        // Default icon is the bg resource; subclasses override this to supply their own, and
        // updateContent calls it on every update.
        Drawable drawable = context.getResources().getDrawable(R.drawable.bg);
        return drawable;
    }




    /**
     * Callback when highlight state changed. Override to re-draw icon.
     *
     * @param isHighlighted whether it set to highlighted or not
     */
    @Override
    public void setHighlightState(boolean isHighlighted) {
        // Only records the flag; afterReturn resets it to false.
        this.highlighted = isHighlighted;
    }

    /**
     * Width of the widest line of a layout, or 0 for a null layout or one with no lines.
     */
    private static float getMaxLineWidth(StaticLayout layout) {
        float maxWidth = 0;
        if (layout != null) {
            for (int i=0; i<layout.getLineCount(); ++i) {
                maxWidth = Math.max(maxWidth, layout.getLineWidth(i));
            }
        }
        return maxWidth;
    }



    /**
     * The position of the display text, relative to overlay icon position.
     */
    protected enum TextOrientation { Center, Top, Bottom }

    /**
     * <p>derived class could by setting the text anchor by overriding this method.
     *
     * @return position of the text relative to the marker.
     */
    protected TextOrientation getTextOrientation() {
        // Top places the name above the marker; both updateTextOffset and updateTextBounds read
        // this on each update.
        return TextOrientation.Top;
    }


    /**
     * <p>derived class could override the paint's type face by overriding this method.
     *
     * @return typeface that used to create paint
     */
    protected Typeface getTypeface() {
        return Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    }

    /**
     * @return whether text should be drawn; not consulted by {@link #draw}.
     */
    protected boolean shouldDrawText() {
        return true;
    }


    /**
     * These functions can be overrode by derived class to change the display style in runtime.
     */
    protected int getTextColor          () { return 0xFF000000; }
    protected int getStrokeColor        () { return 0xFFFFFFFF; }
    protected int getStrokeWidth        () { return 4; }

    /**
     * Sizes are in pixels; getMarkerSize is divided by density where bounds and offsets are
     * computed, and getTextWidth is the wrap width of both layouts.
     */
    protected int getTextWidth          () { return 200; }
    protected int getMarkerSize         () { return 90; }
    protected int getTextSize           () { return 40; }
    protected int getTextPadding        () { return 10; }


    /**
     * Creates the fill and stroke paints of the text.
     */
    private void initPaints() {

        // Builds paints set up the same way as in the constructor, from the current getter values.
        int iTextSize = this.getTextSize();

        this.fillPaint = new TextPaint();
        this.fillPaint.setColor(this.getTextColor());
        this.fillPaint.setTextSize(iTextSize);
        this.fillPaint.setTypeface(this.getTypeface());
        this.fillPaint.setStrokeWidth(0);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        this.strokePaint = new TextPaint();
        this.strokePaint.setColor(this.getStrokeColor());
        this.strokePaint.setTextSize(iTextSize);
        this.strokePaint.setTypeface(this.getTypeface());
        this.strokePaint.setStrokeWidth(this.getStrokeWidth());
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }



    /**
     * Returning true reports every item tap as handled; final so subclasses cannot change it.
     */
    @Override
    protected final boolean onTap(int index) {
        return true;
    }


    /**
     * Add overlay item.
     */
    private void addItem(OverlayItem item) {
        this.items.add(item);
    }

    /**
     * createItem and size feed ItemizedOverlay's populate from the items list.
     */
    @Override
    protected final OverlayItem createItem(int i) {
        return items.get(i);
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * This overlay never snaps to its item.
     */
    @Override
    public boolean onSnapToItem (int i, int i2, Point point, IMapView iMapView) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        // A tap inside the marker-plus-text rectangle is consumed here; otherwise
        // ItemizedOverlay's own hit test on the marker decides.
        if (this.getRect(mapView.getProjection()).contains((int) e.getX(), (int) e.getY())) {
            return true;
        }
        else {
            return super.onSingleTapConfirmed(e, mapView);
        }
    }

    /**
     * overrides
     */
    @Override
    public void beforeBorrow() {};

    /**
     * Runs when the overlay goes back to the pool: drops the Poi, the highlight and the marker
     * drawable, but keeps the marker item so the next updateContent only moves it.
     */
    @Override
    public void afterReturn() {
        this.poi = null;
        this.highlighted = false;
        if (this.marker != null) {
            this.marker.setMarker(null);
        }
    }


    /**
     * Overrides
     */
    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Only the non-shadow pass paints, marker first so the name lands on top of it.
        if (!shadow) {
            this.drawBase(canvas, mapView);
            this.drawText(canvas, mapView);
        }
    }

    private void drawBase(Canvas canvas, MapView mapView) {
        super.draw(canvas, mapView, false);
    }

    protected void drawText(Canvas canvas, MapView mapView) {

        // screenPoint is passed back in so toPixels can reuse the same Point across frames.
        this.screenPoint = mapView.getProjection().toPixels(this.geoPoint, this.screenPoint);
        canvas.save();
        // Scaling about the marker's screen point by the inverse of scaleX and scaleY leaves that
        // point fixed; translate then moves the origin to the text box's top-left corner, and
        // restore below undoes both for later drawing.
        canvas.scale(1.0F / scaleX, 1.0F / scaleY, this.screenPoint.x, this.screenPoint.y);
        canvas.translate(this.screenPoint.x + this.offset.x, this.screenPoint.y + this.offset.y);

        // The outline is drawn first so the fill covers its inner half.
        this.strokeLayout.draw(canvas);
        this.textLayout.draw(canvas);

        canvas.restore();
    }


    protected static Drawable getStarDrawable(Context context) {
        // Built once and shared by every instance and subclass; the first caller's context creates
        // it as a 160 by 160 bitmap of the fa_star text in a fixed colour.
        if (BasePoiOverlay.starDrawable == null) {

            TextAwesome star = new TextAwesome(context);
            star.setText(R.string.fa_star);
            star.setTextSize(CKUtil.getRevertedFontSize(160));
            star.setTextColor(0xFFEA8010);

            Bitmap b = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(b);

            // Laying the view out to the bitmap's 160-pixel square gives it a size to draw into.
            star.layout(0, 0, 160, 160);
            star.draw(canvas);

            BasePoiOverlay.starDrawable = new BitmapDrawable(b);
        }
        return BasePoiOverlay.starDrawable;
    }

    private String getClassName() {
        return this.getClass().getName();
    }


    /**
     * Variables
     */
    protected PointMarker marker;
    /**
     * Top-left of the text box relative to the marker's screen point, set by updateTextOffset.
     */
    protected Point offset = new Point();
    /**
     * Marker-relative pixel extents of marker plus text, emptied and regrown on each
     * updateContent.
     */
    protected Rect bounds = new Rect(0, 0, 0, 0);
    /**
     * Returned by getRect and overwritten on the next call; callers must copy it to keep it.
     */
    protected Rect hitRect = new Rect(0, 0, 0, 0);
    protected StaticLayout textLayout;
    protected StaticLayout strokeLayout;
    protected TextPaint fillPaint;
    protected TextPaint strokePaint;
    /**
     * Backs createItem and size; this class adds only the single marker to it.
     */
    protected ArrayList<OverlayItem> items = new ArrayList<OverlayItem>(1);
    protected boolean highlighted = false;
    /**
     * Shared by all instances and written by each constructor.
     */
    protected static double density;

    private static Drawable starDrawable;
}
