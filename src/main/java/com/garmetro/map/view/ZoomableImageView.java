/*
 * A frame layout that shows a thumbnail while a full image loads into a zoomable Fresco view, with
 * a ring progress bar and an error layout. setImageUrl sizes both requests from the screen width
 * and the aspect ratio, shows the thumbnail and starts the progress bar. A ProgressDrawable, set
 * as the hierarchy's progress image, feeds load progress to the bar. The controller listener hides
 * the thumbnail and the bar on success, or shows the error layout on failure. Taps, downward
 * swipes past a threshold and alpha changes go to an optional ZoomEventListener.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bosong.frescozoomablelib.zoomable.ZoomableController;
import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

public class ZoomableImageView extends FrameLayout {

    public interface ZoomEventListener {
        void onZoomableDraweeViewClicked();

        void onAlphaChanged(float f);

        void onSwipeRelease(float f);
    }

    /**
     * This is out of the bar's maximum of 10000, so the bar starts at 5% before any real progress
     * arrives.
     */
    private static final int INITIAL_PROGRESS = 500;
    /**
     * A swipe release must travel further than this before the listener is told about it.
     */
    private static final int SWIPE_DOWN_THRESHOLD = 200;
    private static final int MAX_SCALE_FACTOR = 2;
    /**
     * A fraction of the screen width: on a screen 1080 wide the bar is 118 square (0.11 × 1080 =
     * 118.8, truncated).
     */
    private static final float PROGRESS_BAR_SIZE_RATIO = 0.11f;

    private CKZoomableDraweeView zoomableDraweeView;
    private SimpleDraweeView thumbnailView;
    private View errorLayout;
    private RingProgressBar progressBar;
    private ZoomEventListener eventListener;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout must be inflated before initView, because initView looks up the child views.
        inflate(getContext(), R.layout.view_zoomable_image, this);
        initView();
        setAction();
    }

    private void initView() {
        zoomableDraweeView = (CKZoomableDraweeView) findViewById(R.id.zoomableDraweeView);
        com.bosong.frescozoomablelib.zoomable.AnimatedZoomableController zoomableController = new com.bosong.frescozoomablelib.zoomable.AnimatedZoomableController(
                new com.bosong.frescozoomablelib.gestures.TransformGestureDetector(new com.bosong.frescozoomablelib.gestures.MultiPointerGestureDetector()));
        zoomableController.setMaxScaleFactor(MAX_SCALE_FACTOR);
        zoomableDraweeView.setZoomableController(zoomableController);
        zoomableDraweeView.setAllowTouchInterceptionWhileZoomed(false);
        thumbnailView = (SimpleDraweeView) findViewById(R.id.thumbnailSimpleDraweeView);
        errorLayout = findViewById(R.id.errorLayout);
        progressBar = (RingProgressBar) findViewById(R.id.progressBar);
        int size = (int) (PROGRESS_BAR_SIZE_RATIO * CKUtil.getScreenWidth(getContext()));
        ViewGroup.LayoutParams lp = progressBar.getLayoutParams();
        lp.height = size;
        lp.width = size;
        progressBar.setLayoutParams(lp);
        // This has to come after the lookups above, because it reads both zoomableDraweeView and
        // progressBar.
        setFrescoProgressBarListener();
    }

    private void setAction() {
        zoomableDraweeView.setTapListener(new com.bosong.frescozoomablelib.zoomable.DoubleTapGestureListener(zoomableDraweeView){

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (ZoomableImageView.this.eventListener != null) {
                    ZoomableImageView.this.eventListener.onZoomableDraweeViewClicked();
                }
                // Calling super keeps the library's own single-tap handling after the listener has
                // been notified.
                return super.onSingleTapConfirmed(e);
            }
        });
        zoomableDraweeView.setSwipeDownListener(new ZoomableController.SwipeDownListener() {
            @Override
            public void onSwipeDown(float totalDistanceY) {
            }

            @Override
            public void onSwipeRelease(float rawTransY) {
                // Releases at or below the threshold are ignored.
                if (rawTransY > SWIPE_DOWN_THRESHOLD && eventListener != null) {
                    eventListener.onSwipeRelease(rawTransY);
                }
            }
        });
    }

    public void setImageUrl(String thumbnailUrl, String imageUrl, double aspectRatio) {
        if (thumbnailView == null || zoomableDraweeView == null) {
            return;
        }
        errorLayout.setVisibility(GONE);
        int width = CKUtil.getScreenWidth(getContext());
        // The height follows the aspect ratio; a screen 1080 wide with a ratio of 1.5 gives 720.
        int height = (int) Math.floor(width / aspectRatio);
        FrescoManager.setImageUri(thumbnailView, thumbnailUrl, width, height, null);
        // imageControllerListener is a field initialiser, so it is already set by the time this
        // runs.
        zoomableDraweeView.setImageUri(imageUrl, width, height, imageControllerListener);
        startLoading();
    }

    private void setFrescoProgressBarListener() {
        GenericDraweeHierarchy hierarchy = zoomableDraweeView.getHierarchy();

        ProgressDrawable progressDrawable = new ProgressDrawable();
        progressDrawable.setOnProgressListener(new ProgressDrawable.OnProgressListener() {
            @Override
            public void onProgress(final int max, final int level) {
                // The value never drops below the starting 5%. Levels are already on the bar's 0
                // to 10000 scale, so they need no scaling.
                progressBar.setProgress(Math.max(INITIAL_PROGRESS, level));
            }
        });
        hierarchy.setProgressBarImage(progressDrawable);
        zoomableDraweeView.setHierarchy(hierarchy);
    }

    public void setEventListener(ZoomEventListener listener) {
        this.eventListener = listener;
    }

    private void startLoading() {
        thumbnailView.setVisibility(View.VISIBLE);
        // The bar is reset only when it is not already showing, so a second call during a load
        // keeps the current progress.
        if (progressBar.getVisibility() != View.VISIBLE) {
            // This matches ProgressDrawable.MAX_LEVEL, so drawable levels map straight onto the
            // bar.
            progressBar.setMax(10000);
            progressBar.setProgress(INITIAL_PROGRESS);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void release() {
        progressBar.setVisibility(View.GONE);
        zoomableDraweeView.setController(null);
        thumbnailView.setController(null);
    }

    private ControllerListener<ImageInfo> imageControllerListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
            super.onFinalImageSet(id, imageInfo, anim);
            thumbnailView.setVisibility(View.GONE);
            // Once the full image is shown the hidden thumbnail's controller is detached.
            thumbnailView.setController(null);
            // The bar is filled before it is hidden, so the last progress shown is complete.
            progressBar.setProgress(progressBar.getMax());
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            super.onFailure(id, throwable);
            // On failure the thumbnail is left as it is, and the error layout is shown over it.
            progressBar.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        if (eventListener != null) {
            eventListener.onAlphaChanged(alpha);
        }
    }
}
