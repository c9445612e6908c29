package com.garmetro.map.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garmetro.map.R;
import com.garmetro.map.entity.chat.RcAccountEntity;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.utils.FrescoManager;

import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

/**
 * The in-app banner for a new message from the assistant: avatar, name and the message text, at
 * the top of the screen. A tap is left to the click listener; an upward swipe tells the
 * ScrollUpListener, which dismisses the message.
 */
public class AssistantNotificationView extends FrameLayout {

    public interface ScrollUpListener {
        void onScrollUp(AssistantNotificationView notificationView);
    }

    private final SimpleDraweeView avatarView;
    private final TextView nameView;
    private final TextView messageView;
    private final GestureDetector gestureDetector;
    private ScrollUpListener scrollUpListener;
    private String msgId = "";

    public AssistantNotificationView(Context context) {
        super(context);
        inflate(context, R.layout.view_assistant_notification, this);
        avatarView = (SimpleDraweeView) findViewById(R.id.ivAssistantNotiAvatar);
        nameView = (TextView) findViewById(R.id.tvAssistantNotiName);
        messageView = (TextView) findViewById(R.id.tvAssistantNotiMessage);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.assistant_notification_height), Gravity.TOP));
        setClickable(true);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 != null && e2.getY() < e1.getY() && scrollUpListener != null) {
                    scrollUpListener.onScrollUp(AssistantNotificationView.this);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public String getMsgId() {
        return msgId;
    }

    public void setOnEventListener(ScrollUpListener listener) {
        this.scrollUpListener = listener;
    }

    public void setMessage(Message msg) {
        msgId = msg.getUId() == null ? "" : msg.getUId();
        RcAccountEntity account = ChatManager.getInstance().getRcAccountEntity();
        String name = null;
        String portrait = null;
        if (account != null && account.customService != null) {
            name = account.customService.csName;
            portrait = account.customService.csPortrait;
        }
        nameView.setText(name == null || name.isEmpty() ? getResources().getString(R.string.assistant_hud_text) : name);
        int size = getResources().getDimensionPixelSize(R.dimen.assistant_notification_avatar_size);
        FrescoManager.setImageUri(avatarView, portrait, size, size, null);
        if (msg.getContent() instanceof TextMessage) {
            messageView.setText(((TextMessage) msg.getContent()).getContent());
        } else {
            messageView.setText(R.string.assistant_notification_new_message);
        }
    }
}
