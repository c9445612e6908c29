/*
 * Holds a longitude/latitude rectangle in floats, with left/right as longitudes and top/bottom as
 * latitudes, and tests points and overlaps against it. splitAsValidBoxes turns a rectangle that
 * wraps across the ±180 meridian or past the poles into plain boxes, because the two tests only
 * work on plain boxes.
 */
package com.garmetro.map.cache;

import java.util.ArrayList;

public final class BoundingBox {

    public float left;
    public float right;
    public float top;
    public float bottom;

    public BoundingBox(float left, float top, float right, float bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    public BoundingBox(double left, double top, double right, double bottom) {
        this.left = (float)left;
        this.right = (float)right;
        this.top = (float)top;
        this.bottom = (float)bottom;
    }

    /**
     * Edges are inclusive. When left > right or top < bottom, the test is false for every point,
     * which is why wrapped boxes must be split first.
     */
    public final boolean containsPoint(double lat, double lng) {
        return lng >= this.left && lng <= this.right && lat <= this.top && lat >= this.bottom;
    }

    /**
     * Boxes that only share an edge count as intersecting, because every comparison here is
     * strict.
     */
    public static boolean isIntersected(BoundingBox b1, BoundingBox b2) {
        return !(b1.left > b2.right
                || b1.right < b2.left
                || b1.top < b2.bottom
                || b1.bottom > b2.top);
    }

    /**
     * Example: left 170, right -170 gives [170, 180] and [-180, -170]. Each half is split again in
     * case its latitudes also wrap, so up to four boxes can come back.
     */
    public final ArrayList<BoundingBox> splitAsValidBoxes() {
        ArrayList<BoundingBox> ary = new ArrayList<>(2);
        if (left > right) {
            BoundingBox b1 = new BoundingBox(left, top, 180, bottom);
            BoundingBox b2 = new BoundingBox(-180, top, right, bottom);

            ary.addAll(b1.splitAsValidBoxes());
            ary.addAll(b2.splitAsValidBoxes());
        } else if (top < bottom) {
            BoundingBox b1 = new BoundingBox(left, top, right, -90);
            BoundingBox b2 = new BoundingBox(left, 90, right, bottom);

            ary.addAll(b1.splitAsValidBoxes());
            ary.addAll(b2.splitAsValidBoxes());
        } else {
            ary.add(this);
        }
        return ary;
    }

    @Override
    public final String toString() {
        return "CKBoundingBox{" +
                "left=" + left +
                ", right=" + right +
                ", top=" + top +
                ", bottom=" + bottom +
                '}';
    }
}
