/*
 * A bottom toolbar for the image-share screen with a left and a right glyph button plus an image
 * button and a text button. Each click goes through a SingleClickListener to the single registered
 * ImageShareBottomListener, and it is dropped when no listener is set. setCurrentStatus drives the
 * look. READY_TO_SHARE shows the share glyph in moonstone blue with both buttons unselected.
 * PICK_IMAGE and PICK_TEXT show the done glyph in dim gray and mark the matching button selected.
 * The status starts as READY_TO_SHARE without switchStatus being run, so the first look comes from
 * the layout and initView.
 */
package com.garmetro.map.view.image;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.garmetro.map.R;
import com.garmetro.map.activity.image.ImageShareActivity;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.TextAwesome;

public class ImageShareBottomView extends FrameLayout {
    private ImageShareBottomBtnView imageBtn;
    private ImageShareActivity.Status status;
    private ImageShareBottomBtnView textBtn;
    private TextAwesome rightBtn;
    private TextAwesome leftBtn;
    private ImageShareBottomListener listener;

    public interface ImageShareBottomListener {
        void onImageBtnClicked();

        void onLeftBtnClicked();

        void onRightBtnClicked();

        void onTextBtnClicked();
    }

    public ImageShareBottomView(Context context) {
        this(context, null);
    }

    public ImageShareBottomView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ImageShareBottomView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        // The status is set without calling switchStatus. initView sets the same unselected icons
        // that READY_TO_SHARE would, and the right button keeps its text and color from the layout
        // until the status first changes.
        this.status = ImageShareActivity.Status.READY_TO_SHARE;
        inflate(context, R.layout.view_image_share_bottom, this);
        initView();
        setAction();
    }

    private void initView() {
        this.leftBtn = (TextAwesome) findViewById(R.id.taLeft);
        this.rightBtn = (TextAwesome) findViewById(R.id.taRight);
        this.imageBtn = (ImageShareBottomBtnView) findViewById(R.id.imageBtn);
        this.imageBtn.setIcon(R.drawable.image_share_image_nor_icon);
        this.imageBtn.setTitle("更换图片");
        this.textBtn = (ImageShareBottomBtnView) findViewById(R.id.textBtn);
        this.textBtn.setIcon(R.drawable.image_share_text_nor_icon);
        this.textBtn.setTitle("编辑文本");
    }

    private void setAction() {
        // Each handler reads listener at click time, so a listener set or replaced after
        // construction takes effect without rebinding.
        this.leftBtn.setOnClickListener(new SingleClickListener(200) {
            @Override
            public final void onSingleClick(View view) {
                if (ImageShareBottomView.this.listener != null) {
                    ImageShareBottomView.this.listener.onLeftBtnClicked();
                }
            }
        });
        this.rightBtn.setOnClickListener(new SingleClickListener(200) {
            @Override
            public final void onSingleClick(View view) {
                if (ImageShareBottomView.this.listener != null) {
                    ImageShareBottomView.this.listener.onRightBtnClicked();
                }
            }
        });
        this.imageBtn.setOnClickListener(new SingleClickListener(200) {
            @Override
            public final void onSingleClick(View view) {
                if (ImageShareBottomView.this.listener != null) {
                    ImageShareBottomView.this.listener.onImageBtnClicked();
                }
            }
        });
        this.textBtn.setOnClickListener(new SingleClickListener(200) {
            @Override
            public final void onSingleClick(View view) {
                if (ImageShareBottomView.this.listener != null) {
                    ImageShareBottomView.this.listener.onTextBtnClicked();
                }
            }
        });
    }

    public void setEventListener(ImageShareBottomListener imageShareBottomListener) {
        this.listener = imageShareBottomListener;
    }

    public void setCurrentStatus(ImageShareActivity.Status newStatus) {
        // Setting the current status again does nothing. For example, passing READY_TO_SHARE right
        // after construction leaves the right button as the layout drew it.
        if (this.status != newStatus) {
            this.status = newStatus;
            switchStatus();
        }
    }

    public void setImageBtnVisible(boolean visible) {
        // A hidden button is GONE, so it gives up its space.
        this.imageBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void switchStatus() {
        // Each case sets both buttons, so no icon or title style from the previous status remains.
        // For example, going from PICK_IMAGE to PICK_TEXT turns the image button back to the
        // normal icon with a gray, normal title, and gives the text button the selected icon with
        // a black, bold title. Any other status leaves the views as they were.
        switch (this.status) {
            case READY_TO_SHARE:
                // The right button is a TextAwesome, so its icon is a glyph set through a string
                // resource rather than a drawable.
                this.rightBtn.setText(R.string.fa_custom_share);
                this.rightBtn.setTextColor(getResources().getColor(R.color.moonstone_blue));
                this.textBtn.setIcon(R.drawable.image_share_text_nor_icon);
                this.textBtn.refreshTitle(false);
                this.imageBtn.setIcon(R.drawable.image_share_image_nor_icon);
                this.imageBtn.refreshTitle(false);
                break;
            case PICK_IMAGE:
                this.rightBtn.setText(R.string.fa_custom_done1);
                this.rightBtn.setTextColor(getResources().getColor(R.color.dim_gray));
                this.textBtn.setIcon(R.drawable.image_share_text_nor_icon);
                this.textBtn.refreshTitle(false);
                this.imageBtn.setIcon(R.drawable.image_share_image_selected_icon);
                this.imageBtn.refreshTitle(true);
                break;
            case PICK_TEXT:
                this.rightBtn.setText(R.string.fa_custom_done1);
                this.rightBtn.setTextColor(getResources().getColor(R.color.dim_gray));
                this.textBtn.setIcon(R.drawable.image_share_text_selected_icon);
                this.textBtn.refreshTitle(true);
                this.imageBtn.setIcon(R.drawable.image_share_image_nor_icon);
                this.imageBtn.refreshTitle(false);
                break;
            default:
                break;
        }
    }
}
