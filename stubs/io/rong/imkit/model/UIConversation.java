/*
 * Stands in for io.rong.imkit.model.UIConversation of the Rong IM kit 2.x, which can't be had (not
 * served by Maven Central, native): a conversation as one row of the conversation list, with how
 * its unread messages are shown.
 */
package io.rong.imkit.model;

import android.net.Uri;

import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

public class UIConversation {

    public enum UnreadRemindType {
        NO_REMIND, REMIND_ONLY, REMIND_WITH_COUNTING
    }

    private String targetId;
    private Conversation.ConversationType conversationType;
    private String senderId;
    private String senderName;
    private MessageContent messageContent;
    private String title;
    private Uri iconUri;
    private int unreadCount;
    private long sentTime;
    private String draft;
    private UnreadRemindType unreadType = UnreadRemindType.REMIND_WITH_COUNTING;
    private Conversation.ConversationNotificationStatus notificationStatus;

    public static UIConversation obtain(Conversation conversation) {
        UIConversation ui = new UIConversation();
        ui.targetId = conversation.getTargetId();
        ui.conversationType = conversation.getConversationType();
        ui.senderId = conversation.getSenderUserId();
        ui.messageContent = conversation.getLatestMessageContent();
        ui.title = conversation.getConversationTitle();
        ui.unreadCount = conversation.getUnreadMessageCount();
        ui.sentTime = conversation.getSentTime();
        ui.draft = conversation.getDraft();
        ui.notificationStatus = conversation.getNotificationStatus();
        if (ui.conversationType == Conversation.ConversationType.PRIVATE) {
            UserInfo info = RongUserInfoManager.getInstance().getUserInfo(ui.targetId);
            if (info != null) ui.updateConversation(info);
        }
        if (ui.senderId != null) {
            UserInfo sender = RongUserInfoManager.getInstance().getUserInfo(ui.senderId);
            if (sender != null) ui.senderName = sender.getName();
        }
        return ui;
    }

    /** Takes a user's name and portrait: as the title of a private conversation with them, as the sender's name. */
    public void updateConversation(UserInfo userInfo) {
        if (userInfo == null) return;
        if (conversationType == Conversation.ConversationType.PRIVATE && userInfo.getUserId().equals(targetId)) {
            title = userInfo.getName();
            iconUri = userInfo.getPortraitUri();
        }
        if (userInfo.getUserId().equals(senderId)) {
            senderName = userInfo.getName();
        }
    }

    public String getConversationTargetId() {
        return targetId;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getConversationSenderId() {
        return senderId;
    }

    public String getConversationSenderName() {
        return senderName;
    }

    public MessageContent getMessageContent() {
        return messageContent;
    }

    public String getUIConversationTitle() {
        return title;
    }

    public Uri getIconUrl() {
        return iconUri;
    }

    public int getUnReadMessageCount() {
        return unreadCount;
    }

    public long getUIConversationTime() {
        return sentTime;
    }

    public String getDraft() {
        return draft;
    }

    public UnreadRemindType getUnReadType() {
        return unreadType;
    }

    public void setUnreadType(UnreadRemindType unreadType) {
        this.unreadType = unreadType;
    }

    public Conversation.ConversationNotificationStatus getNotificationStatus() {
        return notificationStatus;
    }
}
