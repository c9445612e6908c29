/*
 * Provides the center of the home-screen bottom bar: one hot zone and two side containers share a
 * single click listener that routes by view id to the route, scan and assistant callbacks. It also
 * shows a new-reminder dot when the assistant has unread chat messages. It registers as an event
 * observer at construction, refreshes the dot on "ChatUnreadCountChanged", and unregisters when
 * detached from the window.
 */
package com.garmetro.map.view.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.garmetro.map.R;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.SingleClickListener;

/**
 * 首页底部中间 View
 */

public class MainBottomCenterView extends FrameLayout implements EventObserver {

    private View clickHotZoneView;
    private View leftContainerView;
    private View rightContainerView;
    /**
     * Dot shown while the assistant's unread count is above zero.
     */
    private View assistantNewTipsView;

    private MainBottomCenterListener listener;

    public interface MainBottomCenterListener {
        /*
            路线按钮点击
         */
        void onRouteBntClicked();

        /*
            智能助手按钮点击
         */
        void onAssistantBntClicked();

        /*
            扫一扫按钮点击
         */
        void onScanViewClicked();
    }

    public MainBottomCenterView(@NonNull Context context) {
        this(context, null);
    }

    public MainBottomCenterView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The clickListener field is initialized before this constructor body runs, so setAction can
     * attach it safely.
     */
    public MainBottomCenterView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_main_bottom_center_layout, this);
        initView();
        setAction();
    }

    private void initView() {
        clickHotZoneView = findViewById(R.id.clickHotZone);
        leftContainerView = findViewById(R.id.leftContainer);
        rightContainerView = findViewById(R.id.rightContainer);
        assistantNewTipsView = findViewById(R.id.ivAssistantNameHasNewTips);

        // Sets the dot once at creation, so it is correct before any unread-count event arrives.
        refreshAssistantHasNewReminderView();
    }

    private void setAction() {
        clickHotZoneView.setOnClickListener(clickListener);
        leftContainerView.setOnClickListener(clickListener);
        rightContainerView.setOnClickListener(clickListener);

        // Registers for the unread-count key handled in onObserverEvent; the registration is
        // removed in onDetachedFromWindow.
        EventPublisher.addObserver(this, "ChatUnreadCountChanged");
    }

    public void setEventListener(MainBottomCenterListener listener) {
        this.listener = listener;
    }

    /**
     * Routes by view id: the hot zone goes to the route callback, the left container to scan and
     * the right container to the assistant. Taps are dropped while no listener is set.
     */
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.clickHotZone:
                    //路线按钮点击
                    if (listener != null) {
                        listener.onRouteBntClicked();
                    }
                    break;
                case R.id.leftContainer:
                    //扫一扫按钮点击
                    if (listener != null) {
                        listener.onScanViewClicked();
                    }
                    break;
                case R.id.rightContainer:
                    //智能助手按钮点击
                    if (listener != null) {
                        listener.onAssistantBntClicked();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void refreshAssistantHasNewReminderView() {
        ChatManager chatManager = ChatManager.getInstance();
        // A missing ChatManager instance is treated like zero unread messages, so the dot is
        // hidden.
        boolean isVisible = null != chatManager && chatManager.getAssistantUnreadCount() > 0;
        // INVISIBLE keeps the dot's layout space.
        assistantNewTipsView.setVisibility(isVisible ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters so the publisher stops delivering events to a view that is off screen.
        EventPublisher.removeObserver(this);
    }

    @Override
    public void onObserverEvent(String key, Object param) {
        // Other event keys are ignored.
        switch (key) {
            case "ChatUnreadCountChanged":
                refreshAssistantHasNewReminderView();
                break;
        }
    }
}
