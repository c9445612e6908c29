/*
 * Shows one chat cluster's name, English name, intro image and text, plus a grid of its visible
 * groups, looked up by the id passed in the launching intent. Tapping a group opens its chat at
 * once if the user has already joined. Otherwise the screen shows a blocking progress overlay,
 * asks ChatManager to join, and opens the chat on success. Content is re-read from the cluster
 * config whenever login state changes or one of three named events is published. Observers and
 * listeners registered on create are removed again on destroy.
 */
package com.garmetro.map.activity.chat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.adapter.chat.ChatGroupAdapter;
import com.garmetro.map.entity.chat.ChatClusterEntity;
import com.garmetro.map.entity.chat.ChatGroupEntity;
import com.garmetro.map.manager.AccountListener;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.TextAwesome;
import com.facebook.drawee.view.SimpleDraweeView;

import okhttp3.Request;

public class ChatClusterActivity extends BaseStatelessActivity implements AccountListener, EventObserver {

    /**
     * Intent extra key used by both startActivity and onInternalCreate; if the two ever used
     * different keys, clusterId would come back null.
     */
    private static final String clusterIdExtra = "clusterId";

    private SimpleDraweeView introImage;
    private TextView nameText;
    private TextView eNameText;
    private TextView introText;
    private TextAwesome backButton;
    private GridView groupGrid;
    RelativeLayout progressBar;

    private String clusterId;

    /**
     * Created on the first refresh that finds the cluster; later refreshes reuse it and only swap
     * its data.
     */
    ChatGroupAdapter adapter;


    /**
     * Static entry point; the id passed here is the one refreshContent later resolves against the
     * current chat cluster config.
     */
    public static void startActivity(Activity activity, String id) {
        Intent intent = new Intent(activity, ChatClusterActivity.class);
        intent.putExtra(clusterIdExtra, id);

        activity.startActivity(intent);
    }

    @Override
    protected void onInternalCreate(Bundle savedInstanceState) {
        prepareWindow();
        setContentView(R.layout.activity_chat_cluster);
        // Read before refreshContent runs, because refreshContent looks up the cluster by this id.
        clusterId = getIntent().getStringExtra(clusterIdExtra);

        /* bind views and register listeners*/
        bindViews();
        // Views must be bound before this call, since refreshContent writes into them;
        // registerListeners likewise needs backButton, groupGrid and progressBar already bound.
        refreshContent();
        registerListeners();

        // These three names must match the ones checked in onObserverEvent and removed in
        // unregisterListeners.
        EventPublisher.addObserver(this, "ChatUserGroupChanged");
        EventPublisher.addObserver(this, "ChatGroupMemberCountChanged");
        EventPublisher.addObserver(this, "ChatClusterConfigChanged");
    }

    private void bindViews() {
        nameText = (TextView) findViewById(R.id.name);
        eNameText = (TextView) findViewById(R.id.e_name);
        introImage = (SimpleDraweeView) findViewById(R.id.introduce_image);
        introText = (TextView) findViewById(R.id.introduce_text);
        backButton = (TextAwesome) findViewById(R.id.ta_groups_back);
        groupGrid = (GridView) findViewById(R.id.gv_groups);
        progressBar = (RelativeLayout) findViewById(R.id.rl_cluster_progressbar);
    }

    private void refreshContent() {
        // The cluster is looked up on every refresh rather than kept, so each config change event
        // yields fresh data.
        ChatClusterEntity cluster = ChatManager.getInstance().getChatClusterConfig().getChatClusterEntityById(clusterId);
        // An unknown id updates nothing: the views keep their previous text, and on first show the
        // adapter stays null.
        if (cluster != null) {
            nameText.setText(cluster.name);
            eNameText.setText(cluster.ename);
            introImage.setImageURI(cluster.intro_img);
            introText.setText(cluster.intro);
            if (adapter == null) {
                adapter = new ChatGroupAdapter(cluster.getVisibleChatGroups());
                groupGrid.setAdapter(adapter);
            } else {
                adapter.refreshData(cluster.getVisibleChatGroups());
            }
        }
    }

