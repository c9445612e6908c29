package com.garmetro.map.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garmetro.map.R;
import com.garmetro.map.activity.AboutUsActivity;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.OfflineMapActivity;
import com.garmetro.map.activity.SettingActivity;
import com.garmetro.map.activity.UserInfoActivity;
import com.garmetro.map.activity.post.PostMsgListActivity;
import com.garmetro.map.activity.post.PostsForUserActivity;
import com.garmetro.map.constants.MainViewMode;
import com.garmetro.map.entity.AccountInfo;
import com.garmetro.map.entity.posts.UploaderEntity;
import com.garmetro.map.manager.AccountListener;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.SingleClickListener;

/**
 * The USER tab: the WeChat account (log in, or open the user info when logged in) and the
 * entries of the user home: my posts, messages, offline maps, chat with the assistant, settings
 * and about. Entries that need an account start the WeChat login first.
 */
public final class UserHomeFragment extends BaseMainFragment implements AccountListener, EventObserver {

    private SimpleDraweeView avatarView;
    private TextView userNameView;
    private TextView loginHintView;
    private TextView assistantBadgeView;
    private TextView aboutNewView;

    private final SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.userHomeHeader:
                    if (AccountManager.getInstance().isLoggedIn()) {
                        startActivity(new Intent(getContext(), UserInfoActivity.class));
                    } else {
                        login();
                    }
                    break;
                case R.id.userHomeMyPosts:
                    if (AccountManager.getInstance().isLoggedIn()) {
                        AccountInfo info = AccountManager.getInstance().getAccountInfo();
                        UploaderEntity uploader = new UploaderEntity();
                        uploader.ckid = info.getCkid();
                        uploader.nickname = info.getNickname();
                        uploader.avatar = info.getAvatar();
                        uploader.v_type = info.getV_type();
                        uploader.v_info = info.getV_info();
                        PostsForUserActivity.StartActivity(getContext(), uploader);
                    } else {
                        login();
                    }
                    break;
                case R.id.userHomeMessages:
                    if (AccountManager.getInstance().isLoggedIn()) {
                        PostMsgListActivity.startActivity(getContext(), PostMsgListActivity.From.UserHomeMessageEntrance);
                    } else {
                        login();
                    }
                    break;
                case R.id.userHomeOffline:
                    startActivity(new Intent(getContext(), OfflineMapActivity.class));
                    break;
                case R.id.userHomeAssistant:
                    if (!ChatManager.getInstance().startAssistantChat(getContext(), ChatManager.ChatFrom.CS_MAIN)) {
                        Toast.makeText(CKMapApplication.getContext(), R.string.chat_with_assistant_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.userHomeSetting:
                    startActivity(new Intent(getContext(), SettingActivity.class));
                    break;
                case R.id.userHomeAbout:
                    startActivity(new Intent(getContext(), AboutUsActivity.class));
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_home, container, false);
        avatarView = (SimpleDraweeView) rootView.findViewById(R.id.userHomeAvatar);
        userNameView = (TextView) rootView.findViewById(R.id.userHomeName);
        loginHintView = (TextView) rootView.findViewById(R.id.userHomeLoginHint);
        assistantBadgeView = (TextView) rootView.findViewById(R.id.userHomeAssistantBadge);
        aboutNewView = (TextView) rootView.findViewById(R.id.userHomeAboutNew);

        rootView.findViewById(R.id.userHomeHeader).setOnClickListener(clickListener);
        rootView.findViewById(R.id.userHomeMyPosts).setOnClickListener(clickListener);
        rootView.findViewById(R.id.userHomeMessages).setOnClickListener(clickListener);
        rootView.findViewById(R.id.userHomeOffline).setOnClickListener(clickListener);
        rootView.findViewById(R.id.userHomeAssistant).setOnClickListener(clickListener);
        rootView.findViewById(R.id.userHomeSetting).setOnClickListener(clickListener);
        rootView.findViewById(R.id.userHomeAbout).setOnClickListener(clickListener);

        AccountManager.getInstance().addEventListener(this);
        EventPublisher.addObserver(this, "ChatUnreadCountChanged");
        EventPublisher.addObserver(this, "AppConfigChanged");

        refreshAccount();
        refreshAssistantBadge();
        refreshAboutNew();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        AccountManager.getInstance().removeEventListener(this);
        EventPublisher.removeObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onBecomeActive() {
        super.onBecomeActive();
        if (userNameView != null) {
            refreshAccount();
            refreshAssistantBadge();
        }
    }

    @Override
    public MainViewMode getMainViewMode() {
        return MainViewMode.USER;
    }

    private void login() {
        AccountManager.getInstance().loginWithWechat(BaseLoginHandler.LoginPurpose.Normal, true);
    }

    private void refreshAccount() {
        AccountInfo info = AccountManager.getInstance().getAccountInfo();
        if (info == null) {
            avatarView.setController(null);
            userNameView.setText(R.string.user_home_not_logged_in);
            loginHintView.setText(R.string.user_home_login_with_wechat);
        } else {
            int size = getResources().getDimensionPixelSize(R.dimen.user_home_avatar_size);
            FrescoManager.setImageUri(avatarView, info.getAvatar(), size, size, null);
            userNameView.setText(info.getNickname());
            loginHintView.setText(R.string.user_home_view_user_info);
        }
    }

    private void refreshAssistantBadge() {
        int count = ChatManager.getInstance().getAssistantUnreadCount();
        if (count <= 0) {
            assistantBadgeView.setVisibility(View.GONE);
        } else {
            assistantBadgeView.setVisibility(View.VISIBLE);
            assistantBadgeView.setText(count > 99 ? "99+" : String.valueOf(count));
        }
    }

    private void refreshAboutNew() {
        aboutNewView.setVisibility(CKUtil.canUpgradeAppVersion() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onObserverEvent(String event, Object data) {
        switch (event) {
            case "ChatUnreadCountChanged":
                refreshAssistantBadge();
                break;
            case "AppConfigChanged":
                refreshAboutNew();
                break;
        }
    }

    @Override
    public void onAccountLoggedIn(BaseLoginHandler.LoginPurpose loginPurpose) {
        refreshAccount();
    }

    @Override
    public void onAccountLoggedOut() {
        refreshAccount();
    }

    @Override
    public void onAccountRefreshInfo() {
        refreshAccount();
    }

    @Override
    public void onAccountFailedToLogIn(String loginHandlerClsName) {
    }

    @Override
    public void onAccountFailedToRefreshInfo(String refreshHandlerClsName) {
    }
}
