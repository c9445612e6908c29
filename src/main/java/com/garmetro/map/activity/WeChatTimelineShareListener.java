/*
 * Handles a WeChat option in the share sheet with the same checks as the session listener, but
 * passes true as the last share flag; an absent or unsupported WeChat only produces a toast.
 */
package com.garmetro.map.activity;

import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.network.NearbyPoiApi;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.BottomDialog;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

final class WeChatTimelineShareListener implements BottomDialog.OptionClickListener {
    final ShareClickListener shareListener;
    final String description;

    WeChatTimelineShareListener(ShareClickListener shareListener, String description) {
        this.shareListener = shareListener;
        this.description = description;
    }

    @Override
    public final void onOptionClick() {
        String appID = "YOUR_WECHAT_APP_ID";
        // A new API handle is created on every click, with signature checking turned on.
        IWXAPI api = WXAPIFactory.createWXAPI(shareListener.activity.getApplicationContext(), appID, true);
        if (!api.isWXAppInstalled()) {
            Toast.makeText(CKMapApplication.getContext(), R.string.we_chat_not_install, Toast.LENGTH_SHORT).show();
        } else if (!api.isWXAppSupportAPI()) {
            Toast.makeText(CKMapApplication.getContext(), R.string.share_failed_we_chat_not_support, Toast.LENGTH_SHORT).show();
        } else {
            // Link is baseUrl followed directly by the pack page path, pack_id and ck_from=wechat,
            // so baseUrl must end with a slash.
            CKUtil.shareWeChatWebPage(shareListener.activity.entity.title, description,
                    String.format("%1$spoi_pack/pack_web_view?pack_id=%2$s&ck_from=%3$s", AppConstants.baseUrl
                            , shareListener.activity.entity.pack_id, "wechat"), shareListener.activity.bitmap, true);

            NearbyPoiApi.sharePoiPack(shareListener.activity.entity.pack_id);
            // Raises the in-memory count and redraws it; the server is told separately via
            // sharePoiPack, and handleBack returns the changed entity.
            shareListener.activity.entity.shared_count++;
            shareListener.activity.sharedCountView.setText(shareListener.activity.getString(R.string.poi_pack_share_count, shareListener.activity.entity.shared_count));
        }
    }
}
