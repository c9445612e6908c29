package com.garmetro.map.activity.nfc;

import android.content.DialogInterface;

import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;

/**
 * Login button of the charge prompt. It shows progress and starts a WeChat login tagged TCOPay.
 */
final class KoreanTrafficCardChargeActivity$3 implements DialogInterface.OnClickListener {
    final KoreanTrafficCardChargeActivity activity;

    KoreanTrafficCardChargeActivity$3(KoreanTrafficCardChargeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The progress is dismissed by onAccountLoggedIn for TCOPay or by onAccountFailedToLogIn.
        activity.showProgress("正在登录中...");
        AccountManager.getInstance().loginWithWechat(BaseLoginHandler.LoginPurpose.TCOPay, false);
    }
}
