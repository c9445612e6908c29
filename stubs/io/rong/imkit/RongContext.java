/*
 * Stands in for io.rong.imkit.RongContext of the Rong IM kit 2.x, which can't be had (not served
 * by Maven Central, native, tied to the RongCloud service): the kit's context, with its event bus
 * and its cache of conversation notification statuses. It exists once RongIM.init has run.
 */
package io.rong.imkit;

import android.content.Context;
import android.content.ContextWrapper;

import io.rong.eventbus.EventBus;
import io.rong.imkit.model.ConversationKey;
import io.rong.imlib.model.Conversation;

import java.util.HashMap;
import java.util.Map;

public class RongContext extends ContextWrapper {

    private static RongContext instance;

    private final EventBus eventBus = new EventBus();
    private final Map<ConversationKey, Conversation.ConversationNotificationStatus> notificationStatuses = new HashMap<>();

    private RongContext(Context base) {
        super(base);
    }

    static void init(Context context) {
        if (instance == null) {
            instance = new RongContext(context.getApplicationContext() == null ? context : context.getApplicationContext());
        }
    }

    public static RongContext getInstance() {
        return instance;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public Conversation.ConversationNotificationStatus getConversationNotifyStatusFromCache(ConversationKey key) {
        return notificationStatuses.get(key);
    }

    public void setConversationNotifyStatusToCache(ConversationKey key, Conversation.ConversationNotificationStatus status) {
        notificationStatuses.put(key, status);
    }
}
