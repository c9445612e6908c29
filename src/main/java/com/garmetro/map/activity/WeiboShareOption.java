/*
 * Bottom-dialog option that shares the app's web page to Weibo. It builds a Weibo share API on
 * each click and checks two things in order: first that the Weibo app is installed, then that it
 * supports the share API. Each failure shows its own toast. Only when both checks pass does it
 * share, with the activity passed along, and log a share_app event of type weibo.
 */
package com.garmetro.map.activity;

import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.BottomDialog;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import java.util.HashMap;

final class WeiboShareOption implements BottomDialog.OptionClickListener {

    final SettingActivity activity;

    WeiboShareOption(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onOptionClick() {
        IWeiboShareAPI weiboShareAPI = WeiboShareSDK.createWeiboAPI(this.activity.getApplicationContext(), "YOUR_WEIBO_APP_KEY");
        if (!weiboShareAPI.isWeiboAppInstalled()) {
            Toast.makeText(CKMapApplication.getContext(), R.string.wei_bo_not_install, Toast.LENGTH_SHORT).show();
        } else if (!weiboShareAPI.isWeiboAppSupportAPI()) {
            Toast.makeText(CKMapApplication.getContext(), R.string.share_failed_wei_bo_not_support, Toast.LENGTH_SHORT).show();
        } else {
            // The title reuses the WeChat share title string, while the message uses the
            // Weibo-specific one.
            CKUtil.shareWeiboWebPage(this.activity.getString(R.string.wx_share_title),
                    this.activity.getString(R.string.wb_share_msg),
                    "https://maps.example",
                    BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.garmetro),
                    this.activity);
            HashMap<String, String> map = new HashMap<>(1);
            map.put("type", "weibo");
            Analytics.onEvent("share_app", map);
        }
    }
}
