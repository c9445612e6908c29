package com.garmetro.map.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.WelcomeActivity;
import com.garmetro.map.activity.main.MainActivity;
import com.garmetro.map.manager.ChatManager;

import io.rong.push.PushType;
import io.rong.push.RongPushClient;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

public class PushReceiver extends PushMessageReceiver {
    private static final String TAG = "PushReceiver";

    public boolean onNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        new StringBuilder("onNotificationMessageArrived: ").append(pushNotificationMessageToString(pushNotificationMessage));
        // false is returned for every arriving message, and no other work is done.
        return false;
    }

    public boolean onNotificationMessageClicked(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        new StringBuilder("onNotificationMessageClicked: ").append(pushNotificationMessageToString(pushNotificationMessage)).append(";\n context: ").append(context).append("; packageName: ").append(context.getPackageName());
        if (!isValidMessage(pushNotificationMessage)) {
            Intent intent = new Intent(context, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (CKMapApplication.isDebugBuild) {
            backMainActivity(context);
            if (pushNotificationMessage.getConversationType().equals(RongPushClient.ConversationType.PRIVATE)) {
                ChatManager.getInstance().startAssistantChat(context, ChatManager.ChatFrom.NOTIFICATION);
            }
        } else {
            Intent conversationIntent = new Intent(context, WelcomeActivity.class);
            Uri.Builder buildUpon = Uri.parse("rong://" + context.getPackageName()).buildUpon();
            buildUpon.appendPath("conversation").appendPath(pushNotificationMessage.getConversationType().getName().toLowerCase()).appendQueryParameter("targetId", pushNotificationMessage.getTargetId()).appendQueryParameter("title", pushNotificationMessage.getTargetUserName()).appendQueryParameter("isFromPush", pushNotificationMessage.getPushFlag());
            conversationIntent.setData(buildUpon.build());
            // NEW_TASK with CLEAR_TASK clears the app's existing task before WelcomeActivity
            // starts with the link.
            conversationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(conversationIntent);
        }
        return true;
    }

    private boolean isValidMessage(PushNotificationMessage pushNotificationMessage) {
        // The null check comes first, so getConversationType is never called on a null message.
        return pushNotificationMessage != null && (pushNotificationMessage.getConversationType().equals(RongPushClient.ConversationType.PRIVATE) || pushNotificationMessage.getConversationType().equals(RongPushClient.ConversationType.GROUP));
    }

    private void backMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and finishes the activities
        // above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private String pushNotificationMessageToString(PushNotificationMessage pushNotificationMessage) {
        // A null message yields null, which the callers' StringBuilder append writes as the text
        // null.
        if (pushNotificationMessage == null) {
            return null;
        }
        // Each field is labelled and concatenated; a null field value appears as null in the text.
        return " ConversationType: " + pushNotificationMessage.getConversationType() + " ObjectName: " + pushNotificationMessage.getObjectName() + " PushContent: " + pushNotificationMessage.getPushContent() + " PushData: " + pushNotificationMessage.getPushData() + " PushFlag: " + pushNotificationMessage.getPushFlag() + " PushId: " + pushNotificationMessage.getPushId() + " PushTitle: " + pushNotificationMessage.getPushTitle() + " ReceivedTime: " + pushNotificationMessage.getReceivedTime() + " SenderId: " + pushNotificationMessage.getSenderId() + " SenderPortrait: " + pushNotificationMessage.getSenderPortrait() + " TargetId: " + pushNotificationMessage.getTargetId() + " TargetUserName: " + pushNotificationMessage.getTargetUserName();
    }
}
