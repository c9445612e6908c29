/*
 * Shows a side panel with a user's avatar, nickname, group nickname, location, distance and
 * last-active time, each set through a setter that passes the value straight to its view. Taps on
 * the mention button call onMentionUserClick and taps on the background call onCloseClick on the
 * UserProfileListener. The panel consumes every touch that reaches it. The constructors install
 * both click handlers and detaching removes them.
 */
package com.garmetro.map.view.chat;

import android.content.Context;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.SingleClickListener;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 用户的侧边信息组件，包括了用户的头像，昵称，位置，距离，最后活跃时间，群昵称等
 */
public class UserProfileView extends LinearLayout {
    private SimpleDraweeView  profilePicView;                // 头像
    private TextView          nicknameView;                 // 昵称
    private TextView          groupNicknameView;            // 群昵称
    private TextView          locationView;                 // 位置
    private TextView          distanceView;                 // 距离
    private TextView          lastActiveView;               // 最后活跃时间
    private TextView          genderView;                   // 性别

    private TextView          buttonView;                   // 提及该用户
    /**
     * Tapping this area calls onCloseClick.
     */
    private LinearLayout      backgroundView;
    private LinearLayout      nicknameBackgroundView;

    /**
     * The public field and setOnUserProFileClickListener both assign it; while it is null, taps do
     * nothing.
     */
    public UserProfileListener userProfileListener;

    public UserProfileView(Context context) {
        super(context);
        initView();
        initClick();
    }

    public UserProfileView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
        initClick();
    }

    public UserProfileView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        initClick();
    }

    public void setOnUserProFileClickListener(UserProfileListener listener) {
        this.userProfileListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch that reaches the panel, including touches its
        // children do not handle, so none fall through to views behind it.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Click handlers are set only by the constructors, so after this runs the button and
        // background stay without handlers even if the view is attached again.
        removeClick();
    }

    private void initView() {
        // With this view as root, inflate attaches the layout and returns this view, so
        // temp.findViewById and findViewById search the same tree.
        View temp = inflate(getContext(), R.layout.view_user_profile, this);

        backgroundView = (LinearLayout) findViewById(R.id.user_profile_background);

        // 头像
        profilePicView = (SimpleDraweeView) temp.findViewById(R.id.user_profile_pic);

        // 用户昵称
        nicknameView = (TextView) temp.findViewById(R.id.user_profile_nickname);

        // 群昵称
        groupNicknameView = (TextView) temp.findViewById(R.id.user_profile_group_nickname);

        // 位置
        locationView = (TextView) temp.findViewById(R.id.user_profile_location);

        // 距离
        distanceView = (TextView) temp.findViewById(R.id.user_profile_distance);

        // 最后活跃
        lastActiveView = (TextView) temp.findViewById(R.id.user_profile_last_active);

        // 提及该用户
        buttonView = (TextView) temp.findViewById(R.id.user_profile_button);

        genderView = (TextView) findViewById(R.id.user_profile_gender);

        nicknameBackgroundView = (LinearLayout) findViewById(R.id.user_profile_nickname_background);
    }

    private void initClick() {
        // Both handlers read userProfileListener at tap time, so a listener set after construction
        // is still used.
        buttonView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (userProfileListener != null) {
                    userProfileListener.onMentionUserClick();
                }
            }
        });
        backgroundView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (userProfileListener != null) {
                    userProfileListener.onCloseClick();
                }
            }
        });
    }

    private void removeClick() {
        buttonView.setOnClickListener(null);
        backgroundView.setOnClickListener(null);
    }

    /**
     * Loads the given URI into the avatar view.
     */
    public void setBannerImgUrl(String url) {
        profilePicView.setImageURI(url);
    }

    public void setNickNameText(String name) {
        nicknameView.setText(name);
    }

    public void setNickNameGroupText(String name) {
        groupNicknameView.setText(name);
    }

    public void setLocationText(String location) {
        locationView.setText(location);
    }

    public void setDistanceText(String distance) {
        distanceView.setText(distance);
    }

    public void setLastActiveText(String lastActive) {
        lastActiveView.setText(lastActive);
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface UserProfileListener {
        void onMentionUserClick();

        void onCloseClick();
    }
}
