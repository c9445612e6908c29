/*
 * Callback for a Rong request that yields a String token. On success it URL-encodes the token into
 * the shared static BaseActivity.rongCloudToken, passes the current user's ID, that token, name
 * and portrait to a_2.a, then opens the red packet identified by the message's Bribery_ID. Group
 * and chat-room conversations open the group red-packet screen, and every other conversation type
 * opens the single one. An exception in any of these steps, and the onError path, both reset the
 * shared token to an empty string.
 */
package com.velnetor.rylib.rp.extend;

import android.app.Activity;

import com.velnetor.rylib.JrmfClient;
import com.velnetor.rylib.common.util.LogUtil;
import com.velnetor.rylib.common.util.q;
import com.velnetor.rylib.rp.http.a_2;
import com.velnetor.rylib.rp.ui.BaseActivity;

import io.rong.imkit.model.UIMessage;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.net.URLEncoder;

class JrmfRedPacketMessageProvider$1 extends RongIMClient.ResultCallback<String> {

    /**
     * The provider, message and red-packet payload are captured when the callback is built, and
     * are read only once the token arrives.
     */
    final JrmfRedPacketMessageProvider provider;
    final UIMessage uiMessage;
    final JrmfRedPacketMessage rBriberyMessage;



    JrmfRedPacketMessageProvider$1(JrmfRedPacketMessageProvider provider, UIMessage uiMessage, JrmfRedPacketMessage rBriberyMessage){
        super();
        this.provider = provider;
        this.uiMessage = uiMessage;
        this.rBriberyMessage = rBriberyMessage;
    }

    public void onSuccess(String token) {
        try {
            // When the q.c check on the token fails, nothing happens and the shared token keeps
            // its previous value.
            if (q.c(token)) {
                // The encoded form is stored, and that encoded value is what each call below
                // receives.
                BaseActivity.rongCloudToken = URLEncoder.encode(token, "UTF-8");
                a_2.a(CurrentUser.getUserId(),BaseActivity.rongCloudToken,CurrentUser.getName(),CurrentUser.getUserIcon(),false);
                // GROUP is matched by its numeric value while CHATROOM is matched with equals;
                // both branches make the same openGroupRp call.
                if (this.uiMessage.getConversationType().getValue() == Conversation.ConversationType.GROUP.getValue()) {
                    // The provider's context is cast to Activity; if it is not one, the cast
                    // throws and the catch below clears the token.
                    JrmfClient.openGroupRp((Activity)this.provider.context, CurrentUser.getUserId(),BaseActivity.rongCloudToken,CurrentUser.getName(),CurrentUser.getUserIcon(), this.rBriberyMessage.getBribery_ID());
                }else if (this.uiMessage.getConversationType().equals(Conversation.ConversationType.CHATROOM)) {
                    JrmfClient.openGroupRp((Activity)this.provider.context,CurrentUser.getUserId(),BaseActivity.rongCloudToken,CurrentUser.getName(),CurrentUser.getUserIcon(), this.rBriberyMessage.getBribery_ID());
                } else {
                    JrmfClient.openSingleRp((Activity)this.provider.context, CurrentUser.getUserId(),BaseActivity.rongCloudToken,CurrentUser.getName(),CurrentUser.getUserIcon(), this.rBriberyMessage.getBribery_ID());
                }
            }
        } catch (Exception e) {
            // An exception can occur after the token was stored, so it is cleared again here.
            BaseActivity.rongCloudToken = "";
            e.printStackTrace();
        }

    }

    public void onError(RongIMClient.ErrorCode errorCode) {
        LogUtil.i("获得token失败" + errorCode);
        BaseActivity.rongCloudToken = "";
    }
}
