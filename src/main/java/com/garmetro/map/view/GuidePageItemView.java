/*
 * Builds one guide page: a main image, an optional lower image with a shade, a title, a subtitle
 * and an optional start button. The full constructor goes through the basic constructors to
 * inflate and bind the views, then sets the top margin, sizes the images from the bitmap's aspect
 * ratio and the screen width, sets the texts and button visibility, and stores the click listener.
 * Start-button clicks reach that listener through the handler attached in setAction. The margin is
 * set before sizing because the lower image's height subtracts it.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.facebook.drawee.view.SimpleDraweeView;

public class GuidePageItemView extends FrameLayout {

    private OnClickListener clickListener;

    private View startButton;
    private View shadeBottom;

    private SimpleDraweeView imageView;
    private SimpleDraweeView imageBottomView;

    private TextView titleText;
    private TextView subtitleText;

    public GuidePageItemView(Context context) {
        this(context, null);
    }

    public GuidePageItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuidePageItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The layout is inflated before initView so that its findViewById calls find the child
        // views.
        inflate(context, R.layout.view_guide_page_item, this);

        this.initView();
        this.setAction();
    }

    public GuidePageItemView(
            Context context,
            int imageResId,
            int imageMarginTop,
            int imageBottomId,
            boolean showBottomImage,
            int titleStringId,
            int subtitleStringId,
            boolean isShowStartButton,
            OnClickListener onClickListener
    ) {
        this(context);

        this.setImageMarginTop(imageMarginTop);
        this.setImageResourceId(imageResId, imageBottomId, showBottomImage);
        this.titleText.setText(titleStringId);
        this.subtitleText.setText(subtitleStringId);
        this.startButton.setVisibility(isShowStartButton ? VISIBLE : GONE);

        // The listener is stored after setAction has run, which works because the click handler
        // reads this field only when the button is clicked.
        this.clickListener = onClickListener;
    }

    private void initView() {
        this.imageView = this.findViewById(R.id.ivImage);
        // With Fresco, a focus point of (0.5, 0) keeps the top-centre of the image in view when
        // the drawee crops with a focus-crop scale type.
        PointF point = new PointF(0.5f, 0);
        this.imageView.getHierarchy().setActualImageFocusPoint(point);

        this.imageBottomView = this.findViewById(R.id.ivImageBottom);
        this.imageBottomView.getHierarchy().setActualImageFocusPoint(point);

        this.titleText = this.findViewById(R.id.tvTitle);
        this.subtitleText = this.findViewById(R.id.tvSubtitle);

        this.startButton = this.findViewById(R.id.btnStart);

        this.shadeBottom = this.findViewById(R.id.shadeBottom);
    }

    private void setAction() {
        this.startButton.setOnClickListener(new SingleClickListener(1000) {
            @Override
            public void onSingleClick(View v) {
                if (clickListener == null) {
                    return;
                }
                clickListener.onClick(v);
            }
        });
    }

    private void setImageResourceId(int imageResId, int imageBottomId, boolean showBottomImage) {
        this.imageView.setActualImageResource(imageResId);

        // The bitmap is decoded only to read its dimensions; BitmapFactory returns null for a
        // resource it cannot decode, and then the layout sizes are left unchanged.
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), imageResId);
        if (bitmap == null) {
            return;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int imageWidth = CKUtil.getScreenWidth(this.getContext()) - 2 * this.getResources().getDimensionPixelSize(R.dimen.guide_image_margin);
        // Example: a 1080-pixel screen with a 40-pixel margin gives a width of 1000; a 600 by 480
        // bitmap then gives a height of 1000 * 480 / 600 = 800.
        int imageHeight = imageWidth * height / width;

        // The cast requires ivImage to sit inside a LinearLayout in the layout; any other parent
        // would throw ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.imageView.getLayoutParams();
        layoutParams.width = imageWidth;
        layoutParams.height = imageHeight;

        this.imageView.setLayoutParams(layoutParams);

        this.imageBottomView.setVisibility(showBottomImage ? VISIBLE : GONE);
        this.shadeBottom.setVisibility(showBottomImage ? VISIBLE : GONE);

        if (showBottomImage) {
            this.imageBottomView.setActualImageResource(imageResId);

            FrameLayout.LayoutParams imageBottomLayoutParams = (FrameLayout.LayoutParams) this.imageBottomView.getLayoutParams();

            // Example: screen height 2200, title container 400, image height 800 and top margin 80
            // give 2200 - 400 - 720 - 80 = 1000; multiplying by 9 before dividing by 10 truncates
            // only once.
            imageBottomLayoutParams.height = CKUtil.getScreenHeight(this.getContext()) -
                    this.getResources().getDimensionPixelOffset(R.dimen.guide_title_container_height) -
                    9 * imageHeight / 10 - layoutParams.topMargin;
            imageBottomLayoutParams.width = imageWidth;
            this.imageBottomView.setLayoutParams(imageBottomLayoutParams);

            this.imageBottomView.setActualImageResource(imageBottomId);
        }
    }

    private void setImageMarginTop(int margin) {
        LinearLayout.LayoutParams imageLayoutParams = (LinearLayout.LayoutParams) this.imageView.getLayoutParams();
        // Only the top margin comes from the argument; the left, right and bottom margins are
        // taken from the view's current position values.
        imageLayoutParams.setMargins(this.imageView.getLeft(), margin, this.imageView.getRight(), this.imageView.getBottom());

        this.imageView.setLayoutParams(imageLayoutParams);
    }
}
