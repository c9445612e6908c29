/*
 * Shows a dismissible card for a chat group. setData fills the icon, name, reminder text and
 * button label from a group entity and keeps that entity for the copy button. One click listener
 * serves both buttons and dispatches on view id. Close only hides the card. Copy puts the entity's
 * wechat_id on the clipboard through CKUtil.copyText, then opens the WeChat app through the SDK
 * when it is installed, or shows a not-installed toast otherwise.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.chat.ChatCsInfoEntity;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.SingleClickListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class WeChatGroupIdCopyReminderView extends RelativeLayout {

    private SimpleDraweeView groupIcon;
    private TextView groupName, reminderText, copyButton;
    private ChatCsInfoEntity.WeChatGroupEntity groupEntity;

    public WeChatGroupIdCopyReminderView(Context context) {
        this(context, null);
    }

    public WeChatGroupIdCopyReminderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeChatGroupIdCopyReminderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_we_chat_group_copy_reminder, this);
        initView();
    }

    private void initView() {
        groupIcon = findViewById(R.id.reminderGroupIcon);
        groupName = findViewById(R.id.reminderGroupName);
        reminderText = findViewById(R.id.tvReminderText);
        copyButton = findViewById(R.id.reminderCopyBtn);
        copyButton.setOnClickListener(clickListener);
        findViewById(R.id.reminderCloseBtn).setOnClickListener(clickListener);
    }

    /**
     * A null entity is ignored, leaving the displayed data and the stored entity as they were.
     */
    public void setData(ChatCsInfoEntity.WeChatGroupEntity entity) {
        if (entity == null) {
            return;
        }
        groupEntity = entity;
        // The icon is requested at 34 dp converted to pixels for both width and height, with a
        // default drawable passed alongside.
        int imgSize = CKUtil.dip2px(34);
        FrescoManager.setImageUri(groupIcon, entity.img, imgSize, imgSize, getResources()
                .getDrawable(R.drawable.icon_default_1_1), null);
        groupName.setText(entity.name);
        reminderText.setText(getResources().getString(R.string.cs_info_wechat_group_reminder_text, entity.wechat_id));
        copyButton.setText(getResources().getString(R.string.copy_and_open_wechat, entity.wechat_id));
    }

    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public final void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.reminderCloseBtn: {
                    // Hiding is permanent for this view's code, because setData never touches
                    // visibility.
                    setVisibility(GONE);
                    break;
                }
                case R.id.reminderCopyBtn: {
                    // Before the first setData, a copy tap does nothing.
                    if (groupEntity == null) {
                        return;
                    }
                    final IWXAPI wxapi = WeChatManager.getWxAPI();
                    if (wxapi.isWXAppInstalled()) {
                        CKUtil.copyText(groupEntity.wechat_id, "正在打开微信");
                        wxapi.openWXApp();
                    } else {
                        CKUtil.copyText(groupEntity.wechat_id, groupEntity.wechat_id);
                        CKUtil.showCenterShortToast(getContext(), getContext().getResources()
                                .getString(R.string.we_chat_not_install));
                    }
                    break;
                }
            }
        }
    };
}
