/*
 * Stands in for io.rong.imlib.RongIMClient of the Rong IM SDK 2.x, which can't be had (not served
 * by Maven Central, native, tied to the RongCloud service): the IM client of the current user. It
 * connects with a token issued by the app's server, and sends, stores and reads messages,
 * conversations, unread counts, drafts and notification statuses through the stand-in cloud
 * (io.rong.imlib.cloud.IMCloud). Callbacks arrive on the main thread, as the SDK's do.
 */
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.cloud.IMCloud;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class RongIMClient {

    public enum ErrorCode {
        UNKNOWN(-1),
        RC_CONN_USER_OR_PASSWD_ERROR(31004),
        RC_NET_UNAVAILABLE(30002),
        NOT_IN_GROUP(22406),
        PARAMETER_ERROR(33003),
        IPC_DISCONNECT(-2);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getValue() {
            return code;
        }
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    public interface OnReceiveMessageListener {
        /** left: how many messages of the same batch are still to come. */
        boolean onReceived(Message message, int left);
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {
            NETWORK_UNAVAILABLE, CONNECTED, CONNECTING, DISCONNECTED, KICKED_OFFLINE_BY_OTHER_CLIENT, TOKEN_INCORRECT, SERVER_INVALID
        }

        void onChanged(ConnectionStatus status);
    }

    /** Kit-side listener of every message sent or received by the current user. */
    public interface MessageObserver {
        void onMessage(Message message, boolean received);
    }

    private static final RongIMClient instance = new RongIMClient();
    private static final Map<String, Class<? extends MessageContent>> messageTypes = new HashMap<>();

    static {
        registerMessageType(TextMessage.class);
        registerMessageType(ImageMessage.class);
        registerMessageType(VoiceMessage.class);
        registerMessageType(LocationMessage.class);
        registerMessageType(RichContentMessage.class);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String currentUserId;
    private ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    private OnReceiveMessageListener receiveMessageListener;
    private final List<ConnectionStatusListener> statusListeners = new CopyOnWriteArrayList<>();
    private final List<MessageObserver> messageObservers = new CopyOnWriteArrayList<>();
    private Consumer<Map<String, Object>> receiver;

    protected RongIMClient() {
    }

    public static RongIMClient getInstance() {
        return instance;
    }

    public static void registerMessageType(Class<? extends MessageContent> type) {
        MessageTag tag = type.getAnnotation(MessageTag.class);
        if (tag != null) messageTypes.put(tag.value(), type);
    }

    // ---- codec between contents and the cloud's records ----

    public static String objectNameOf(MessageContent content) {
        MessageTag tag = content.getClass().getAnnotation(MessageTag.class);
        return tag == null ? content.getClass().getName() : tag.value();
    }

    public static String encodeContent(MessageContent content) {
        return new String(content.encode(), StandardCharsets.UTF_8);
    }

    /** A stored record as the given user sees it. */
    public static Message toMessage(String viewerId, Map<String, Object> record) {
        Conversation.ConversationType type = Conversation.ConversationType.setValue((Integer) record.get("type"));
        Message message = Message.obtain(IMCloud.conversationTarget(viewerId, record), type, decode((String) record.get("objectName"), (String) record.get("content")));
        message.setSenderUserId((String) record.get("from"));
        message.setUId((String) record.get("uid"));
        message.setMessageId((Integer) record.get("id"));
        message.setSentTime((Long) record.get("sentTime"));
        message.setObjectName((String) record.get("objectName"));
        message.setMessageDirection(viewerId.equals(record.get("from")) ? Message.MessageDirection.SEND : Message.MessageDirection.RECEIVE);
        return message;
    }

    private static MessageContent decode(String objectName, String content) {
        Class<? extends MessageContent> type = messageTypes.get(objectName);
        if (type == null) return null;
        try {
            Constructor<? extends MessageContent> constructor = type.getConstructor(byte[].class);
            return constructor.newInstance((Object) content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    // ---- connection ----

    public static void init(android.content.Context context, String appKey) {
    }

    public static RongIMClient connect(final String token, final ConnectCallback callback) {
        instance.setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTING);
        final String userId = IMCloud.userOfToken(token);
        instance.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (userId == null) {
                    instance.setStatus(ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT);
                    if (callback != null) callback.onTokenIncorrect();
                    return;
                }
                instance.attach(userId);
                if (callback != null) callback.onSuccess(userId);
            }
        });
        return instance;
    }

    private void attach(String userId) {
        detach();
        currentUserId = userId;
        receiver = new Consumer<Map<String, Object>>() {
            @Override
            public void accept(final Map<String, Object> record) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (currentUserId == null) return;
                        Message message = toMessage(currentUserId, record);
                        if (receiveMessageListener != null) {
                            receiveMessageListener.onReceived(message, 0);
                        }
                        for (MessageObserver observer : messageObservers) {
                            observer.onMessage(message, true);
                        }
                    }
                });
            }
        };
        IMCloud.addReceiver(userId, receiver);
        setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
    }

    private void detach() {
        if (currentUserId != null && receiver != null) {
            IMCloud.removeReceiver(currentUserId, receiver);
        }
        receiver = null;
        currentUserId = null;
    }

    public void logout() {
        detach();
        setStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
    }

    public void disconnect() {
        logout();
    }

    private void setStatus(ConnectionStatusListener.ConnectionStatus newStatus) {
        status = newStatus;
        for (ConnectionStatusListener listener : statusListeners) {
            listener.onChanged(newStatus);
        }
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        instance.statusListeners.add(listener);
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        instance.receiveMessageListener = listener;
    }

    public void addMessageObserver(MessageObserver observer) {
        messageObservers.add(observer);
    }

    public void removeMessageObserver(MessageObserver observer) {
        messageObservers.remove(observer);
    }

    // ---- reading ----

    private <T> void answer(final ResultCallback<T> callback, final T value) {
        if (callback == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(value);
            }
        });
    }

    private <T> boolean failIfDisconnected(final ResultCallback<T> callback) {
        if (currentUserId != null) return false;
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(ErrorCode.IPC_DISCONNECT);
                }
            });
        }
        return true;
    }

    public void getConversationList(ResultCallback<List<Conversation>> callback, Conversation.ConversationType... types) {
        if (failIfDisconnected(callback)) return;
        List<Conversation.ConversationType> wanted = types == null || types.length == 0 ? null : Arrays.asList(types);
        List<Conversation> result = new ArrayList<>();
        for (Map<String, Object> c : IMCloud.conversations(currentUserId)) {
            Conversation.ConversationType type = Conversation.ConversationType.setValue((Integer) c.get("type"));
            if (wanted != null && !wanted.contains(type)) continue;
            String target = (String) c.get("target");
            String title;
            if (type == Conversation.ConversationType.GROUP) {
                title = IMCloud.groupName(target);
            } else {
                String[] info = IMCloud.userInfo(target);
                title = info == null ? null : info[0];
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> last = (Map<String, Object>) c.get("last");
            result.add(new Conversation(type, target, title == null ? target : title, (Integer) c.get("unread"),
                    toMessage(currentUserId, last), Conversation.ConversationNotificationStatus.setValue((Integer) c.get("notify")),
                    (String) c.get("draft")));
        }
        answer(callback, result);
    }

    /** Messages before oldestMessageId (-1: from the newest), newest first, at most count. */
    public void getHistoryMessages(Conversation.ConversationType type, String targetId, int oldestMessageId, int count, ResultCallback<List<Message>> callback) {
        if (failIfDisconnected(callback)) return;
        List<Message> result = new ArrayList<>();
        List<Map<String, Object>> history = IMCloud.history(currentUserId, type.getValue(), targetId);
        Collections.reverse(history);
        for (Map<String, Object> record : history) {
            if (oldestMessageId > 0 && (Integer) record.get("id") >= oldestMessageId) continue;
            if (result.size() >= count) break;
            result.add(toMessage(currentUserId, record));
        }
        answer(callback, result);
    }

    public void getUnreadCount(Conversation.ConversationType type, String targetId, ResultCallback<Integer> callback) {
        if (failIfDisconnected(callback)) return;
        answer(callback, IMCloud.unread(currentUserId, type.getValue(), targetId));
    }

    /** The current user's unread messages over all conversations of the given types. */
    public int getUnreadCount(Conversation.ConversationType... types) {
        if (currentUserId == null) return 0;
        List<Conversation.ConversationType> wanted = Arrays.asList(types);
        int total = 0;
        for (Map<String, Object> c : IMCloud.conversations(currentUserId)) {
            if (wanted.contains(Conversation.ConversationType.setValue((Integer) c.get("type")))) {
                total += (Integer) c.get("unread");
            }
        }
        return total;
    }

    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        if (failIfDisconnected(callback)) return;
        IMCloud.clearUnread(currentUserId, type.getValue(), targetId);
        answer(callback, Boolean.TRUE);
    }

    public void removeConversation(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        if (failIfDisconnected(callback)) return;
        IMCloud.removeConversation(currentUserId, type.getValue(), targetId);
        answer(callback, Boolean.TRUE);
    }

    public void saveTextMessageDraft(Conversation.ConversationType type, String targetId, String content, ResultCallback<Boolean> callback) {
        if (failIfDisconnected(callback)) return;
        IMCloud.setDraft(currentUserId, type.getValue(), targetId, content);
        answer(callback, Boolean.TRUE);
    }

    public void getTextMessageDraft(Conversation.ConversationType type, String targetId, ResultCallback<String> callback) {
        if (failIfDisconnected(callback)) return;
        answer(callback, IMCloud.draft(currentUserId, type.getValue(), targetId));
    }

    public void getConversationNotificationStatus(Conversation.ConversationType type, String targetId, ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        if (failIfDisconnected(callback)) return;
        answer(callback, Conversation.ConversationNotificationStatus.setValue(IMCloud.notifyStatus(currentUserId, type.getValue(), targetId)));
    }

    public void setConversationNotificationStatus(Conversation.ConversationType type, String targetId, Conversation.ConversationNotificationStatus status,
                                                  ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        if (failIfDisconnected(callback)) return;
        IMCloud.setNotifyStatus(currentUserId, type.getValue(), targetId, status.getValue());
        answer(callback, status);
    }

    /** Typing statuses are transient and not stored; the stand-in cloud passes none on. */
    public void sendTypingStatus(Conversation.ConversationType type, String targetId, String typingContentType) {
    }

    // ---- sending ----

    public void sendMessage(final Message message, String pushContent, String pushData, final IRongCallback.ISendMessageCallback callback) {
        message.setSenderUserId(currentUserId);
        message.setMessageDirection(Message.MessageDirection.SEND);
        if (callback != null) callback.onAttached(message);
        final Map<String, Object> record = currentUserId == null || message.getContent() == null ? null
                : IMCloud.post(currentUserId, message.getConversationType().getValue(), message.getTargetId(),
                objectNameOf(message.getContent()), encodeContent(message.getContent()));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (record == null) {
                    if (callback != null) {
                        callback.onError(message, currentUserId == null ? ErrorCode.IPC_DISCONNECT
                                : message.getContent() == null ? ErrorCode.PARAMETER_ERROR : ErrorCode.NOT_IN_GROUP);
                    }
                    return;
                }
                message.setUId((String) record.get("uid"));
                message.setMessageId((Integer) record.get("id"));
                message.setSentTime((Long) record.get("sentTime"));
                message.setObjectName((String) record.get("objectName"));
                if (callback != null) callback.onSuccess(message);
                for (MessageObserver observer : messageObservers) {
                    observer.onMessage(message, false);
                }
            }
        });
    }
}
