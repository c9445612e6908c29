/*
 * Stands in for io.rong.imkit.widget.AsyncImageView of the Rong IM kit 2.x, which can't be had (not
 * served by Maven Central, native): an avatar image; shows a local (file:, content:) image, or the
 * default resource for anything else.
 */
package io.rong.imkit.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import java.io.InputStream;

public class AsyncImageView extends ImageView {

    private String url;

    public AsyncImageView(Context context) {
        super(context);
    }

    public String getUrl() {
        return url;
    }

    public void setAvatar(String url, int defaultResId) {
        this.url = url;
        if (!showLocal(this, url)) {
            if (defaultResId != 0) {
                setImageResource(defaultResId);
            } else {
                setImageDrawable(null);
                setBackgroundColor(Color.LTGRAY);
            }
        }
    }

    /** Shows a file: or content: image; false when there is none to show. */
    public static boolean showLocal(ImageView view, String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        if (!"file".equals(uri.getScheme()) && !"content".equals(uri.getScheme())) return false;
        try (InputStream in = view.getContext().getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) return false;
            view.setImageBitmap(bitmap);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
