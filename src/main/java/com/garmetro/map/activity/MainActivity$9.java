/*
 * Dialog listener that starts a WeChat login. It creates a WeChat API handle for the application
 * context and checks, in order, that the WeChat app is installed and that it supports the API.
 * Only when both checks pass does it ask AccountManager to log in with argument 2 and show the
 * login progress dialog. Otherwise it shows a toast for whichever check failed.
 */
package com.garmetro.map.activity;

import android.content.DialogInterface;
import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.manager.AccountManager;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

final class MainActivity$9 implements DialogInterface.OnClickListener {
    final MainActivity activity;

    MainActivity$9(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        IWXAPI createWXAPI = WXAPIFactory.createWXAPI(this.activity.getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
        if (!createWXAPI.isWXAppInstalled()) {
            Toast.makeText(CKMapApplication.getContext(), R.string.we_chat_not_install, 0).show();
        } else if (createWXAPI.isWXAppSupportAPI()) {
            AccountManager.getInstance().loginWechat(2);
            this.activity.showProgressDialog("wx_login_progress_dialog", this.activity.getString(R.string.login_tips));
        } else {
            Toast.makeText(CKMapApplication.getContext(), R.string.login_failed_we_chat_not_support, 0).show();
        }
    }
}
