/*
 * Stands in for the RongCloud IM service behind the Rong IM SDK 2.x, which can't be had (a cloud
 * service reached through a native SDK): users with their tokens, groups with their members, and
 * every message, kept in memory for the JVM. Its state is held in System properties with JDK types
 * only, so every class loader (each Robolectric sandbox, the stand-in server) reaches the same
 * cloud. The stand-in server issues tokens and group memberships here; the SDK stand-in
 * (RongIMClient) sends, stores and reads through it; a test acts as the other side of a
 * conversation with sendAs / unreadCount / messagesOf.
 */
package io.rong.imlib.cloud;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class IMCloud {

    private static final String HUB_KEY = "rong.standin.cloud";

    private IMCloud() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> hub() {
        synchronized (System.getProperties()) {
            Object hub = System.getProperties().get(HUB_KEY);
            if (hub == null) {
                hub = new HashMap<String, Object>();
                System.getProperties().put(HUB_KEY, hub);
            }
            return (Map<String, Object>) hub;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T table(String name, Class<?> kind) {
        Map<String, Object> hub = hub();
        Object table = hub.get(name);
        if (table == null) {
            table = kind == List.class ? new ArrayList<Object>() : new HashMap<String, Object>();
            hub.put(name, table);
        }
        return (T) table;
    }

    private static Map<String, String> tokens() {
        return table("tokens", Map.class);
    }

    private static Map<String, String[]> users() {
        return table("users", Map.class);
    }

    private static Map<String, Set<String>> groups() {
        return table("groups", Map.class);
    }

    private static Map<String, String> groupNames() {
        return table("groupNames", Map.class);
    }

    private static List<Map<String, Object>> messages() {
        return table("messages", List.class);
    }

    private static Map<String, Map<String, Map<String, Object>>> states() {
        return table("states", Map.class);
    }

    private static Map<String, List<Consumer<Map<String, Object>>>> receivers() {
        return table("receivers", Map.class);
    }

    private static Object lock() {
        return hub();
    }

    // ---- accounts and groups (the app's server calls these) ----

    /** A new token for the user; the user's name and portrait are kept for the conversation titles. */
    public static String issueToken(String userId, String name, String portrait) {
        synchronized (lock()) {
            String token = "rctk-" + UUID.randomUUID();
            tokens().put(token, userId);
            users().put(userId, new String[]{name, portrait});
            return token;
        }
    }

    /** The user a token was issued to, or null for a token the cloud never issued. */
    public static String userOfToken(String token) {
        synchronized (lock()) {
            return token == null ? null : tokens().get(token);
        }
    }

    /** {name, portrait} of a user known to the cloud, or null. */
    public static String[] userInfo(String userId) {
        synchronized (lock()) {
            return users().get(userId);
        }
    }

    public static void joinGroup(String groupId, String groupName, String userId) {
        synchronized (lock()) {
            Set<String> members = groups().get(groupId);
            if (members == null) {
                members = new LinkedHashSet<>();
                groups().put(groupId, members);
            }
            members.add(userId);
            if (groupName != null) groupNames().put(groupId, groupName);
        }
    }

    /** Leaves the group; the group's conversation leaves the user's list. */
    public static void quitGroup(String groupId, String userId) {
        synchronized (lock()) {
            Set<String> members = groups().get(groupId);
            if (members != null) members.remove(userId);
            Map<String, Object> state = state(userId, Conversation.ConversationType.GROUP.getValue(), groupId);
            state.put("unread", 0);
        }
    }

    public static boolean isGroupMember(String groupId, String userId) {
        synchronized (lock()) {
            Set<String> members = groups().get(groupId);
            return members != null && members.contains(userId);
        }
    }

    public static String groupName(String groupId) {
        synchronized (lock()) {
            return groupNames().get(groupId);
        }
    }

    // ---- messages ----

    private static String key(int type, String targetId) {
        return type + ":" + targetId;
    }

    private static Map<String, Object> state(String userId, int type, String targetId) {
        Map<String, Map<String, Object>> byConversation = states().get(userId);
        if (byConversation == null) {
            byConversation = new HashMap<>();
            states().put(userId, byConversation);
        }
        Map<String, Object> state = byConversation.get(key(type, targetId));
        if (state == null) {
            state = new HashMap<>();
            state.put("unread", 0);
            state.put("notify", 1);
            byConversation.put(key(type, targetId), state);
        }
        return state;
    }

    /**
     * Stores a message from a user and delivers it: to the target user of a private conversation,
     * to the other members of a group. Returns the stored record, or null when a group message
     * comes from a non-member.
     */
    public static Map<String, Object> post(String fromUserId, int type, String targetId, String objectName, String content) {
        Map<String, Object> record;
        List<Consumer<Map<String, Object>>> deliver = new ArrayList<>();
        synchronized (lock()) {
            List<String> recipients = new ArrayList<>();
            if (type == Conversation.ConversationType.GROUP.getValue()) {
                Set<String> members = groups().get(targetId);
                if (members == null || !members.contains(fromUserId)) return null;
                for (String member : members) {
                    if (!member.equals(fromUserId)) recipients.add(member);
                }
            } else {
                recipients.add(targetId);
            }
            List<Map<String, Object>> messages = messages();
            record = new HashMap<>();
            record.put("id", messages.size() + 1);
            record.put("uid", UUID.randomUUID().toString());
            record.put("type", type);
            record.put("from", fromUserId);
            record.put("target", targetId);
            record.put("objectName", objectName);
            record.put("content", content);
            record.put("sentTime", System.currentTimeMillis());
            messages.add(record);

            // The sender's own conversation comes back to its list.
            state(fromUserId, type, targetId).remove("hidden");
            for (String recipient : recipients) {
                String conversationTarget = type == Conversation.ConversationType.GROUP.getValue() ? targetId : fromUserId;
                Map<String, Object> state = state(recipient, type, conversationTarget);
                state.remove("hidden");
                state.put("unread", (Integer) state.get("unread") + 1);
                List<Consumer<Map<String, Object>>> list = receivers().get(recipient);
                if (list != null) deliver.addAll(list);
            }
        }
        for (Consumer<Map<String, Object>> receiver : deliver) {
            receiver.accept(record);
        }
        return record;
    }

    /** The other side of a record from a user's point of view: the peer, or the group. */
    public static String conversationTarget(String userId, Map<String, Object> record) {
        if ((Integer) record.get("type") == Conversation.ConversationType.GROUP.getValue()) {
            return (String) record.get("target");
        }
        return userId.equals(record.get("from")) ? (String) record.get("target") : (String) record.get("from");
    }

    private static boolean involves(String userId, Map<String, Object> record) {
        int type = (Integer) record.get("type");
        if (type == Conversation.ConversationType.GROUP.getValue()) {
            Set<String> members = groups().get(record.get("target"));
            return members != null && members.contains(userId);
        }
        return userId.equals(record.get("from")) || userId.equals(record.get("target"));
    }

    /** The user's messages with one peer or group, oldest first. */
    public static List<Map<String, Object>> history(String userId, int type, String targetId) {
        synchronized (lock()) {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> record : messages()) {
                if ((Integer) record.get("type") == type && involves(userId, record)
                        && targetId.equals(conversationTarget(userId, record))) {
                    result.add(record);
                }
            }
            return result;
        }
    }

    /**
     * The user's conversations, newest first: {type, target, last (record), unread, notify,
     * draft}. A removed conversation is left out until a new message comes in.
     */
    public static List<Map<String, Object>> conversations(String userId) {
        synchronized (lock()) {
            Map<String, Map<String, Object>> latest = new HashMap<>();
            List<String> order = new ArrayList<>();
            for (Map<String, Object> record : messages()) {
                if (!involves(userId, record)) continue;
                String k = key((Integer) record.get("type"), conversationTarget(userId, record));
                if (!latest.containsKey(k)) order.add(k);
                latest.put(k, record);
            }
            List<Map<String, Object>> result = new ArrayList<>();
            for (String k : order) {
                Map<String, Object> last = latest.get(k);
                int type = (Integer) last.get("type");
                String target = conversationTarget(userId, last);
                Map<String, Object> state = state(userId, type, target);
                if (Boolean.TRUE.equals(state.get("hidden"))) continue;
                Map<String, Object> conversation = new HashMap<>();
                conversation.put("type", type);
                conversation.put("target", target);
                conversation.put("last", last);
                conversation.put("unread", state.get("unread"));
                conversation.put("notify", state.get("notify"));
                conversation.put("draft", state.get("draft"));
                result.add(conversation);
            }
            result.sort((a, b) -> Long.compare((Long) ((Map<?, ?>) b.get("last")).get("sentTime"),
                    (Long) ((Map<?, ?>) a.get("last")).get("sentTime")));
            return result;
        }
    }

    public static int unread(String userId, int type, String targetId) {
        synchronized (lock()) {
            return (Integer) state(userId, type, targetId).get("unread");
        }
    }

    public static void clearUnread(String userId, int type, String targetId) {
        synchronized (lock()) {
            state(userId, type, targetId).put("unread", 0);
        }
    }

    /** 1 notify, 0 do not disturb. */
    public static int notifyStatus(String userId, int type, String targetId) {
        synchronized (lock()) {
            return (Integer) state(userId, type, targetId).get("notify");
        }
    }

    public static void setNotifyStatus(String userId, int type, String targetId, int status) {
        synchronized (lock()) {
            state(userId, type, targetId).put("notify", status);
        }
    }

    public static String draft(String userId, int type, String targetId) {
        synchronized (lock()) {
            return (String) state(userId, type, targetId).get("draft");
        }
    }

    public static void setDraft(String userId, int type, String targetId, String draft) {
        synchronized (lock()) {
            state(userId, type, targetId).put("draft", draft);
        }
    }

    /** Takes the conversation out of the user's list (its messages stay). */
    public static void removeConversation(String userId, int type, String targetId) {
        synchronized (lock()) {
            Map<String, Object> state = state(userId, type, targetId);
            state.put("hidden", Boolean.TRUE);
            state.put("unread", 0);
        }
    }

    public static void addReceiver(String userId, Consumer<Map<String, Object>> receiver) {
        synchronized (lock()) {
            List<Consumer<Map<String, Object>>> list = receivers().get(userId);
            if (list == null) {
                list = new ArrayList<>();
                receivers().put(userId, list);
            }
            list.add(receiver);
        }
    }

    public static void removeReceiver(String userId, Consumer<Map<String, Object>> receiver) {
        synchronized (lock()) {
            List<Consumer<Map<String, Object>>> list = receivers().get(userId);
            if (list != null) list.remove(receiver);
        }
    }

    // ---- acting as another user (tests) ----

    /** Sends a message as the given user, the way that user's own client would. */
    public static Message sendAs(String fromUserId, Conversation.ConversationType type, String targetId, MessageContent content) {
        Map<String, Object> record = post(fromUserId, type.getValue(), targetId, RongIMClient.objectNameOf(content), RongIMClient.encodeContent(content));
        return record == null ? null : RongIMClient.toMessage(fromUserId, record);
    }

    /** The given user's unread count in one conversation. */
    public static int unreadCount(String userId, Conversation.ConversationType type, String targetId) {
        return unread(userId, type.getValue(), targetId);
    }

    /** The given user's messages with one peer or group, oldest first. */
    public static List<Message> messagesOf(String userId, Conversation.ConversationType type, String targetId) {
        List<Message> result = new ArrayList<>();
        for (Map<String, Object> record : history(userId, type.getValue(), targetId)) {
            result.add(RongIMClient.toMessage(userId, record));
        }
        return result;
    }
}
