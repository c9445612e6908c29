/*
 * Stands in for io.rong.push.notification.PushMessageReceiver of the Rong push SDK, which can't be
 * had (not served by Maven Central): the broadcast receiver an app extends to hear of push
 * notifications arriving and being clicked. The intent carries the notification's fields as
 * extras (conversationType, targetId, targetUserName, senderId, objectName, pushContent) and its
 * action says which event it is.
 */
package io.rong.push.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.rong.push.PushType;
import io.rong.push.RongPushClient;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_ARRIVED = "io.rong.push.intent.MESSAGE_ARRIVED";
    public static final String ACTION_CLICKED = "io.rong.push.intent.MESSAGE_CLICKED";

    public abstract boolean onNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage message);

    public abstract boolean onNotificationMessageClicked(Context context, PushType pushType, PushNotificationMessage message);

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("conversationType");
        PushNotificationMessage message = type == null ? null : new PushNotificationMessage(
                RongPushClient.ConversationType.valueOf(type), intent.getStringExtra("targetId"),
                intent.getStringExtra("targetUserName"), intent.getStringExtra("senderId"),
                intent.getStringExtra("objectName"), intent.getStringExtra("pushContent"));
        if (ACTION_CLICKED.equals(intent.getAction())) {
            onNotificationMessageClicked(context, PushType.RONG, message);
        } else {
            onNotificationMessageArrived(context, PushType.RONG, message);
        }
    }
}
