/*
 * A full-screen preview of a rendered share image with a close control and three buttons: share to
 * timeline, share to friend and save. initView sizes its regions from the screen height and keeps
 * the image container at the screen's aspect ratio. setPreviewImage shows a bitmap and stores it,
 * and the share and save callbacks pass that stored bitmap to the listener. release drops the
 * bitmap and detaches the image controller.
 */
package com.garmetro.map.view.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

public class ImageSharePreview extends FrameLayout {
    private Bitmap bitmap;
    private View closeButton;
    private ImageSharePreviewListener listener;
    private SimpleDraweeView previewImage;
    private View saveButton;
    private View shareFriendButton;
    private View shareTimeLineButton;

    public interface ImageSharePreviewListener {
        void onPreviewCloseClicked();

        void onSaveImageClicked(Bitmap bitmap);

        void onShareToFriendClicked(Bitmap bitmap);

        void onShareToTimeLineClicked(Bitmap bitmap);
    }

    public ImageSharePreview(Context context) {
        this(context, null);
    }

    public ImageSharePreview(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ImageSharePreview(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        inflate(context, R.layout.view_image_share_preview_layout, this);
        initView();
        setAction();
    }

    private void initView() {
        int screenWidth = CKUtil.getScreenWidth(getContext());
        int screenHeight = CKUtil.getScreenHeight(getContext());
        this.closeButton = findViewById(R.id.taClose);
        // These casts require the close bar, image container and button container to sit directly
        // in a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.closeButton.getLayoutParams();
        // The close bar gets 1/10, the image 7/10 and the buttons 1/5 of the screen height, which
        // together make the full height. For example, on a 1920 px screen that is 192, 1344 and
        // 384 px.
        layoutParams.height = screenHeight / 10;
        this.closeButton.setLayoutParams(layoutParams);
        View imageContainer = findViewById(R.id.imageContainer);
        this.previewImage = (SimpleDraweeView) findViewById(R.id.ivPreview);
        RelativeLayout.LayoutParams imageContainerParams = (RelativeLayout.LayoutParams) imageContainer.getLayoutParams();
        // For example, on a 1080 x 1920 screen the container is 1344 px high and 1344 * 1080 /
        // 1920 = 756 px wide.
        imageContainerParams.height = (screenHeight * 7) / 10;
        // Keep the preview at the screen's aspect ratio
        imageContainerParams.width = (int) (imageContainerParams.height * (screenWidth * 1.0d / screenHeight));
        imageContainer.setLayoutParams(imageContainerParams);
        View btnsContainer = findViewById(R.id.btnsContainer);
        RelativeLayout.LayoutParams btnsContainerParams = (RelativeLayout.LayoutParams) btnsContainer.getLayoutParams();
        btnsContainerParams.height = screenHeight / 5;
        btnsContainer.setLayoutParams(btnsContainerParams);
        this.shareTimeLineButton = findViewById(R.id.btnShareToTimeLine);
        this.shareFriendButton = findViewById(R.id.btnShareToFriend);
        this.saveButton = findViewById(R.id.btnSaveImage);
    }

    private void setAction() {
        this.closeButton.setOnClickListener(new SingleClickListener() {
            @Override
            public final void onSingleClick(View view) {
                if (ImageSharePreview.this.listener != null) {
                    ImageSharePreview.this.listener.onPreviewCloseClicked();
                }
            }
        });
        // The bitmap is read at click time, so it is whatever setPreviewImage last stored, or null
        // before that call or after release.
        this.shareTimeLineButton.setOnClickListener(new SingleClickListener() {
            @Override
            public final void onSingleClick(View view) {
                if (ImageSharePreview.this.listener != null) {
                    ImageSharePreview.this.listener.onShareToTimeLineClicked(ImageSharePreview.this.bitmap);
                }
            }
        });
        this.shareFriendButton.setOnClickListener(new SingleClickListener() {
            @Override
            public final void onSingleClick(View view) {
                if (ImageSharePreview.this.listener != null) {
                    ImageSharePreview.this.listener.onShareToFriendClicked(ImageSharePreview.this.bitmap);
                }
            }
        });
        this.saveButton.setOnClickListener(new SingleClickListener() {
            @Override
            public final void onSingleClick(View view) {
                if (ImageSharePreview.this.listener != null) {
                    ImageSharePreview.this.listener.onSaveImageClicked(ImageSharePreview.this.bitmap);
                }
            }
        });
    }

    public void setEventListener(ImageSharePreviewListener imageSharePreviewListener) {
        this.listener = imageSharePreviewListener;
    }

    public void setPreviewImage(Bitmap previewBitmap) {
        GenericDraweeHierarchy hierarchy = this.previewImage.getHierarchy();
        // The bitmap is set as the hierarchy's placeholder. The controller below is built with no
        // image request, so that placeholder is what the view shows.
        hierarchy.setPlaceholderImage(new BitmapDrawable(getResources(), previewBitmap));
        // Passing the old controller lets Fresco reuse it where it can instead of building a new
        // one.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setOldController(this.previewImage.getController()).build();
        controller.setHierarchy(hierarchy);
        this.previewImage.setController(controller);
        this.bitmap = previewBitmap;
    }

    public void release() {
        this.bitmap = null;
        // Clearing the controller detaches the view from its image. The cleared field means any
        // later button callback receives null.
        this.previewImage.setController(null);
    }
}
