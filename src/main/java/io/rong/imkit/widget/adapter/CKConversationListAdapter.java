/*
 * Conversation list adapter that keeps its rows in its own list, overriding the add, remove, count
 * and item methods shown, and decorates each row. New rows are wrapped in a gray frame with a
 * hidden bulletin icon. Binding sets the unread style from the cached notification status and
 * shows the icon when ChatManager reports an unread bulletin. Each add first fills in missing
 * sender names for group conversations, then drops one customer-service conversation found after
 * the first position.
 */
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garmetro.map.R;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.TextAwesome;

import io.rong.imkit.RongContext;
import io.rong.imkit.model.ConversationKey;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.GroupUserInfo;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CKConversationListAdapter extends ConversationListAdapter {
    /**
     * Rows live here; getCount and getItem read only this list.
     */
    private List<UIConversation> mList;
    /**
     * User ids this adapter has already pushed to RongUserInfoManager, so each id is written at
     * most once.
     */
    private Set<String> refreshingUserIdCache = new HashSet<>();

    public CKConversationListAdapter(Context context) {
        super(context);
        mList = new ArrayList<>();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    protected View newView(Context context, int position, ViewGroup group) {
        FrameLayout container = new FrameLayout(mContext);
        container.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
        View view = super.newView(mContext, position, group);
        view.setBackgroundColor(Color.WHITE);
        container.addView(view);

        addBulletinIcon(container);
        // The row's tag is copied to the returned frame, so a getTag lookup on the frame still
        // finds what the base row stored.
        container.setTag(view.getTag());

        return container;
    }

    private void addBulletinIcon(FrameLayout container) {
        TextAwesome iconView = new TextAwesome(mContext);
        iconView.setTextSize(14);
        iconView.setGravity(Gravity.CENTER);
        iconView.setText(R.string.fa_volume_up);
        iconView.setTextColor(Color.WHITE);
        iconView.setId(R.id.view_unread_bulletin_icon);
        iconView.setBackgroundResource(R.drawable.view_unread_bulletin);
        // Hidden until bindView finds an unread bulletin.
        iconView.setVisibility(View.GONE);
        int iconSize = CKUtil.dip2px(24);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(iconSize, iconSize);
        // Worked example: 70dp - 24dp + 4dp puts the icon's left edge at about 50dp, so it spans
        // roughly 50 to 74dp, 2dp from the top.
        layoutParams.leftMargin = CKUtil.dip2px(70) - iconSize + CKUtil.dip2px(4);
        layoutParams.topMargin = CKUtil.dip2px(2);
        container.addView(iconView, layoutParams);
    }

    @Override
    protected void bindView(View v, int position, final UIConversation data) {
        if (data != null) {
            ConversationKey key = ConversationKey.obtain(data.getConversationTargetId(), data.getConversationType());
            Conversation.ConversationNotificationStatus notificationStatus = RongContext.getInstance().getConversationNotifyStatusFromCache(key);
            // Do-not-disturb conversations show a reminder without a count; every other status,
            // including none cached, shows a counted badge.
            if (notificationStatus != null && notificationStatus.equals(Conversation.ConversationNotificationStatus.DO_NOT_DISTURB)) {
                data.setUnreadType(UIConversation.UnreadRemindType.REMIND_ONLY);
            } else {
                data.setUnreadType(UIConversation.UnreadRemindType.REMIND_WITH_COUNTING);
            }

            View bulletinIcon = v.findViewById(R.id.view_unread_bulletin_icon);
            // The null check covers a view that lacks the icon.
            if (bulletinIcon != null) {
                if (ChatManager.getInstance().hasUnreadBulletin(data.getConversationTargetId())) {
                    bulletinIcon.setVisibility(View.VISIBLE);
                } else {
                    bulletinIcon.setVisibility(View.GONE);
                }
            }
        }

        // Runs after setUnreadType so the base binding sees the unread type chosen here.
        super.bindView(v, position, data);
    }

    private void removeServiceConversation() {
        UIConversation serviceConversation = null;
        // The scan starts at index 1, so a service conversation in first position stays, and only
        // the first match after it is removed. Example: [A, S1, B, S2] becomes [A, B, S2].
        for (int i = 1; i < mList.size(); ++i) {
            UIConversation conversation = mList.get(i);
            if (ChatManager.getInstance().isCustomServiceConversation(conversation.getConversationType().getName(), conversation.getConversationTargetId())) {
                serviceConversation = conversation;
                break;
            }
        }

        if (serviceConversation != null) {
            mList.remove(serviceConversation);
        }
    }

    @Override
    public void addCollection(Collection<UIConversation> conversationCollection) {
        for (UIConversation c : conversationCollection) {
            updateUserInfo(c);
        }

        mList.addAll(conversationCollection);
        removeServiceConversation();
    }

    @Override
    public void addCollection(UIConversation... conversationCollection) {
        for (UIConversation c : conversationCollection) {
            updateUserInfo(c);
            mList.add(c);
        }

        removeServiceConversation();
    }

    @Override
    public void add(UIConversation uiConversation) {
        updateUserInfo(uiConversation);
        mList.add(uiConversation);
        removeServiceConversation();
    }

    @Override
    public void add(UIConversation uiConversation, int index) {
        updateUserInfo(uiConversation);
        // The index must be between 0 and the list size, else ArrayList throws.
        mList.add(index, uiConversation);
        removeServiceConversation();
    }

    /**
     * Only group conversations are touched, and only when neither group nor user info is cached.
     * In that case the sender from the message content is applied to the row and, once per id,
     * pushed to RongUserInfoManager. If there is no sender info either, a non-empty sender id gets
     * a placeholder nickname meaning the name could not be read.
     */
    private void updateUserInfo(UIConversation data) {
        String uid = data.getConversationSenderId();
        if (data.getConversationType() == Conversation.ConversationType.GROUP) {
            GroupUserInfo groupInfo = RongUserInfoManager.getInstance().getGroupUserInfo(data.getConversationTargetId(), uid);
            if (groupInfo == null) {
                UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(uid);
                if (userInfo == null) {
                    // 本地读取失败时，从 message 的 MessageContent 中读取
                    MessageContent content = data.getMessageContent();
                    if (content != null) {
                        userInfo = content.getUserInfo();
                        if (userInfo != null) {
                            data.updateConversation(userInfo);
                            if (!refreshingUserIdCache.contains(userInfo.getUserId())) {
                                refreshingUserIdCache.add(userInfo.getUserId());
                                RongUserInfoManager.getInstance().setUserInfo(userInfo);
                            }
                        } else {
                            if (!TextUtils.isEmpty(data.getConversationSenderId())) {
                                data.updateConversation(new UserInfo(data.getConversationSenderId(), "昵称读取失败", Uri.EMPTY));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void remove(int index) {
        // Removes only from the local list; no redraw is requested here.
        mList.remove(index);
    }

    @Override
    public void removeAll() {
        mList.clear();
    }

    @Override
    public void clear() {
        mList.clear();
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public UIConversation getItem(int position) {
        // Positions at or past the end give null instead of throwing.
        return mList != null && position < mList.size() ? mList.get(position) : null;
    }
}
