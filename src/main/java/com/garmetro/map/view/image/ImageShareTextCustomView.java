/*
 * Provides the text-editing panel for custom text on a shared image, with cancel and finish
 * buttons and a hint shown when the text is too long. After each edit, the text watcher calls
 * refreshTextColor, which asks the listener how many characters can be displayed. It then colors
 * the part that fits and the overflow differently, and shows or hides the hint. The caller must
 * register a listener with setEventListener before the user types. It fills the box with
 * setTextView, clears it with release, and opens or closes the keyboard through the activity.
 */
package com.garmetro.map.view.image;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.utils.SingleClickListener;

/**
 * 用于分享图片时的自定义文字编辑 view
 */

public class ImageShareTextCustomView extends FrameLayout {

    /**
     * 取消按钮
     */
    private TextView cancelView;
    /**
     * 完成按钮
     */
    private TextView finishView;
    /**
     * 字数过多的提示文字
     */
    private TextView tooLongHintView;
    /**
     * 文字输入框
     */
    private EditText textInput;
    /**
     * 由外部设置的事件监听器
     */
    private ImageShareTextCustomListener listener;

    /**
     * 自定义文字编辑 view 的事件监听器
     */
    public interface ImageShareTextCustomListener{
        /**
         * 取消按钮的点击事件
         */
        void onEditCancelClicked();
        /**
         * 完成按钮的点击事件
         */
        void onEditFinishClicked(String newText);
        /**
         * 获取可显示的文字长度
         * @param originText 要计算长度的原文字
         * @return 满足要求的文字的长度
         */
        int getDisplayableTextLength(String originText);
    }

    public ImageShareTextCustomView(Context context) {
        this(context,null);
    }

    public ImageShareTextCustomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Layout inflation, then initView, then setAction: this order is required because setAction
     * attaches listeners to the views that initView looks up.
     */
    public ImageShareTextCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_image_share_text_custom_layout, this);
        initView();
        setAction();
    }

    /**
     * 初始化界面
     */
    private void initView(){
        cancelView = findViewById(R.id.tvCancel);
        finishView = findViewById(R.id.tvFinish);
        tooLongHintView = findViewById(R.id.tvTextTooLongHint);
        textInput = findViewById(R.id.etCustomTextInput);
    }

    /**
     * 初始化事件回调
     */
    private void setAction(){
        cancelView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Until setEventListener has been called, taps on cancel are ignored.
                if (listener == null) {
                    return;
                }
                listener.onEditCancelClicked();
            }
        });

        finishView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (listener == null) {
                    return;
                }
                // The listener gets the text with leading and trailing whitespace removed; the
                // characters left in the box are unchanged.
                listener.onEditFinishClicked(textInput.getText().toString().trim());
            }
        });

        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Recoloring runs after every change, including the programmatic ones made by
                // setTextView and release.
                refreshTextColor(editable);
            }
        });
    }

    /**
     * 由外部设置的事件监听器
     */
    public void setEventListener(ImageShareTextCustomListener listener){
        this.listener = listener;
    }

    /**
     * 刷新文字的颜色
     * @param editable 输入的文字
     */
    private void refreshTextColor(Editable editable){
        String originText = editable.toString();
        // For empty text, nothing is recolored and the hint's visibility is left as it is; release
        // hides the hint explicitly for this reason.
        if (TextUtils.isEmpty(originText)) {
            return;
        }

        int originTextLength = originText.length();
        // 获取可显示的文字长度
        int displayableTextLength = listener.getDisplayableTextLength(originText);
        // Example: for 20 characters with 15 displayable, isTooLong is true; characters 0–15 get
        // taupe and 15–20 get timberwolf. If 20 are displayable, the whole text gets taupe.
        boolean isTooLong = displayableTextLength < originTextLength;

        setTooLongHintVisible(isTooLong);

        if (isTooLong) {
            // 超过的部分文字显示为灰色
            editable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.taupe)), 0, displayableTextLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The overflow span runs from the displayable length to the end of the text.
            editable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.timberwolf)), displayableTextLength, originTextLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            editable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.taupe)), 0, originTextLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * 设置外部传入的文字
     * @param customText 外部传入的文字
     */
    public void setTextView(String customText){
        // If the box was empty, the cursor goes to the end of the new text; otherwise it stays at
        // the old selection end, clamped to the new length.
        int selectIndex;
        if (TextUtils.isEmpty(textInput.getText())) {
            // 如果之前文字为空，则直接定位到文字末尾
            selectIndex = customText.length();
        } else {
            selectIndex = textInput.getSelectionEnd();
        }

        // setText fires the text watcher, so the new text is recolored and the hint updated before
        // the cursor is placed.
        textInput.setText(customText);
        // 光标位置不能超过新文字的长度
        textInput.setSelection(Math.min(selectIndex, customText.length()));
    }

    /**
     * 刷新“字数过多”的提示文字
     */
    private void setTooLongHintVisible(boolean isVisible){
        // INVISIBLE rather than GONE, so the hint keeps its layout space and the panel does not
        // shift when it appears.
        tooLongHintView.setVisibility(isVisible ? VISIBLE : INVISIBLE);
    }

    /**
     * 清空输入的文字并隐藏提示
     */
    public void release(){
        // Clearing the text triggers the watcher, but refreshTextColor returns early on empty
        // text, so the hint must be hidden here.
        textInput.setText("");
        setTooLongHintVisible(false);
    }

    /**
     * 隐藏键盘
     */
    public void hideKeyboard(BaseStatelessActivity activity) {
        // The activity hides the keyboard for the input box.
        activity.hideKeyboard(textInput);
    }

    /**
     * 显示键盘
     */
    public void showKeyboard(BaseStatelessActivity activity) {
        // The activity shows the keyboard for the input box.
        activity.showKeyboard(textInput);
    }

}
