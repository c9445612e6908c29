/*
 * Runs the chat home screen, which has two tabs: a "my" tab with an embedded Rong conversation
 * list fragment and an "all" tab with a cluster layout. Switching tabs only swaps which of the two
 * views is visible. onInternalCreate looks up the views, adds the fragment, gives it a
 * conversation-list URI, wires the clicks, and registers with AccountManager and EventPublisher;
 * onInternalDestroy removes those registrations. Tapping a cluster either opens the cluster screen
 * or joins its first visible group and starts the chat, with a progress overlay covering the
 * screen during the join request. Login, logout and the two observed events refresh the
 * conversation URI, the cluster data and the WeChat join banner.
 */
package com.garmetro.map.activity.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.chat.ChatClusterEntity;
import com.garmetro.map.entity.chat.ChatGroupEntity;
import com.garmetro.map.manager.AccountListener;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.FullScreenDialog;
import com.garmetro.map.view.JoinWXView;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.chat.ChatAllClustersLayout;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.rong.imkit.fragment.CKConversationListFragment;
import io.rong.imlib.model.Conversation;
import okhttp3.Request;

/**
 * Acts as the account listener, the event observer for "AppConfigChanged" and
 * "ChatUserGroupChanged", and the cluster layout's click callback; onInternalCreate makes all
 * three registrations.
 */
public class ChatHomePageActivity extends BaseStatelessActivity implements AccountListener, EventObserver, ChatAllClustersLayout.ClusterClickListener {

    /**
     * Tab headers; showMyTab and showAllTab keep exactly one of the two selected.
     */
    TextView                       myTab;
    TextView                       allTab;
    private TextAwesome            backButton;
    /**
     * Holds the conversation list fragment container and is shown only on the "my" tab.
     */
    LinearLayout                   conversationListContainer;
    ChatAllClustersLayout          allClustersLayout;
    /**
     * Full-screen overlay shown while a join request is pending; its no-op click listener absorbs
     * taps so they don't reach the list underneath.
     */
    RelativeLayout                 progressBar;
    /**
     * Banner for joining the WeChat group; it is hidden whenever AppConfig reports an empty WeChat
     * account ID.
     */
    private JoinWXView             joinWxView;
    /**
     * updateConversationListUri and the start-chatting callback both act on this field, so it must
     * be assigned before either is used.
     */
    private CKConversationListFragment conversationListFragment;

