/*
 * Draws a route as straight segments between consecutive points, projected to screen pixels on
 * every draw. Colour, walking mode and points are set beforehand; the list is kept by reference,
 * so later changes to it show on the next draw.
 */
package com.garmetro.map.view.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Direction polyline drawn in map according to GeoPoints
 */
public class DirectionPolyline extends Overlay {
    private Paint paint;
    private int color;
    private boolean walk;
    private ArrayList<GeoPoint> points;

    public DirectionPolyline(Context ctx) {
        super(ctx);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setIsWalk(boolean walk) {
        this.walk = walk;
    }

    public void setPoints(ArrayList<GeoPoint> points) {
        this.points = points;
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Fewer than two points give no segment, and the shadow pass draws nothing.
        if (shadow || points == null || points.size() < 2)
            return;
        // The paint is made once, but colour and width are applied on every draw so setter changes
        // take effect: 8 pixels wide for walking, 12 otherwise.
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        paint.setColor(color);
        paint.setStrokeWidth(this.walk ? 8f : 12f);

        Projection projection = mapView.getProjection();
        // Each segment joins point i-1 to point i, so n points draw n-1 lines; round joins and
        // caps hide the seams between them.
        for (int i = 1; i < points.size(); i++) {
            Point p0 = new Point();
            Point p1 = new Point();
            projection.toPixels(points.get(i - 1), p0);
            projection.toPixels(points.get(i), p1);
            canvas.drawLine(p0.x, p0.y, p1.x, p1.y, paint);
        }
    }
}
