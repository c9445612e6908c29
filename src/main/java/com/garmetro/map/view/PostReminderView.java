/*
 * Shows a reminder panel from view_post_reminder whose OK button reports to a ReminderListener,
 * and loads its map background through FrescoManager at construction.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.SingleClickListener;
import com.facebook.drawee.view.SimpleDraweeView;

public class PostReminderView extends FrameLayout {

    private ReminderListener listener;

    public PostReminderView(Context context) {
        this(context, null);
    }

    public PostReminderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostReminderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_post_reminder, this);
        initView();
    }

    private void initView() {
        // The listener is looked up when the button is tapped, so setEventListener can come after
        // construction; with no listener the tap is ignored.
        findViewById(R.id.tvOk).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (null != listener) {
                    listener.onReminderOkBtnClicked();
                }
            }
        });

        SimpleDraweeView mapBg = (SimpleDraweeView) findViewById(R.id.mapBg);
        // The image address is read from the post_reminder_map_bg_url string resource rather than
        // held in code.
        FrescoManager.setImageUri(mapBg, getResources().getString(R.string.post_reminder_map_bg_url),
                CKUtil.dip2px(2.1311656E09F), CKUtil.dip2px(2.1311656E09F), null);
    }

    public void setEventListener(ReminderListener listener) {
        this.listener = listener;
    }

    public interface ReminderListener {
        void onReminderOkBtnClicked();
    }
}
