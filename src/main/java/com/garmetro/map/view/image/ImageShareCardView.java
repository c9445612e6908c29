/*
 * A share card with a square image and location caption, a text block, a QR code with a hint line,
 * and the user's avatar, nickname and a login hint. setImage sizes the image from the screen width
 * and loads it through FrescoManager. setText cuts the shown text to what fits the text view's
 * current height but keeps the full string. refreshUserViews fills the avatar and nickname from
 * AccountManager and hides the login hint once an account exists. Taps on the image, the text, the
 * avatar, the login hint and its close control go to one ImageShareCardListener when one is set.
 */
package com.garmetro.map.view.image;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.AccountInfo;
import com.garmetro.map.entity.images.ImageShareInfoEntity;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.SingleClickListener;
import com.facebook.drawee.view.SimpleDraweeView;

public class ImageShareCardView extends FrameLayout {
    private SimpleDraweeView image;
    private String imageUrl;
    private SimpleDraweeView qrImage;
    private TextView qrHint;
    private TextView locationHint;
    private TextView textView;
    private SimpleDraweeView userIcon;
    private TextView userName;
    private TextView loginHint;
    private View loginHintClose;
    private View loginHintContainer;
    private ImageShareCardListener listener;
    private String text;

    public interface ImageShareCardListener {
        void onImageClicked();

        void onLoginHintClicked();

        void onLoginHintCloseClicked();

        void onTextClicked();

        void onUserHeadImageClicked();
    }

    public ImageShareCardView(Context context) {
        this(context, null);
    }

