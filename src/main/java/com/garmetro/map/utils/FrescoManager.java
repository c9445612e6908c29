/*
 * Sets up Fresco once, in the constructor reached through getInstance or Init. That must happen
 * before any setImageUri call, because Fresco's builders need it. Network fetches go through a
 * shared OkHttp client with its own disk cache. Fresco's main disk cache is sized zero and each
 * request disables disk caching, so on-disk image caching lives in OkHttp. setImageUri records the
 * URL each view is bound to. For http(s) URLs that are not in the bitmap memory cache, it also
 * asks OkHttp for a cache-only copy to show as the placeholder while the pipeline loads. The
 * instance also acts as the pipeline's memory-trimmable registry.
 */
package com.garmetro.map.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.network.NoCacheImageFetcher;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.memory.MemoryTrimType;
import com.facebook.common.memory.MemoryTrimmable;
import com.facebook.common.memory.MemoryTrimmableRegistry;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FrescoManager implements MemoryTrimmableRegistry {
    private static final String TAG = "FrescoManager";
    /**
     * 1024 * 1024 * 300 = 314,572,800 bytes (300 MiB) under cacheDir/ck_image_cache. Building it
     * at class load requires CKMapApplication.getContext() to already be non-null.
     */
    private static Cache httpCache = new Cache(new File(CKMapApplication.getContext().getCacheDir(), "ck_image_cache")
            , 1024 * 1024 * 300);
    /**
     * A single client serves both the pipeline's network fetcher and the cache-only probe in
     * setImageUri, so the probe sees exactly what the fetcher cached.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .cache(httpCache)
            .build();
    private static FrescoManager instance;
    /**
     * URL most recently bound to each view, read and written on the main thread.
     */
    private static final Map<DraweeView, String> boundImageUrls = new WeakHashMap<>();
    /**
     * Filled by the pipeline, which receives this object as its registry; trimFrescoMemory
     * iterates it.
     */
    private List<MemoryTrimmable> memoryTrimmables = new ArrayList<>(1);

    private FrescoManager() {
        Context context = CKMapApplication.getContext();
        // All three size limits are zero, so Fresco's main disk cache keeps nothing regardless of
        // free disk space.
        DiskCacheConfig mainDiskCacheConfig = DiskCacheConfig.newBuilder(context)
                .setMaxCacheSize(0)
                .setMaxCacheSizeOnLowDiskSpace(0)
                .setMaxCacheSizeOnVeryLowDiskSpace(0)
                .build();
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(context)
                .setMemoryTrimmableRegistry(this)
                .setNetworkFetcher(new NoCacheImageFetcher(okHttpClient))
                .setMainDiskCacheConfig(mainDiskCacheConfig)
                .setDownsampleEnabled(true)
                // Java memory chunks and transcoder: Fresco's native libraries can't load on the JVM host.
                .setMemoryChunkType(com.facebook.imagepipeline.core.MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(com.facebook.imagepipeline.core.ImageTranscoderType.JAVA_TRANSCODER)
                .build();
        Fresco.initialize(context, config);
    }

    public static void Init() {
        getInstance();
    }

    /**
     * Creates the instance once under the class lock, and that first creation also initializes
     * Fresco.
     */
    public static FrescoManager getInstance() {
        if (instance == null) {
            synchronized (FrescoManager.class) {
                if (instance == null) {
                    instance = new FrescoManager();
                }
            }
        }
        return instance;
    }

    public static void setImageUri(final DraweeView draweeView,
                                   final String imageUrl,
                                   final int width,
                                   final int height,
                                   final Drawable placeholder,
                                   ControllerListener<ImageInfo> controllerListener) {
        // Recorded before any early return so that a slower probe for an earlier URL sees the
        // mismatch. Example: the view is bound to A, then to B; A's callback finds B in the map
        // and leaves the placeholder alone. Because the map is weak-keyed, views that have been
        // collected drop out.
        boundImageUrls.put(draweeView, imageUrl);
        if (TextUtils.isEmpty(imageUrl)) {
            draweeView.setController(null);
            return;
        } else if (!imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
            setImageUri(draweeView, imageUrl, width, height, controllerListener);
            return;
        }
        Uri uri = Uri.parse(CKUtil.getNonNullString(imageUrl));
        if (Fresco.getImagePipeline().isInBitmapMemoryCache(uri)) {
            setImageUri(draweeView, imageUrl, width, height, controllerListener);
            return;
        }
        final GenericDraweeHierarchy hierarchy = (GenericDraweeHierarchy) draweeView.getHierarchy();

        // Show the OkHttp-cached copy as placeholder while the pipeline loads the image
        Request httpRequest = new Request.Builder()
                .cacheControl(CacheControl.FORCE_CACHE)
                .url(imageUrl)
                .build();
        // FORCE_CACHE makes OkHttp answer from its cache only. On a miss it returns a 504
        // response, which fails the 200 check below, so the caller's placeholder is used.
        Call httpCall = okHttpClient.newCall(httpRequest);
        httpCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed probe still sets the supplied placeholder, so the view is not left with
                // a stale one.
                showPlaceHolderImage(placeholder);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    ResponseBody body = response.body();
                    Drawable cacheDrawable = placeholder;
                    if (response.code() == 200 && body != null) {
                        // The whole cached body is read into memory. decodeByteArray returns null
                        // for data it cannot decode, which keeps the supplied placeholder.
                        byte[] bytes = body.bytes();
                        Bitmap cacheBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if (cacheBitmap != null) {
                            cacheDrawable = new BitmapDrawable(CKMapApplication.getContext().getResources(), cacheBitmap);
                        }
                    }
                    showPlaceHolderImage(cacheDrawable);
                } catch (IOException e) {
                    // If reading the body fails, no placeholder is set at all.
                    new StringBuilder("Failed get cache from ok http cache. Exception: ").append(e);
                }
            }

            private void showPlaceHolderImage(final Drawable drawable) {
                // The hierarchy must be changed on the main thread. Off it, the change is posted
                // through the current activity and is dropped if there is none, or if the view
                // has since been bound to another URL.
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    if (imageUrl.equals(boundImageUrls.get(draweeView))) {
                        hierarchy.setPlaceholderImage(drawable);
                    }
                } else {
                    if (CKMapApplication.getCurrentActivity() == null) {
                        return;
                    }
                    CKMapApplication.getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (imageUrl.equals(boundImageUrls.get(draweeView))) {
                                hierarchy.setPlaceholderImage(drawable);
                            }
                        }
                    });
                }
            }
        });
        // The pipeline load starts right after the probe is enqueued and does not wait for it, so
        // the two run concurrently.
        setImageUri(draweeView, imageUrl, width, height, controllerListener);
    }

    /**
     * Requests the image resized to width × height with disk caching disabled for this request.
     * Passing the old controller lets Fresco reuse it rather than build a fresh one. The listener
     * is attached only when non-null.
     */
    public static void setImageUri(final DraweeView draweeView,
                                   final String imageUrl,
                                   final int width,
                                   final int height,
                                   ControllerListener<ImageInfo> controllerListener) {
        // Also recorded here so that calls made directly to this overload keep the binding current
        // for the probe check.
        boundImageUrls.put(draweeView, imageUrl);
        if (TextUtils.isEmpty(imageUrl)) {
            draweeView.setController(null);
            return;
        }
        Uri uri = Uri.parse(CKUtil.getNonNullString(imageUrl));
        ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
        ImageRequest imageRequest = imageRequestBuilder
                .setResizeOptions(new ResizeOptions(width, height))
                .disableDiskCache()
                .build();

        PipelineDraweeControllerBuilder imageController = Fresco.newDraweeControllerBuilder()
                        .setOldController(draweeView.getController())
                        .setImageRequest(imageRequest);
        if (controllerListener != null) {
            imageController.setControllerListener(controllerListener);
        }
        draweeView.setController(imageController.build());
    }

    @Override
    public void registerMemoryTrimmable(MemoryTrimmable memoryTrimmable) {
        memoryTrimmables.add(memoryTrimmable);
    }

    @Override
    public void unregisterMemoryTrimmable(MemoryTrimmable memoryTrimmable) {
        memoryTrimmables.remove(memoryTrimmable);
    }

    /**
     * Forwards the trim level to every trimmable the pipeline registered. The caller decides when
     * to trim and at which level.
     */
    public void trimFrescoMemory(MemoryTrimType type) {
        for (MemoryTrimmable item : memoryTrimmables) {
            item.trim(type);
        }
    }
}
