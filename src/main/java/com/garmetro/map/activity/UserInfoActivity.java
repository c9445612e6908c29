/*
 * Shows the signed-in account's avatar, nickname and sex, with back and logout buttons. It
 * registers with AccountManager on create and unregisters on destroy. While registered, refreshed
 * account info redraws the views and a logout notice closes the screen. A logout is requested only
 * after the user confirms a tip dialog.
 */
package com.garmetro.map.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.AccountInfo;
import com.garmetro.map.manager.AccountListener;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.utils.CKUtil;
import com.facebook.drawee.view.SimpleDraweeView;

public class UserInfoActivity extends BaseStatelessActivity implements View.OnClickListener, AccountListener {

    private View backButton;
    private View logoutButton;
    private SimpleDraweeView avatarImage;
    private TextView nickNameText;
    private TextView sexText;

    @Override
    protected void onInternalCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.activity_user_info);
        this.backButton = super.findViewById(R.id.awesomeTitleBack);
        this.logoutButton = super.findViewById(R.id.buttonLogout);
        this.avatarImage = (SimpleDraweeView) super.findViewById(R.id.simpleDraweeHeadImage);
        this.nickNameText = (TextView) super.findViewById(R.id.textNickName);
        this.sexText = (TextView) super.findViewById(R.id.textSex);
        this.backButton.setOnClickListener(this);
        this.logoutButton.setOnClickListener(this);
        AccountManager.getInstance().addEventListener(this);
        // Fills the views from the cached account at once instead of waiting for a refresh event.
        this.refreshUserInfo();
    }

    @Override
    protected final void onInternalDestroy() {
        // Unregistering stops account events from reaching this destroyed activity.
        this.backButton.setOnClickListener(null);
        this.logoutButton.setOnClickListener(null);
        AccountManager.getInstance().removeEventListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.awesomeTitleBack:
                super.finish();
                break;
            case R.id.buttonLogout:
                // Logout is deferred to the dialog's confirm callback. This handler does not
                // finish the activity; closing is left to onAccountLoggedOut.
                CKUtil.showAlertDialog(CKUtil.createLogoutTipsDialog(this, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        AccountManager.getInstance().logout();
                    }
                }));
                break;
            default:
                break;
        }
    }

    /**
     * With no account info, the views keep whatever they already show.
     */
    private void refreshUserInfo() {
        AccountInfo userInfo = AccountManager.getInstance().getAccountInfo();
        if (userInfo != null) {
            this.avatarImage.setImageURI(userInfo.getAvatar());
            this.nickNameText.setText(userInfo.getNickname());
            this.sexText.setText(userInfo.getSexName());
        }
    }

    @Override
    public void onAccountLoggedIn(BaseLoginHandler.LoginPurpose purpose) {

    }

    /**
     * Closes the screen on any logout notice, since there is no account left to show.
     */
    @Override
    public void onAccountLoggedOut() {
        super.finish();
    }

    @Override
    public void onAccountFailedToLogIn(String errorMessage) {

    }

    /**
     * Redraws the views whenever the manager reports refreshed info.
     */
    @Override
    public void onAccountRefreshInfo() {
        this.refreshUserInfo();
    }

    @Override
    public void onAccountFailedToRefreshInfo(String message) {

    }
}
