package com.garmetro.map.activity.chat;

import static com.garmetro.map.activity.chat.ChatTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import androidx.appcompat.widget.SwitchCompat;

import com.garmetro.map.R;
import com.garmetro.map.entity.chat.ChatClusterEntity;
import com.garmetro.map.entity.chat.RcAccountEntity;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import io.rong.imkit.RongContext;
import io.rong.imkit.model.ConversationKey;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.cloud.IMCloud;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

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
        ChatManager.getInstance().getChatClusterConfig();
        waitUntil(() -> ChatManager.getInstance().getChatClusterConfig().getChatClusterEntityById("c_kr") != null);
    }

    private Intent joinSeoulGroupFromItsCluster() {
        ChatHomePageActivity home = ChatTestSupport.open(ChatHomePageActivity.class, null);
        home.findViewById(R.id.all).performClick();
        GridView clusters = home.findViewById(R.id.gridView);
        ChatTestSupport.layout(clusters);
        int korea = 0;
        while (!"c_kr".equals(((ChatClusterEntity) clusters.getAdapter().getItem(korea)).cluster_id)) korea++;
        clusters.performItemClick(clusters.getAdapter().getView(korea, null, clusters), korea, korea);
        ChatClusterActivity cluster = ChatTestSupport.open(ChatClusterActivity.class, shadowOf(app).getNextStartedActivity());
        GridView groups = cluster.findViewById(R.id.gv_groups);
        // the hidden group is not offered
        assertEquals(2, groups.getAdapter().getCount());
        ChatTestSupport.layout(groups);
        groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void joiningAGroupFromAClusterOpensItsChat() {
        int membersBefore = ChatManager.getInstance().getChatClusterConfig().getChatClusterEntityById("c_kr").getVisibleChatGroups().get(0).member_count;
        Intent chat = joinSeoulGroupFromItsCluster();

        Uri uri = chat.getData();
        assertEquals("rong", uri.getScheme());
        assertEquals("/conversation/group", uri.getPath());
        assertEquals("g_shouer", uri.getQueryParameter("targetId"));
        assertEquals("gc_main", uri.getQueryParameter("ck_from"));
        assertEquals(ConversationActivity.class.getName(), app.getPackageManager().resolveActivity(chat, 0).activityInfo.name);
        assertTrue(ChatManager.getInstance().isJoinedGroup("g_shouer"));
        assertTrue(IMCloud.isGroupMember("g_shouer", account.rcId));
        // the cluster counts the new member
        ChatClusterEntity seoul = ChatManager.getInstance().getChatClusterConfig().getChatClusterEntityById("c_kr");
        assertEquals(membersBefore + 1, seoul.getVisibleChatGroups().get(0).member_count);

        // a member's message reaches the app, and its group shows in the list with its unread count
        IMCloud.joinGroup("g_shouer", "首尔旅行群", "d_other_member");
        IMCloud.sendAs("d_other_member", Conversation.ConversationType.GROUP, "g_shouer", TextMessage.obtain("有人去明洞吗"));
        waitUntil(() -> ChatManager.getInstance().getAllGroupUnreadCount() == 1);
        List<Conversation> listed = listedConversations();
        assertEquals("g_shouer", listed.get(listed.size() - 1).getTargetId());
        assertEquals(1, listed.get(listed.size() - 1).getUnreadMessageCount());
    }

    private List<Conversation> listedConversations() {
        List<Conversation> result = new ArrayList<>();
        boolean[] done = {false};
        RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                result.addAll(ChatManager.getInstance().getConversationList(conversations));
                done[0] = true;
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                done[0] = true;
            }
        }, Conversation.ConversationType.PRIVATE, Conversation.ConversationType.GROUP);
        waitUntil(() -> done[0]);
        return result;
    }

    private GroupSettingActivity openSettings() {
        Intent intent = new Intent(app, GroupSettingActivity.class)
                .putExtra(GroupSettingActivity.GROUP_ID_KEY, "g_shouer")
                .putExtra(GroupSettingActivity.GROUP_TITLE_KEY, "首尔旅行群");
        GroupSettingActivity settings = ChatTestSupport.open(GroupSettingActivity.class, intent);
        SwitchCompat notification = settings.findViewById(R.id.switchNotification);
        waitUntil(notification::isChecked);
        return settings;
    }

    @Test
    public void mutingAGroupChangesItsNotificationStatus() {
        joinSeoulGroupFromItsCluster();
        GroupSettingActivity settings = openSettings();

        ((SwitchCompat) settings.findViewById(R.id.switchNotification)).performClick();
        waitUntil(() -> IMCloud.notifyStatus(account.rcId, Conversation.ConversationType.GROUP.getValue(), "g_shouer") == 0);
        assertEquals(Conversation.ConversationNotificationStatus.DO_NOT_DISTURB,
                RongContext.getInstance().getConversationNotifyStatusFromCache(ConversationKey.obtain("g_shouer", Conversation.ConversationType.GROUP)));

        // the share-location switch is stored on the server and in the chat account
        SwitchCompat share = settings.findViewById(R.id.switchShareLocation);
        assertTrue(share.isChecked());
        share.performClick();
        waitUntil(() -> ChatManager.getInstance().getRcAccountEntity().getGroupSettingByGroupId("g_shouer") != null);
        assertFalse(ChatManager.getInstance().getRcAccountEntity().getGroupSettingByGroupId("g_shouer").shareLocation);
        assertFalse(share.isChecked());
    }

    @Test
    public void quittingAGroupRemovesItFromTheList() {
        joinSeoulGroupFromItsCluster();
        IMCloud.joinGroup("g_shouer", "首尔旅行群", "d_other_member");
        IMCloud.sendAs("d_other_member", Conversation.ConversationType.GROUP, "g_shouer", TextMessage.obtain("大家好"));
        waitUntil(() -> !listedConversations().isEmpty());

        GroupSettingActivity settings = openSettings();
        settings.findViewById(R.id.textButtonQuitGroup).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(settings::isFinishing);

        assertEquals(1, shadowOf(settings).getResultCode());
        assertFalse(ChatManager.getInstance().isJoinedGroup("g_shouer"));
        assertFalse(IMCloud.isGroupMember("g_shouer", account.rcId));
        assertTrue(listedConversations().isEmpty());
    }

    @Test
    public void aJoinedGroupsBulletinIsUnreadUntilItsChatIsOpened() {
        boolean[] joined = {false};
        ChatManager.getInstance().joinGroup("g_shouer", new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                joined[0] = response.isRespOK();
            }
        });
        waitUntil(() -> joined[0]);
        assertTrue(ChatManager.getInstance().hasUnreadBulletin("g_shouer"));
        // a group not joined has no unread bulletin to show
        assertFalse(ChatManager.getInstance().hasUnreadBulletin("g_fushan"));
        assertEquals(1, ChatManager.getInstance().getTotalUnreadBulletinCount());

        ChatManager.getInstance().startGroupChat(ChatTestSupport.open(ChatHomePageActivity.class, null), "g_shouer", "首尔旅行群", ChatManager.ChatFrom.GC_MAIN);
        assertFalse(ChatManager.getInstance().hasUnreadBulletin("g_shouer"));
        assertEquals(0, ChatManager.getInstance().getTotalUnreadBulletinCount());
    }
}
