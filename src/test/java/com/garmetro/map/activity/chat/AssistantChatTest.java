package com.garmetro.map.activity.chat;

import static com.garmetro.map.activity.chat.ChatTestSupport.findText;
import static com.garmetro.map.activity.chat.ChatTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.garmetro.map.R;
import com.garmetro.map.activity.main.MainActivity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.chat.RcAccountEntity;
import com.garmetro.map.manager.ChatManager;

import io.rong.imlib.cloud.IMCloud;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssistantChatTest {

    private Application app;
    private RcAccountEntity account;

    @After
    public void tearDown() {
        ChatTestSupport.closeAll();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        account = ChatTestSupport.connectAsDevice();
    }

    private Intent startAssistantChat(String draft) {
        assertTrue(ChatManager.getInstance().startAssistantChat(app, ChatManager.ChatFrom.MAIN_VIEW, draft));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void assistantChatOpensAndATextReachesTheAssistantWithAnUnreadCount() {
        Intent intent = startAssistantChat("首尔有什么好玩的");
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(ConversationActivity.class.getName(), target.activityInfo.name);

        ConversationActivity activity = ChatTestSupport.open(ConversationActivity.class, intent);
        waitUntil(() -> "首尔有什么好玩的".equals(((EditText) activity.findViewById(R.id.rc_edit_text)).getText().toString()));
        assertEquals(account.customService.csName, ((android.widget.TextView) activity.findViewById(R.id.conversation_title)).getText().toString());

        findText(activity.getWindow().getDecorView(), "发送").performClick();
        waitUntil(() -> IMCloud.unreadCount(account.customService.csId, Conversation.ConversationType.PRIVATE, account.rcId) == 1);

        List<Message> seenByAssistant = IMCloud.messagesOf(account.customService.csId, Conversation.ConversationType.PRIVATE, account.rcId);
        TextMessage sent = (TextMessage) seenByAssistant.get(seenByAssistant.size() - 1).getContent();
        assertEquals("首尔有什么好玩的", sent.getContent());
        // the message carries the app's hidden extra, tagged with where the chat was opened from
        assertTrue(sent.getExtra().contains("\"_from\":\"main_view\""));
        ListView list = ChatTestSupport.messageList(activity);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("", ((EditText) activity.findViewById(R.id.rc_edit_text)).getText().toString());

        // the assistant's conversation list holds it with one unread message
        Map<String, Object> theirs = null;
        for (Map<String, Object> c : IMCloud.conversations(account.customService.csId)) {
            if (account.rcId.equals(c.get("target"))) theirs = c;
        }
        assertEquals(1, theirs.get("unread"));
        // back out of the chat: the app's own list shows it as the latest message of the assistant's conversation
        ChatTestSupport.close(activity);
        ChatHomePageActivity home = ChatTestSupport.open(ChatHomePageActivity.class, null);
        waitUntil(() -> {
            ChatTestSupport.layout(home.getWindow().getDecorView());
            return findText(home.getWindow().getDecorView(), "首尔有什么好玩的") != null;
        });
        assertNotNull(findText(home.getWindow().getDecorView(), account.customService.csName));
    }

    @Test
    public void anAssistantReplyCountsAsUnreadUntilTheConversationIsOpened() {
        TextMessage reply = TextMessage.obtain("欢迎来首尔");
        reply.setExtra("{\"show_notif\":true}");
        IMCloud.sendAs(account.customService.csId, Conversation.ConversationType.PRIVATE, account.rcId, reply);
        waitUntil(() -> ChatManager.getInstance().getAssistantUnreadCount() == 1);
        // the in-app banner holds the reply
        waitUntil(() -> ChatManager.getInstance().getLatestUnreadMsg() != null);
        assertEquals("欢迎来首尔", ((TextMessage) ChatManager.getInstance().getLatestUnreadMsg().getContent()).getContent());

        ChatTestSupport.open(ConversationActivity.class, startAssistantChat(null));
        waitUntil(() -> ChatManager.getInstance().getAssistantUnreadCount() == 0);
        assertEquals(0, IMCloud.unreadCount(account.rcId, Conversation.ConversationType.PRIVATE, account.customService.csId));
    }

    @Test
    public void anAssistantReplyWithoutTheBannerFlagIsCountedButRaisesNoBanner() {
        TextMessage reply = TextMessage.obtain("明天见");
        reply.setExtra("{\"_from\":\"cs\"}");
        IMCloud.sendAs(account.customService.csId, Conversation.ConversationType.PRIVATE, account.rcId, reply);
        waitUntil(() -> ChatManager.getInstance().getAssistantUnreadCount() == 1);
        assertEquals(null, ChatManager.getInstance().getLatestUnreadMsg());
    }

    /** The assistant sends a card with the given link; the user taps it in the conversation. */
    private ConversationActivity tapCardFromAssistant(String url) {
        ConversationActivity activity = ChatTestSupport.open(ConversationActivity.class, startAssistantChat(null));
        RichContentMessage card = RichContentMessage.obtain("景福宫", "首尔的宫殿", "");
        card.setUrl(url);
        IMCloud.sendAs(account.customService.csId, Conversation.ConversationType.PRIVATE, account.rcId, card);
        ListView list = ChatTestSupport.messageList(activity);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        ChatTestSupport.clickLastRow(list);
        return activity;
    }

    @Test
    public void aPoiLinkInAMessageOpensThatPoiOnTheMainMap() {
        tapCardFromAssistant("ckmsg://poi?id=p_sh_001&area=kr");
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        FeatureEntity poi = (FeatureEntity) opened.getSerializableExtra(ChatManager.msgPoiKey);
        assertEquals("p_sh_001", poi.properties.id);
        assertEquals("景福宫", poi.properties.title);
    }

    @Test
    public void aLinkWithAnUnknownHostOpensNothing() {
        ConversationActivity activity = tapCardFromAssistant("ckmsg://coupon?id=1");
        ChatTestSupport.waitUntil(() -> true);
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