    private void registerListeners() {
        AccountManager.getInstance().addEventListener(this);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ChatClusterActivity.this.finish();
            }
        });
        groupGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside the adapter's current item count are ignored.
                if (position < adapter.getCount()) {
                    ChatGroupEntity groupData = (ChatGroupEntity) adapter.getItem(position);

                    if (!ChatManager.getInstance().isJoinedGroup(groupData.group_id)) {
                        // The overlay stays visible until a joinGroup callback hides it, and its
                        // empty click handler swallows taps meanwhile.
                        progressBar.setVisibility(View.VISIBLE);

                        joinGroup(groupData);
                    } else {
                        ChatManager.getInstance().startGroupChat(
                                ChatClusterActivity.this, groupData.group_id, groupData.group_name, ChatManager.ChatFrom.GC_MAIN);
                    }
                }
            }
        });
        // Consumes clicks on the overlay so taps don't reach the grid beneath while a join request
        // is pending.
        progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                //avoid events from being passed to below layer
            }
        });
    }

    /**
     * Both callbacks hide the overlay first. On success the group chat opens with the GC_MAIN
     * origin. The response code "008008" leads to the WeChat login prompt instead. Any other
     * non-OK response shows the server's message, and a request error shows a fixed failure
     * string.
     */
    private void joinGroup(final ChatGroupEntity groupData) {
        ChatManager.getInstance().joinGroup(groupData.group_id, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public final void onError(Request request, Exception e) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ChatClusterActivity.this.getApplicationContext(),
                        getString(R.string.chat_join_group_failed), Toast.LENGTH_SHORT).show();
            }

            @Override
            public final void onResponse(CKHTTPJsonResponse response) {
                progressBar.setVisibility(View.GONE);
                if (response.isRespOK()) {
                    ChatManager.getInstance().startGroupChat(
                            ChatClusterActivity.this, groupData.group_id, groupData.group_name, ChatManager.ChatFrom.GC_MAIN);
                } else if ("008008".equals(response.code)) {
                    showWechatLoginDialog();
                } else {
                    Toast.makeText(ChatClusterActivity.this.getApplicationContext(), response.msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Confirming the dialog starts a Normal-purpose WeChat login. Its outcome arrives through
     * onAccountLoggedIn or onAccountFailedToLogIn, which both close the progress dialog named
     * "wx_login_progress_dialog".
     */
    private void showWechatLoginDialog() {
        CKUtil.showAlertDialog(CKUtil.createCommonDialog(R.string.chat_wx_login_dialog_title, R.string.cancel, R.string.wechat_login, true, this, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                AccountManager.getInstance().loginWithWechat(BaseLoginHandler.LoginPurpose.Normal, true);
            }
        }));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Same dialog name the login callbacks dismiss, so it isn't left showing after the screen
        // is no longer visible.
        dismissProgressDialog("wx_login_progress_dialog");
    }

    /**
     * Undoes what onInternalCreate and registerListeners added. Clearing the view listeners drops
     * the anonymous handlers, which hold references to this activity.
     */
    private void unregisterListeners() {
        EventPublisher.removeObserver(this, "ChatGroupMemberCountChanged");
        EventPublisher.removeObserver(this, "ChatClusterConfigChanged");
        EventPublisher.removeObserver(this, "ChatUserGroupChanged");

        AccountManager.getInstance().removeEventListener(this);

        backButton.setOnClickListener(null);
        groupGrid.setOnItemClickListener(null);
        progressBar.setOnClickListener(null);
    }

    @Override
    protected final void onInternalDestroy() {
        unregisterListeners();
    }

    /*
     * Account Events
     */
    @Override
    public void onAccountLoggedIn(BaseLoginHandler.LoginPurpose loginPurpose) {
        // The login attempt has ended, so the progress dialog closes before the cluster data is
        // re-read.
        dismissProgressDialog("wx_login_progress_dialog");

        refreshContent();

        // The tips dialog follows a login this screen asked for (a Normal-purpose WeChat
        // login). Otherwise login just reloads the content.
        if (loginPurpose == BaseLoginHandler.LoginPurpose.Normal) {
            CKUtil.showAlertDialog(CKUtil.createLoginSuccessChatTipsDialog(ChatClusterActivity.this, R.string.login_success_for_chat, false));
        }
    }

    @Override
    public void onAccountLoggedOut() {
        refreshContent();
    }

    /**
     * Only the progress dialog is closed; the user stays on this screen and can tap a group again.
     */
    @Override
    public void onAccountFailedToLogIn(String msg) {
        dismissProgressDialog("wx_login_progress_dialog");
    }

    @Override
    public void onAccountRefreshInfo() {

    }

    @Override
    public void onAccountFailedToRefreshInfo(String msg) {

    }

    @Override
    public void onObserverEvent(String name, Object data) {
        // Any of the three registered event names triggers a full refresh; other names are
        // ignored.
        if (name.equals("ChatClusterConfigChanged")
                || name.equals("ChatUserGroupChanged")
                || name.equals("ChatGroupMemberCountChanged")) {
            refreshContent();
        }
    }
}
