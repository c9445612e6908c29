/*
 * Shows the permission prompt from view_post_permission and reports taps on its open-settings
 * button to an OpenSettingListener.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.garmetro.map.R;
import com.garmetro.map.utils.SingleClickListener;

public class PostPermissionView extends FrameLayout {

    private OpenSettingListener listener;

    public PostPermissionView(Context context) {
        this(context, null);
    }

    public PostPermissionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostPermissionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_post_permission, this);
        initView();
    }

    private void initView() {
        // The listener is read at click time, so it may be set after construction; while none is
        // set, taps do nothing.
        findViewById(R.id.tvOpenSetting).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (null != listener) {
                    listener.onOpenSettingBntClicked();
                }
            }
        });
    }

    public void setEventListener(OpenSettingListener listener) {
        this.listener = listener;
    }

    public interface OpenSettingListener {
        void onOpenSettingBntClicked();
    }
}
