/*
 * Fetches an image and shows it in imageView, downsampled to the view's size. invokeAsyn enqueues
 * the request. On a response it reads the image size from the stream, has ImageSizeUtils choose a
 * sample size for the view, rewinds the stream or fetches it again, decodes the bitmap and posts
 * it to the view on the main thread. Any failure posts placeholderResId into the view and reports
 * a failure; the synchronous invoke does no network work.
 */
package com.garmetro.map.thirdPart.okhttp.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.garmetro.map.thirdPart.okhttp.ImageSizeUtils;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class ImageRequest extends UrlRequest {

    ImageView imageView;
    int placeholderResId;

    protected ImageRequest(String url, Object tag,
                            Map<String, String> params, Map<String, String> headers,
                            ImageView imageView, int placeholderResId) {

        super(url, tag, params, headers);
        this.imageView = imageView;
        this.placeholderResId = placeholderResId;
    }

    @Override
    public <T> T invoke(Class<T> clazz) throws IOException {

        return null;
    }

    private void showPlaceholder() {

        // Views may only be changed on the main thread, so the placeholder goes through the
        // delivery Handler.
        clientManager.getDelivery().post(new Runnable() {
            @Override
            public void run() {
                imageView.setImageResource(placeholderResId);
            }
        });
    }

    @Override
    public final void invokeAsyn(final ResultCallback callback) {
        prepareRequest(callback);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Canceled calls are not told apart here: they also show the placeholder and go to
                // onError.
                showPlaceholder();
                clientManager.sendFailResultCallback(request, e, callback);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                InputStream inputStream = null;

                try {

                    try {
                        inputStream = response.body().byteStream();
                        // The IOException is caught below, like every other error in this block,
                        // so a non-2xx status shows the placeholder.
                        if (!response.isSuccessful()) {
                            throw new IOException("Unexpected code " + response.code());
                        }

                        // The size probe reads from the stream, so the stream must be rewound
                        // before the full decode.
                        int inSampleSize = ImageSizeUtils.calculateInSampleSize(ImageSizeUtils.getImageSize(inputStream),
                                ImageSizeUtils.getImageViewSize(imageView));

                        try {
                            // InputStream.reset throws when the stream does not support mark and
                            // reset. In that case the first body is closed and the same request is
                            // fetched again, synchronously, on this background thread.
                            inputStream.reset();
                        } catch (IOException e) {
                            response.body().close();
                            inputStream = executeSync().body().byteStream();
                        }

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        // A sample size of 4, for example, decodes each side at a quarter, about
                        // 1/16 of the pixels.
                        options.inSampleSize = inSampleSize;

                        final Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                        if (bitmap == null) {
                            throw new IOException("Unable to decode image");
                        }

                        clientManager.getDelivery().post(new Runnable() {
                            @Override
                            public void run() {
                                // decodeStream returns null for undecodable data, and in that case
                                // the placeholder is shown instead.
                                imageView.setImageBitmap(bitmap);
                            }
                        });

                        // The success value passed to the callback is the Request itself, not the
                        // bitmap.
                        clientManager.sendSuccessResultCallback(request, callback);

                    } catch (Exception e) {
                        // This catches failures from the status check, sizing, the refetch and
                        // decoding, and always shows the placeholder.
                        showPlaceholder();
                        clientManager.sendFailResultCallback(request, e, callback);
                    }

                } finally {
                    // inputStream refers to whichever stream is current, which is the refetched
                    // one after a failed reset, since the first body was already closed.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        });

    }

    private Response executeSync() throws IOException {
        // Blocking call; here it runs on OkHttp's callback thread.
        return client.newCall(request).execute();
    }
}