    /**
     * Order matters: the views are found first, the fragment is created before setUri and the
     * click callback touch it, and showMyTab then makes "my" the initial tab.
     */
    @Override
    protected void onInternalCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_chat_home_page);
        this.myTab = (TextView) this.findViewById(R.id.my);
        this.allTab = (TextView) this.findViewById(R.id.all);
        this.backButton = (TextAwesome) this.findViewById(R.id.ta_chat_back);
        this.conversationListContainer = (LinearLayout) this.findViewById(R.id.linear_conversation_list);
        this.joinWxView = (JoinWXView) this.findViewById(R.id.join_wx_view);
        // onObserverEvent applies the same visibility rule again whenever "AppConfigChanged"
        // fires.
        this.joinWxView.setVisibility(TextUtils.isEmpty(AppConfig.getWeChatAccountID()) ? View.GONE : View.VISIBLE);
        this.allClustersLayout = (ChatAllClustersLayout) this.findViewById(R.id.all_layout);
        this.progressBar = (RelativeLayout) this.findViewById(R.id.rl_progressbar);

        // 加载融云的对话列表
        this.conversationListFragment = new CKConversationListFragment();
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.conversation_list_fragment_container, this.conversationListFragment);
        // commit() only schedules the add, so the setter calls below act on the fragment object,
        // which may not be attached yet.
        transaction.commit();

        // 用户没有加入任何群组，且当前是“我的群组”页面时，绑定“去群聊”的点击事件
        this.conversationListFragment.setStartChattingOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatHomePageActivity.this.showAllTab();  // 用户在“我的群组，会话列表没有群会话时，点击‘去群聊’；打开“所有群组”标签。
            }
        });

        this.updateConversationListUri();

        this.showMyTab();

        // Pairs with removeEventListener in onInternalDestroy; that is how onAccountLoggedIn and
        // the other account callbacks reach this screen.
        AccountManager.getInstance().addEventListener(this);
        this.myTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMyTab();
            }
        });
        this.allTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllTab();
            }
        });
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatHomePageActivity.this.finish();
            }
        });

        // 设置记录群聊按钮的回调
        allClustersLayout.clusterClickListener = this;

        // 设置progress bar的点击事件，消耗掉所有的点击事件，防止点击事情透到列表内
        this.progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });

        // Created once and captured by the banner's click listener, so the installed check runs at
        // tap time, not at creation.
        final IWXAPI iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);

        // 设置加入群的点击事件
        joinWxView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // If WeChat is installed the join dialog opens; otherwise only a "not installed"
                // toast appears.
                if (iwxapi.isWXAppInstalled()) {
                    showJoinWxGroupDialog();
                } else {
                    Toast.makeText(CKMapApplication.getContext(), "未安装微信", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The event names here must match the strings compared in onObserverEvent and removed in
        // onInternalDestroy; any other event name is ignored.
        EventPublisher.addObserver(this, "AppConfigChanged");
        EventPublisher.addObserver(this, "ChatUserGroupChanged");
    }

    /**
     * Repeats the view lookup, fragment creation, URI setup and tab selection from
     * onInternalCreate but wires no listeners. Each call adds another fragment to the same
     * container and reassigns conversationListFragment, so any earlier fragment can no longer be
     * reached through the field.
     */
    private void initViews() {
        this.myTab = (TextView) this.findViewById(R.id.my);
        this.allTab = (TextView) this.findViewById(R.id.all);
        this.backButton = (TextAwesome) this.findViewById(R.id.ta_chat_back);
        this.conversationListContainer = (LinearLayout) this.findViewById(R.id.linear_conversation_list);
        this.joinWxView = (JoinWXView) this.findViewById(R.id.join_wx_view);
        this.joinWxView.setVisibility(TextUtils.isEmpty(AppConfig.getWeChatAccountID()) ? View.GONE : View.VISIBLE);
        this.allClustersLayout = (ChatAllClustersLayout) this.findViewById(R.id.all_layout);
        this.progressBar = (RelativeLayout) this.findViewById(R.id.rl_progressbar);

        // 加载融云的对话列表
        this.conversationListFragment = new CKConversationListFragment();
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.conversation_list_fragment_container, this.conversationListFragment);
        transaction.commit();

        // 用户没有加入任何群组，且当前是“我的群组”页面时，绑定“去群聊”的点击事件
        this.conversationListFragment.setStartChattingOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatHomePageActivity.this.showAllTab();  // 用户在“我的群组，会话列表没有群会话时，点击‘去群聊’；打开“所有群组”标签。
            }
        });

        this.updateConversationListUri();
        this.showMyTab();
    }

    /**
     * Only creates and attaches the fragment and its start-chatting callback; no URI is set, so
     * updateConversationListUri has to follow.
     */
    private void initConversationList() {
        // 加载融云的对话列表
        this.conversationListFragment = new CKConversationListFragment();
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.conversation_list_fragment_container, this.conversationListFragment);
        transaction.commit();

        // 用户没有加入任何群组，且当前是“我的群组”页面时，绑定“去群聊”的点击事件
        this.conversationListFragment.setStartChattingOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatHomePageActivity.this.showAllTab();  // 用户在“我的群组，会话列表没有群会话时，点击‘去群聊’；打开“所有群组”标签。
            }
        });
    }

    private void updateConversationListUri() {
        Uri uri = Uri.parse("rong://" + this.getApplicationInfo().packageName).buildUpon().appendPath("conversationlist").appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false")
                     .appendQueryParameter(Conversation.ConversationType.GROUP.getName(), "false").appendQueryParameter(Conversation.ConversationType.DISCUSSION.getName(), "false")
                     .appendQueryParameter(Conversation.ConversationType.SYSTEM.getName(), "false").build();
        this.conversationListFragment.setUri(uri);
    }

    /**
     * Makes the same listener wiring and AccountManager registration as onInternalCreate but adds
     * no EventPublisher observers; unbindListeners clears exactly what this sets.
     */
    private void bindListeners() {
        AccountManager.getInstance().addEventListener(this);
        this.myTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMyTab();
            }
        });
        this.allTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllTab();
            }
        });
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatHomePageActivity.this.finish();
            }
        });

        // 设置记录群聊按钮的回调
        this.allClustersLayout.clusterClickListener = this;

        // 设置progress bar的点击事件，消耗掉所有的点击事件，防止点击事情透到列表内
        this.progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });

        final IWXAPI iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);

        // 设置加入群的点击事件
        this.joinWxView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (iwxapi.isWXAppInstalled()) {
                    showJoinWxGroupDialog();
                } else {
                    Toast.makeText(CKMapApplication.getContext(), "未安装微信", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows a full-screen dialog whose description highlights the WeChat ID and the note text. The
     * positive button copies the ID to the clipboard, then tries to open WeChat.
     */
    private void showJoinWxGroupDialog() {
        final String weChatAccountID = AppConfig.getWeChatAccountID();
        // A null ID shows no dialog.
        if (weChatAccountID == null) return;

        String description = String.format("复制示例应用官方微信号 %1$s 并启动微信加为好友邀您入群吧！一定别忘了 %2$s 哦。", weChatAccountID, "备注国家名称");
        SpannableString spannableString = new SpannableString(description);
        // indexOf returns the first match, so if the ID text also appears earlier in the template,
        // that earlier spot is highlighted. The span covers [index, index + length); an
        // 8-character ID starting at index 10 spans 10 to 18.
        int index = description.indexOf(weChatAccountID);
        int length = weChatAccountID.length();
        int end = index + length;
        // One orange-like colour is shared by both highlighted parts.
        int rgb = Color.rgb(246, 166, 35);
        spannableString.setSpan(new ForegroundColorSpan(rgb), index, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), index, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // Matches the literal passed as %2$s so that it can be found in the formatted text.
        final String nationName = "备注国家名称";
        index = description.indexOf(nationName);
        length = nationName.length();
        end = index + length;
        // The string is not edited after it is built, so EXCLUSIVE_EXCLUSIVE here and
        // INCLUSIVE_EXCLUSIVE above render the same.
        spannableString.setSpan(new ForegroundColorSpan(rgb), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        final FullScreenDialog dialog = new FullScreenDialog(this);
        dialog.setContentView(R.layout.dialog_join_we_chat_group);
        ((TextView) dialog.findViewById(R.id.textDescription)).setText(spannableString);
        dialog.findViewById(R.id.positiveButton).setOnClickListener(new SingleClickListener() {

            @Override
            public void onSingleClick(View v) {
                dialog.dismiss();
                // 复制微信号码到剪切板中
                ClipboardManager clipboardManager = (ClipboardManager) ChatHomePageActivity.this.getSystemService(Activity.CLIPBOARD_SERVICE);
                // The clip has an empty label and holds only the ID as plain text.
                ClipData clipData = ClipData.newPlainText("", weChatAccountID);
                clipboardManager.setPrimaryClip(clipData);

                Toast.makeText(CKMapApplication.getContext(), R.string.chat_join_we_chat_group_copy_wx_id_successfully, Toast.LENGTH_SHORT).show();

                // 尝试打开微信
                IWXAPI iwxApi = WXAPIFactory.createWXAPI(ChatHomePageActivity.this.getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
                if (iwxApi.isWXAppInstalled()) {
                    iwxApi.openWXApp();
                } else {
                    Toast.makeText(ChatHomePageActivity.this.getApplicationContext(), R.string.we_chat_not_install, Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.findViewById(R.id.negativeButton).setOnClickListener(new SingleClickListener() {

            @Override
            public void onSingleClick(View v) {
                // cancel() is used instead of dismiss(); setCancelable(true) below also lets the
                // back key close the dialog the same way.
                dialog.cancel();
            }
        });
        dialog.setCancelable(true);
        dialog.setTitle(R.string.chat_join_we_chat_group_dialog_title);
        dialog.show();
    }

    /**
     * Reverses bindListeners; it does not remove the EventPublisher observers, which only
     * onInternalDestroy removes.
     */
    private void unbindListeners() {
        AccountManager.getInstance().removeEventListener(this);
        this.myTab.setOnClickListener(null);
        this.allTab.setOnClickListener(null);
        this.backButton.setOnClickListener(null);

        // 取消记录群聊按钮的回调
        this.allClustersLayout.clusterClickListener = null;

        // 取消progress bar的点击事件
        this.progressBar.setOnClickListener(null);

        // 取消加入微信群的点击事件
        this.joinWxView.setOnClickListener(null);
    }

    /**
     * Hides the other view with INVISIBLE, not GONE, so it keeps its layout space and content
     * while hidden.
     */
    final void showMyTab() {
        // 显示 my tab 的 conversation list
        this.myTab.setSelected(true);
        this.allTab.setSelected(false);
        this.conversationListContainer.setVisibility(View.VISIBLE);
        this.allClustersLayout.setVisibility(View.INVISIBLE);
    }

    private void showAllTab() {
        // 显示 all tab 的 ChatAllClustersLayout
        this.allTab.setSelected(true);
        this.myTab.setSelected(false);
        this.allClustersLayout.setVisibility(View.VISIBLE);
        this.conversationListContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * If show_cluster is set, the cluster's own screen opens. Otherwise the first visible group is
     * opened directly, after joining it if ChatManager says it has not been joined yet.
     */
    @Override
    public void onClusterItemClicked(final ChatClusterEntity cluster) {
        if (cluster.show_cluster) { // 如果显示 cluster，则打开该 cluster 的页面
            ChatClusterActivity.startActivity(this, cluster.cluster_id);
        } else { // 如果不是，则直接打开群
            // Needs at least one visible group; an empty list throws IndexOutOfBoundsException
            // here.
            final ChatGroupEntity mainChatGroup = cluster.getVisibleChatGroups().get(0);
            if (!ChatManager.getInstance().isJoinedGroup(mainChatGroup.group_id)) {
                // 如果未加入该群，则先 join 再聊天
                progressBar.setVisibility(View.VISIBLE);
                ChatManager.getInstance().joinGroup(mainChatGroup.group_id, new ResultCallback<CKHTTPJsonResponse>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(ChatHomePageActivity.this.getApplicationContext(), getString(R.string.chat_join_group_failed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(CKHTTPJsonResponse response) {
                        progressBar.setVisibility(View.GONE);
                        if (response.isRespOK()) {
                            // 加入成功后打开聊天界面
                            ChatManager.getInstance().startGroupChat(ChatHomePageActivity.this, mainChatGroup.group_id, mainChatGroup.group_name, ChatManager.ChatFrom.GC_MAIN);
                        } else {
                            // 加群失败
                            if ("008008".equals(response.code)) {
                                // 未绑定微信
                                showWxLoginDialog();
                            } else {
                                // 其他提示
                                Toast.makeText(ChatHomePageActivity.this.getApplicationContext(), response.msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            } else {
                // 如果已经加入该群则直接聊天
                ChatManager.getInstance().startGroupChat(this, mainChatGroup.group_id, mainChatGroup.group_name, ChatManager.ChatFrom.GC_MAIN);
            }
        }
    }

    /**
     * Has the same callbacks as the inline join in onClusterItemClicked, but it only hides the
     * overlay, so a caller has to make progressBar visible before calling this.
     */
    private void joinGroup(final ChatGroupEntity group) {
        ChatManager.getInstance().joinGroup(group.group_id, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ChatHomePageActivity.this.getApplicationContext(), getString(R.string.chat_join_group_failed), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                progressBar.setVisibility(View.GONE);
                if (response.isRespOK()) {
                    // 加入成功后打开聊天界面
                    ChatManager.getInstance().startGroupChat(ChatHomePageActivity.this, group.group_id, group.group_name, ChatManager.ChatFrom.GC_MAIN);
                } else {
                    // 加群失败
                    if ("008008".equals(response.code)) {
                        // 未绑定微信
                        showWxLoginDialog();
                    } else {
                        // 其他提示
                        Toast.makeText(ChatHomePageActivity.this.getApplicationContext(), response.msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the clusters on every resume, including the first one after creation.
        this.allClustersLayout.reloadData();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Uses the same tag as onAccountLoggedIn and onAccountFailedToLogIn, so a pending login
        // progress dialog never outlives the visible screen.
        dismissProgressDialog("wx_login_progress_dialog");
    }

    /**
     * Does the same teardown as unbindListeners, plus removing both EventPublisher observers added
     * in onInternalCreate.
     */
    @Override
    protected final void onInternalDestroy() {
        AccountManager.getInstance().removeEventListener(this);
        this.myTab.setOnClickListener(null);
        this.allTab.setOnClickListener(null);
        this.backButton.setOnClickListener(null);

        // 取消记录群聊按钮的回调
        this.allClustersLayout.clusterClickListener = null;

        // 取消progress bar的点击事件
        this.progressBar.setOnClickListener(null);

        // 取消加入微信群的点击事件
        this.joinWxView.setOnClickListener(null);

        EventPublisher.removeObserver(this, "AppConfigChanged");
        EventPublisher.removeObserver(this, "ChatUserGroupChanged");
    }

    /**
     * The positive button starts a WeChat login with the Normal purpose; the result arrives in
     * onAccountLoggedIn or onAccountFailedToLogIn.
     */
    private void showWxLoginDialog() {
        DialogInterface.OnClickListener positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AccountManager.getInstance().loginWithWechat(BaseLoginHandler.LoginPurpose.Normal, true);
            }
        };
        // The title, the cancel label and the WeChat-login label are passed as string resources.
        CKUtil.showAlertDialog(CKUtil.createCommonDialog(R.string.chat_wx_login_dialog_title, R.string.cancel, R.string.wechat_login, true, this, positiveButtonOnClickListener));
    }

    /**
     * Runs on every login, whatever its source: it closes the progress dialog, refreshes the
     * conversation URI and reloads the clusters.
     */
    @Override
    public void onAccountLoggedIn(BaseLoginHandler.LoginPurpose loginPurpose) {
        dismissProgressDialog("wx_login_progress_dialog");

        // 不管哪方的登录引起的onNotification，都更新Conversation列表
        this.updateConversationListUri();

        // 不管从哪加入群的登录都更新
        this.allClustersLayout.reloadData();

        // 只有从聊天入口登录后，才弹提示
        // The tip follows a login this screen asked for (a Normal-purpose WeChat login).
        if (loginPurpose == BaseLoginHandler.LoginPurpose.Normal) {
            // Shown only for Normal-purpose logins, which is the purpose showWxLoginDialog
            // requests.
            CKUtil.showAlertDialog(CKUtil.createLoginSuccessChatTipsDialog(this, R.string.login_success_for_chat, false));
        }
    }

    @Override
    public void onAccountLoggedOut() {
        this.updateConversationListUri();
    }

    @Override
    public void onAccountFailedToLogIn(String message) {
        dismissProgressDialog("wx_login_progress_dialog");
    }

    /**
     * Info refresh results need no action on this screen.
     */
    @Override
    public void onAccountRefreshInfo() {

    }

    @Override
    public void onAccountFailedToRefreshInfo(String message) {

    }

    /**
     * Compares with s.equals, so a null event name would throw; names other than the two
     * registered ones fall through without effect.
     */
    @Override
    public void onObserverEvent(String s, Object o) {
        if (s.equals("AppConfigChanged")) {
            this.joinWxView.setVisibility(TextUtils.isEmpty(AppConfig.getWeChatAccountID()) ? View.GONE : View.VISIBLE);
        } else if (s.equals("ChatUserGroupChanged")) {
            this.updateConversationListUri();
        }
    }
}
