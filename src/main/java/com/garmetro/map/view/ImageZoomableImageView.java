/*
 * Wraps a zoomable image and a share button, both inflated from one layout. The view is the
 * image's event listener and passes its click and swipe-release events on to an optional
 * OnImageActionListener. Alpha changes from the image are copied to the share button, and share
 * clicks report the entity last given to setImage. Call setImage before showing an image and
 * release when the view is reused.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.garmetro.map.R;
import com.garmetro.map.entity.images.ImageEntity;
import com.garmetro.map.utils.SingleClickListener;

public class ImageZoomableImageView extends FrameLayout implements ZoomableImageView.ZoomEventListener {
    private View shareButton;
    private ZoomableImageView zoomableImage;
    private ImageEntity image;
    private OnImageActionListener eventListener;

    public ImageZoomableImageView(Context context) {
        this(context, null);
    }

    public ImageZoomableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageZoomableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Children must be inflated before initView looks them up, and initView must run before
        // setAction uses the views it found.
        inflate(getContext(), R.layout.view_image_zoomable_image, this);
        initView();
        setAction();
    }

    private void initView() {
        zoomableImage = findViewById(R.id.zoomableImageView);
        shareButton = findViewById(R.id.imageShareBtn);
    }

    private void setAction() {
        zoomableImage.setEventListener(this);
        shareButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Both checks are needed: once release has cleared image, share clicks are dropped
                // even when a listener is set.
                if (eventListener != null && image != null)
                    eventListener.onImageShareClicked(image);
            }
        });
    }

    public void setImage(ImageEntity data) {
        // The same URL is passed for both URL arguments, together with the entity's ar value.
        zoomableImage.setImageUrl(data.url, data.url, data.ar);
        shareButton.setVisibility(data.can_share ? VISIBLE : GONE);
        this.image = data;
    }

    public void setEventListener(OnImageActionListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Restores the button to full opacity and hides it, so the next setImage decides its
     * visibility afresh.
     */
    public void release() {
        shareButton.setAlpha(1f);
        shareButton.setVisibility(GONE);
        image = null;
        zoomableImage.release();
    }

    @Override
    public void onAlphaChanged(float alpha) {
        shareButton.setAlpha(alpha);
    }

    @Override
    public void onSwipeRelease(float alpha) {
        if (eventListener != null) {
            eventListener.onSwipeRelease(alpha);
        }
    }

    @Override
    public void onZoomableDraweeViewClicked() {
        if (eventListener != null) {
            eventListener.onZoomableDraweeViewClicked();
        }
    }

    public interface OnImageActionListener {
        void onZoomableDraweeViewClicked();
        void onImageShareClicked(ImageEntity data);
        void onSwipeRelease(float alpha);
    }
}
