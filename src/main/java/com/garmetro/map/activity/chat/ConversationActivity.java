/*
 * Hosts a single chat conversation identified entirely by the launching intent's data URI. The
 * last path segment is the conversation type name, and query parameters carry targetId, title,
 * ck_from and extraFromText. While open it registers with the ChatManager singleton for loading
 * progress, portrait clicks and message-origin lookup. For customer-service conversations it also
 * suppresses their notifications, and onInternalDestroy undoes each of these registrations. The
 * title's right button and a click on the service agent's portrait both fetch the service info and
 * open CSHomeActivity, with the progress bar shown during the request.
 */
package com.garmetro.map.activity.chat;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.entity.chat.ChatCsInfoEntity;
import com.garmetro.map.entity.chat.RcAccountEntity;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.ChatRequest;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.TextAwesome;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.List;

import okhttp3.Request;

public class ConversationActivity extends BaseStatelessActivity implements
        View.OnClickListener, ChatManager.ChatFromProvider, ChatManager.UserPortraitClickListener, ChatManager.LoadingListener {
    private TextAwesome backButton;
    private TextAwesome titleRightButton;
    private View progressBar;

    @Override
    public void onInternalCreate(final Bundle savedInstanceState) {
        setContentView(R.layout.activity_conversation);

        this.backButton = findViewById(R.id.awesomeTitleBack);
        this.titleRightButton = findViewById(R.id.buttonTitleRight);
        final TextView title = findViewById(R.id.conversation_title);
        // The activity needs a data URI; without one this line and every URI helper below
        // dereference null.
        title.setText(this.getIntent().getData().getQueryParameter("title"));
        this.progressBar = findViewById(R.id.progressBar);

        this.backButton.setOnClickListener(this);
        this.titleRightButton.setOnClickListener(this);
        // Each of these registrations is reversed in onInternalDestroy, where the notification
        // flag is cleared after repeating the same URI-based customer-service test.
        ChatManager.getInstance().setLoadingEventListener(this);
        ChatManager.getInstance().addEventListener(this);
        ChatManager.getInstance().addChatFromProvider(this);
        if (isCustomServiceConversation()) {
            ChatManager.getInstance().setSuppressCSMsgNotification(true);
        }
    }

    @Override
    public void onPause() {
        // Marks the soft keyboard as hidden for when the window is shown again, before the base
        // pause runs.
        final Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        super.onPause();
    }

    @Override
    public final void onInternalDestroy() {
        ChatManager.getInstance().removeChatFromProvider(this);
        this.backButton.setOnClickListener(null);
        this.titleRightButton.setOnClickListener(null);
        ChatManager.getInstance().removeChatFromProvider(this);
        ChatManager.getInstance().setLoadingEventListener(null);
        ChatManager.getInstance().removeEventListener(this);
        if (isCustomServiceConversation()) {
            ChatManager.getInstance().setSuppressCSMsgNotification(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.awesomeTitleBack:
                this.finish();
                break;
            case R.id.buttonTitleRight:
                openCustomServiceInfo();
                break;
        }
    }

    private void openCustomServiceInfo() {
        final RcAccountEntity accountEntity = ChatManager.getInstance().getRcAccountEntity();
        this.progressBar.setVisibility(View.VISIBLE);
        // With no account the request is still sent, with a null id instead of being skipped.
        ChatRequest.getCSInfo(accountEntity == null ? null : accountEntity.rcId, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public final void onError(final Request request, final Exception e) {
                // The callbacks can arrive after the activity has closed, so both return without
                // touching views when it is no longer active.
                if (!isHostActive()) {
                    return;
                }
                ConversationActivity.this.progressBar.setVisibility(View.GONE);
                // The failure text depends on current connectivity: a service-info error when the
                // network is up, otherwise the network-error message.
                CKUtil.showCenterShortToast(ConversationActivity.this,
                        NetworkMonitor.getInstance().isNetworkOK() ?
                                getResources().getString(R.string.failed_to_get_small_assistant_information) :
                                getResources().getString(R.string.network_error_msg_un_clickable));
            }

            @Override
            public final void onResponse(final CKHTTPJsonResponse response) {
                if (!isHostActive()) {
                    return;
                }
                ConversationActivity.this.progressBar.setVisibility(View.GONE);
                if (response.isRespOK()) {
                    // A successful response whose data maps to null still gets the failure toast;
                    // a non-OK response shows the server's msg instead.
                    ChatCsInfoEntity chatCsInfoEntity = JSON.toJavaObject(response.data, ChatCsInfoEntity.class);
                    if (chatCsInfoEntity == null) {
                        CKUtil.showCenterShortToast(ConversationActivity.this, getResources().getString(R.string.failed_to_get_small_assistant_information));
                    } else {
                        CSHomeActivity.startActivity(ConversationActivity.this, chatCsInfoEntity);
                    }
                } else {
                    CKUtil.showCenterShortToast(ConversationActivity.this, response.msg);
                }
            }

            private boolean isHostActive() {
                return ConversationActivity.this.isActiveActivity();
            }
        });
    }

    @Override
    public String getChatFrom(final Message message) {
        final Uri data = this.getIntent().getData();
        if (message.getConversationType().getName().equals(data.getLastPathSegment())
                && message.getTargetId().equals(this.getTargetId())) {
            return data.getQueryParameter("ck_from");
        }
        return null;
    }

    @Override
    public String getChatFromExtraText(final Message message) {
        final Uri data = this.getIntent().getData();
        if (message.getConversationType().getName().equals(data.getLastPathSegment())
                && message.getTargetId().equals(this.getTargetId())) {
            return data.getQueryParameter("extraFromText");
        }
        return null;
    }

    private boolean isCustomServiceConversation() {
        // Requires at least one path segment; with an empty path the index is -1 and get throws.
        final Uri uri = this.getIntent().getData();
        final List<String> pathSegments = uri.getPathSegments();
        final String internalType = pathSegments.get(pathSegments.size() - 1);
        return ChatManager.getInstance().isCustomServiceConversation(internalType,
                this.getIntent().getData().getQueryParameter("targetId"));
    }

    private String getTargetId() {
        return this.getIntent().getData().getQueryParameter("targetId");
    }

    private String getConversationTitle() {
        return this.getIntent().getData().getQueryParameter("title");
    }

    @Override
    public void startLoading() {
        this.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess() {
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onError(Exception e) {
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo, String targetId) {
        if (this.isCustomServiceConversation()) {
            final RcAccountEntity accountEntity = ChatManager.getInstance().getRcAccountEntity();
            if (accountEntity == null) {
                return false;
            }
            if (accountEntity.customService == null) {
                return false;
            }
            if (accountEntity.customService.csId.equals(userInfo.getUserId())) {
                openCustomServiceInfo();
                return true;
            }
        }
        return false;
    }
}
