/*
 * Draws a bitmap as a rounded rectangle, with a strip one border width wide cut from every edge of
 * both the bitmap and the drawable's bounds. The constructor puts a clamping bitmap shader on an
 * anti-aliased paint. onBoundsChange maps the inner area of the bitmap onto the inner area of the
 * bounds through the shader's matrix, and draw fills that inner area with the paint. Bounds must
 * be set before drawing, because until then insetBounds stays an empty rectangle.
 */
package com.garmetro.map.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class RoundedBitmapDrawable extends Drawable {
    protected final Paint paint;
    protected final RectF bitmapRect;
    protected final BitmapShader shader;
    protected final int borderWidth;
    protected final float cornerRadius;
    protected final RectF insetBounds = new RectF();

    public RoundedBitmapDrawable(Bitmap bitmap, int cornerRadius, int borderWidth) {
        this.cornerRadius = cornerRadius;
        this.borderWidth = borderWidth;
        this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // The source area leaves out the bitmap's edges; a 100x80 bitmap with border 4 gives 4,4
        // to 96,76.
        this.bitmapRect = new RectF(borderWidth, borderWidth, (float) bitmap.getWidth() - borderWidth, (float) bitmap.getHeight() - borderWidth);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setShader(this.shader);
        this.paint.setFilterBitmap(true);
        this.paint.setDither(true);
    }

    protected final void onBoundsChange(Rect rect) {
        super.onBoundsChange(rect);
        // Only the width and height of the bounds are used, so this rectangle is in the drawable's
        // own coordinates and starts at the border width, not at the bounds' left and top.
        this.insetBounds.set(borderWidth, borderWidth, (float) rect.width() - borderWidth, (float) rect.height() - borderWidth);
        Matrix matrix = new Matrix();
        // FILL scales each axis separately, so the bitmap is stretched whenever the bounds have a
        // different shape from it.
        matrix.setRectToRect(this.bitmapRect, this.insetBounds, Matrix.ScaleToFit.FILL);
        this.shader.setLocalMatrix(matrix);
    }

    public final void draw(Canvas canvas) {
        canvas.drawRoundRect(this.insetBounds, this.cornerRadius, this.cornerRadius, this.paint);
    }

    public final void setAlpha(int i) {
        paint.setAlpha(i);
    }

    public final void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    public final int getOpacity() {
        return -3;
    }
}
