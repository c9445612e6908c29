/*
 * Stands in for io.rong.push.notification.PushNotificationMessage of the Rong push SDK, which
 * can't be had (not served by Maven Central): one push notification's fields.
 */
package io.rong.push.notification;

import io.rong.push.RongPushClient;

public class PushNotificationMessage {

    private RongPushClient.ConversationType conversationType;
    private String objectName;
    private String pushContent;
    private String pushData;
    private String pushFlag;
    private String pushId;
    private String pushTitle;
    private long receivedTime;
    private String senderId;
    private String senderPortrait;
    private String targetId;
    private String targetUserName;

    public PushNotificationMessage(RongPushClient.ConversationType conversationType, String targetId, String targetUserName,
                                   String senderId, String objectName, String pushContent) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.targetUserName = targetUserName;
        this.senderId = senderId;
        this.objectName = objectName;
        this.pushContent = pushContent;
        this.pushTitle = targetUserName;
        this.pushFlag = "false";
        this.receivedTime = System.currentTimeMillis();
    }

    public RongPushClient.ConversationType getConversationType() {
        return conversationType;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getPushContent() {
        return pushContent;
    }

    public String getPushData() {
        return pushData;
    }

    public String getPushFlag() {
        return pushFlag;
    }

    public String getPushId() {
        return pushId;
    }

    public String getPushTitle() {
        return pushTitle;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSenderPortrait() {
        return senderPortrait;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getTargetUserName() {
        return targetUserName;
    }
}
