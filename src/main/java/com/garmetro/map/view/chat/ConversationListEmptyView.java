/*
 * Inflates an empty-list placeholder and exposes a click hook on its start-chatting text. The
 * shorter constructors chain to the three-argument one, so the layout is inflated once per
 * instance.
 */
package com.garmetro.map.view.chat;

import android.content.Context;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;

/**
 * 聊天列表为空的占位控件
 */
public class ConversationListEmptyView extends LinearLayout {
    private TextView startChattingView;

    public ConversationListEmptyView(Context context) {
        this(context, null);
    }

    public ConversationListEmptyView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConversationListEmptyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // attachToRoot true adds the layout as children of this view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_conversionlistemptyview, this, true);
        startChattingView = (TextView) view.findViewById(R.id.tv_startchatting);
    }

    /**
     * The listener is handed straight to the text view; null clears the handler.
     */
    public void setStartChattingOnClickListener(@Nullable View.OnClickListener onClickListener) {
        startChattingView.setOnClickListener(onClickListener);
    }
}
