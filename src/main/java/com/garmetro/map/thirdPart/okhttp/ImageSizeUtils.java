package com.garmetro.map.thirdPart.okhttp;

import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Sizes for downsampling a downloaded image to the view that shows it.
 */
public final class ImageSizeUtils {

    private ImageSizeUtils() {
    }

    public static final class ImageSize {
        public int width;
        public int height;

        public ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Reads only the image's bounds from the stream.
     */
    public static ImageSize getImageSize(InputStream inputStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        return new ImageSize(options.outWidth, options.outHeight);
    }

    /**
     * The view's laid-out size, else its layout size, else its maximum size, else the screen's.
     */
    public static ImageSize getImageViewSize(ImageView imageView) {
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (width <= 0 && params != null) width = params.width;
        if (height <= 0 && params != null) height = params.height;
        if (width <= 0) width = imageView.getMaxWidth();
        if (height <= 0) height = imageView.getMaxHeight();
        if (width <= 0 || width == Integer.MAX_VALUE) width = imageView.getResources().getDisplayMetrics().widthPixels;
        if (height <= 0 || height == Integer.MAX_VALUE) height = imageView.getResources().getDisplayMetrics().heightPixels;
        return new ImageSize(width, height);
    }

    /**
     * The largest power of two that keeps the decoded image at least as large as the view, e.g. a
     * 4000×3000 image for a 1000×750 view gives 4.
     */
    public static int calculateInSampleSize(ImageSize imageSize, ImageSize viewSize) {
        int inSampleSize = 1;
        while (imageSize.width / (inSampleSize * 2) >= viewSize.width && imageSize.height / (inSampleSize * 2) >= viewSize.height) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
