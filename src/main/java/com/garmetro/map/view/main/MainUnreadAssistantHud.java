/*
 * Small overlay showing an assistant's icon, name and a new-message marker, all inside an inflated
 * layout. The constructor looks up the child views once, and each public method updates only one
 * of them, so callers can refresh the icon, name, background and marker independently and in any
 * order.
 */
package com.garmetro.map.view.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.facebook.drawee.view.SimpleDraweeView;

public class MainUnreadAssistantHud extends FrameLayout {
    private View rootView;
    private SimpleDraweeView assistantIcon;
    private TextView newMessageView;
    private TextView assistantNameView;

    public MainUnreadAssistantHud(Context context) {
        this(context, null);
    }

    public MainUnreadAssistantHud(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainUnreadAssistantHud(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_main_has_unread_assistant, this);
        rootView = findViewById(R.id.rootView);
        newMessageView = (TextView) findViewById(R.id.tvNewMessage);
        assistantIcon = (SimpleDraweeView) findViewById(R.id.ivAssistantIcon);
        assistantNameView = (TextView) findViewById(R.id.main_has_unread_assistant_name);
    }

    public void refreshIcon(String iconUrl) {
        // The icon is requested as a square of 20 dp converted to pixels, with null passed as the
        // last argument.
        int size = CKUtil.dip2px(20);
        FrescoManager.setImageUri(assistantIcon, iconUrl, size, size, null);
    }

    public void refreshAssistantName(String name) {
        assistantNameView.setText(name);
    }

    public void setBackgroundResourceId(int resId) {
        rootView.setBackgroundResource(resId);
    }

    /**
     * GONE rather than INVISIBLE, so the marker gives up its space in the layout when hidden.
     */
    public void setNewMessageVisible(boolean show) {
        newMessageView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
