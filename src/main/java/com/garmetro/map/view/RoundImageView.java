/*
 * Draws the image's bitmap cropped to a circle, with an optional white ring of borderWidth. Each
 * image setter rebuilds a BitmapShader from the current bitmap into imagePaint. onDraw scales and
 * shifts the canvas so the bitmap's central circle fills the view's smaller dimension. When no
 * bitmap can be extracted, ImageView's normal drawing is used.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garmetro.map.R;

public class RoundImageView extends ImageView {
   /**
    * Border width in pixels, read from the first RoundImageView attribute with a default of 0.
    * Only the two-argument constructor reads it, so the other constructors leave it at 0.
    */
   private float borderWidth;
   private Paint imagePaint;
   private Paint borderPaint;

   public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   public RoundImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
      TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
      this.borderWidth = (float) styles.getDimensionPixelSize(0, 0);
      styles.recycle();
   }

   public RoundImageView(Context context) {
      super(context);
   }

   /**
    * A new shader is built for each image. The paints are created once and reused, and borderPaint
    * uses -1, which is opaque white as an ARGB int.
    */
   private void updateImage() {
      Bitmap bitmap = this.getBitmap();
      if (bitmap != null) {
         BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
         if (this.imagePaint == null) {
            this.imagePaint = new Paint();
            this.imagePaint.setAntiAlias(true);
         }

         this.imagePaint.setShader(shader);
         if (this.borderPaint == null) {
            this.borderPaint = new Paint();
            this.borderPaint.setAntiAlias(true);
            this.borderPaint.setColor(-1);
         }

      }
   }

   /**
    * For a TransitionDrawable the last layer, the one being faded in, is used, or layer 0 if there
    * is only one. Besides BitmapDrawable, a class named AsyncDrawable is accepted and cast to
    * BitmapDrawable. Anything else yields null.
    */
   private Bitmap getBitmap() {
      Drawable drawable = this.getDrawable();
      if (drawable == null) {
         return null;
      } else {
         if (drawable instanceof TransitionDrawable) {
            TransitionDrawable transitionDrawable = (TransitionDrawable) drawable;
            drawable = transitionDrawable
                    .getDrawable(transitionDrawable.getNumberOfLayers() > 1 ? transitionDrawable.getNumberOfLayers() - 1 : 0);
         }

         if (!(drawable instanceof BitmapDrawable)
                 && !drawable.getClass().getSimpleName().equalsIgnoreCase("AsyncDrawable")) {
            return null;
         } else {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            return bitmap == null ? null : bitmap;
         }
      }
   }

   @Override
   public void setImageResource(int resId) {
      super.setImageResource(resId);
      this.updateImage();
   }

   @Override
   public void setImageBitmap(Bitmap bm) {
      super.setImageBitmap(bm);
      this.updateImage();
   }

   @Override
   public void setImageDrawable(Drawable drawable) {
      super.setImageDrawable(drawable);
      this.updateImage();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      // A zero-sized view draws nothing at all.
      if (this.getWidth() != 0 && this.getHeight() != 0) {
         Bitmap bitmap = this.getBitmap();
         if (bitmap != null) {
            // The destination radius is half the view's smaller side, and the source radius is
            // half the bitmap's smaller side. For a 200x100 view and a 400x300 bitmap, the radii
            // are 50 and 150 and the scale is 1/3. The translation of (-50, 0) moves the bitmap
            // centre (200,150) to (150,150), which becomes (50,50) after scaling.
            int imageWidth = this.getWidth() / 2;
            int imageHeight = this.getHeight() / 2;
            int centerX = bitmap.getWidth() / 2;
            int centerY = bitmap.getHeight() / 2;
            float destRadius = (float) Math.min(imageWidth, imageHeight);
            float srcRadius = (float) Math.min(centerX, centerY);
            canvas.save();
            float scale = destRadius / srcRadius;
            canvas.scale(scale, scale);
            canvas.translate(srcRadius - (float) centerX, srcRadius - (float) centerY);
            // The full-size white circle is drawn first, and the image circle, smaller by
            // borderWidth, covers it and leaves a ring. The width is in bitmap units, so on screen
            // the ring is borderWidth times scale.
            if (this.borderWidth > 0.0F) {
               canvas.drawCircle((float) centerX, (float) centerY, srcRadius, this.borderPaint);
            }

            canvas.drawCircle((float) centerX, (float) centerY, srcRadius - this.borderWidth, this.imagePaint);
            canvas.restore();
         } else {
            // This covers drawables that getBitmap cannot handle, such as colour or vector
            // drawables.
            super.onDraw(canvas);
         }

      }
   }
}