    public ImageShareCardView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ImageShareCardView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        inflate(context, R.layout.view_image_share_card, this);
        initView();
        setAction();
    }

    private void initView() {
        this.image = (SimpleDraweeView) findViewById(R.id.ivImage);
        this.loginHintContainer = findViewById(R.id.loginHintContainer);
        this.loginHintClose = findViewById(R.id.taUserLoginHintClose);
        this.loginHint = (TextView) findViewById(R.id.tvLoginHint);
        this.textView = (TextView) findViewById(R.id.tvText);
        this.locationHint = (TextView) findViewById(R.id.tvLocationHint);
        this.qrHint = (TextView) findViewById(R.id.tvQrHint);
        this.userName = (TextView) findViewById(R.id.tvUserName);
        this.qrImage = (SimpleDraweeView) findViewById(R.id.ivQrImage);
        this.userIcon = (SimpleDraweeView) findViewById(R.id.ivUserIcon);
        // The account is read once here during construction; a later login or logout shows only
        // after refreshUserViews is called again.
        refreshUserViews();
    }

    private void setAction() {
        this.userIcon.setOnClickListener(new SingleClickListener() {
            @Override
            public final void onSingleClick(View view) {
                if (ImageShareCardView.this.listener != null) {
                    ImageShareCardView.this.listener.onUserHeadImageClicked();
                }
            }
        });
        this.loginHint.setOnClickListener(new SingleClickListener() {
            @Override
            public final void onSingleClick(View view) {
                if (ImageShareCardView.this.listener != null) {
                    ImageShareCardView.this.listener.onLoginHintClicked();
                }
            }
        });
        this.loginHintClose.setOnClickListener(new SingleClickListener() {
            @Override
            public final void onSingleClick(View view) {
                if (ImageShareCardView.this.listener != null) {
                    ImageShareCardView.this.listener.onLoginHintCloseClicked();
                }
            }
        });
        this.textView.setOnClickListener(new SingleClickListener() {
            @Override
            public final void onSingleClick(View view) {
                if (ImageShareCardView.this.listener != null) {
                    ImageShareCardView.this.listener.onTextClicked();
                }
            }
        });
        this.image.setOnClickListener(new SingleClickListener() {
            @Override
            public final void onSingleClick(View view) {
                if (ImageShareCardView.this.listener != null) {
                    ImageShareCardView.this.listener.onImageClicked();
                }
            }
        });
    }

    public void setImage(ImageShareInfoEntity.ImageCandidateEntity imageCandidateEntity) {
        // The same value becomes both width and height, so the image is square. For example, on a
        // 1080 px wide screen where dip2px(88) gives 264 px, the image is 816 x 816 px.
        int screenWidth = CKUtil.getScreenWidth(getContext()) - CKUtil.dip2px(88.0f);
        // The unqualified LayoutParams here is FrameLayout.LayoutParams, so the image must sit
        // directly in a FrameLayout or this cast throws.
        LayoutParams layoutParams = (LayoutParams) this.image.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = screenWidth;
        this.image.setLayoutParams(layoutParams);
        // A null candidate clears the stored URL and the location caption instead of keeping the
        // previous image's values.
        if (imageCandidateEntity == null) {
            this.imageUrl = "";
            this.locationHint.setText("");
        } else {
            this.imageUrl = imageCandidateEntity.url;
            this.locationHint.setText(imageCandidateEntity.name);
        }
        // Fresco is asked for the image at the same square size the view was just given.
        FrescoManager.setImageUri(this.image, this.imageUrl, layoutParams.width, layoutParams.height, null);
    }

    public void setText(String text) {
        // The full string is kept even when the shown text is cut, so getText returns the uncut
        // input. A null text throws at length().
        this.text = text;
        // The cut depends on the text view having been laid out already; before that the whole
        // string is shown.
        int calculateDisplayableTextLength = calculateDisplayableTextLength(text);
        if (text.length() > calculateDisplayableTextLength) {
            this.textView.setText(text.substring(0, calculateDisplayableTextLength));
        } else {
            this.textView.setText(text);
        }
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    /**
     * When the view has a Layout, this tries prefixes from the full length downward, measures each
     * with a StaticLayout that uses the view's paint, width and line spacing, and returns the
     * first one whose height fits the view. For example, with 50 characters where only the first
     * 32 fit, it tests 50, 49, down to 32 and returns 32. It never cuts below 10: a text shorter
     * than 10, or one where no prefix of at least 10 fits, keeps its full length. Each tried
     * length builds one StaticLayout.
     */
    public int calculateDisplayableTextLength(String text) {
        // getLayout is null until the view has been measured and laid out, and then no cut is
        // made.
        Layout layout = this.textView.getLayout();
        if (layout != null) {
            int length = text.length();
            while (length >= 10) {
                if (new StaticLayout(text.substring(0, length), this.textView.getPaint(), layout.getWidth(), Layout.Alignment.ALIGN_NORMAL, this.textView.getLineSpacingMultiplier(), this.textView.getLineSpacingExtra(), false).getHeight() <= this.textView.getHeight()) {
                    return length;
                }
                length--;
            }
        }
        return text.length();
    }

    public String getText() {
        return this.text;
    }

    public void setQrHintText(String hintText) {
        this.qrHint.setText(hintText);
    }

    public void setQrImage(String qrImageUrl) {
        // The QR code is requested as a square whose side is the image_share_qr_code_height
        // dimension.
        int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.image_share_qr_code_height);
        FrescoManager.setImageUri(this.qrImage, qrImageUrl, dimensionPixelSize, dimensionPixelSize, null);
    }

    public void refreshUserViews() {
        AccountInfo accountInfo = AccountManager.getInstance().getAccountInfo();
        // With no account, the avatar and name are cleared but the login hint's visibility is left
        // as it was; only a found account hides it.
        if (accountInfo == null) {
            this.userIcon.setImageURI("");
            this.userName.setText("");
        } else {
            this.userIcon.setImageURI(accountInfo.getAvatar());
            this.userName.setText(accountInfo.getNickname());
            setLoginHintVisible(false);
        }
    }

    public void setLoginHintVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden container takes no space.
        this.loginHintContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setUserHeadVisible(boolean visible) {
        this.userIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setEventListener(ImageShareCardListener imageShareCardListener) {
        this.listener = imageShareCardListener;
    }
}
