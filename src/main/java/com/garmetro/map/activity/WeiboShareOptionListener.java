/*
 * Handles the Weibo option in the share sheet: if the Weibo app is installed and supports the API,
 * it shares the pack page and records the share, otherwise it shows a toast. Unlike the WeChat
 * listeners it ignores the sheet's description.
 */
package com.garmetro.map.activity;

import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.network.NearbyPoiApi;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.BottomDialog;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

final class WeiboShareOptionListener implements BottomDialog.OptionClickListener {
    final ShareClickListener shareListener;

    WeiboShareOptionListener(ShareClickListener shareListener) {
        this.shareListener = shareListener;
    }

    @Override
    public final void onOptionClick() {
        //to weibo share
        String appID = "YOUR_WEIBO_APP_ID";
        // A fresh share API handle per click, bound to the application context.
        IWeiboShareAPI api = WeiboShareSDK.createWeiboAPI(shareListener.activity.getApplicationContext(), appID);
        if (!api.isWeiboAppInstalled()) {
            Toast.makeText(CKMapApplication.getContext(), R.string.wei_bo_not_install, Toast.LENGTH_SHORT).show();
        } else if (!api.isWeiboAppSupportAPI()) {
            Toast.makeText(CKMapApplication.getContext(), R.string.share_failed_wei_bo_not_support, Toast.LENGTH_SHORT).show();
        } else {
            // The description is the poi_pack_weibo_share string formatted with the title, the
            // link ends with ck_from=weibo, and the activity itself is passed as the last
            // argument.
            CKUtil.shareWeiboWebPage(shareListener.activity.entity.title, shareListener.activity.getString(R.string.poi_pack_weibo_share,
                    shareListener.activity.entity.title), String.format("%1$spoi_pack/pack_web_view?pack_id=%2$s&ck_from=%3$s",
                    AppConstants.baseUrl, shareListener.activity.entity.pack_id, "weibo"), shareListener.activity
                    .bitmap, shareListener.activity);
            NearbyPoiApi.sharePoiPack(shareListener.activity.entity.pack_id);
            // Same bookkeeping as the WeChat paths: report to the server, bump the local count and
            // refresh its text.
            shareListener.activity.entity.shared_count++;
            shareListener.activity.sharedCountView.setText(shareListener.activity.getString(R.string.poi_pack_share_count, shareListener.activity
                    .entity.shared_count));
        }
    }
}
