/*
 * Bottom-dialog option that shares the app's web page to a WeChat friend when the WeChat app is
 * installed, and then logs a share_app event of type wxfriend. Without WeChat it shows a
 * not-installed toast.
 */
package com.garmetro.map.activity;

import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.BottomDialog;

import java.util.HashMap;

final class WeChatFriendShareOption implements BottomDialog.OptionClickListener {
    final SettingActivity activity;

    WeChatFriendShareOption(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onOptionClick() {
        if (WeChatManager.getWxAPI().isWXAppInstalled()) {
            // 微信好友
            CKUtil.shareWeChatWebPage(this.activity.getString(R.string.wx_share_title),
                    this.activity.getString(R.string.wx_share_msg),
                    "https://maps.example",
                    BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.garmetro),
                    true);
            // The single type entry fits capacity 1. The event is logged only after a share was
            // started, so the not-installed path records nothing.
            HashMap<String, String> map = new HashMap<>(1);
            map.put("type", "wxfriend");
            Analytics.onEvent("share_app", map);
        } else {
            // Uses the application context for the toast, so the toast does not depend on the
            // activity.
            Toast.makeText(CKMapApplication.getContext(), R.string.we_chat_not_install, Toast.LENGTH_SHORT).show();
        }
    }
}
