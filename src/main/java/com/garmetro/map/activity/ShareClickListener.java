/*
 * Opens a bottom sheet with three share targets for the current pack when the share button is
 * clicked.
 */
package com.garmetro.map.activity;

import android.graphics.Color;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import com.garmetro.map.R;
import com.garmetro.map.view.BottomDialog;

final class ShareClickListener implements View.OnClickListener {
    final PoiPackDetailActivity activity;

    ShareClickListener(PoiPackDetailActivity poiPackDetailActivity) {
        this.activity = poiPackDetailActivity;
    }

    @Override
    public final void onClick(View v) {
        String desc = activity.entity.desc;
        // Empty descriptions fall back to the poi_pack_wechat_share string; the Weibo option
        // ignores this text and builds its own.
        if (TextUtils.isEmpty(desc)) {
            desc = activity.getString(R.string.poi_pack_wechat_share);
        }
        // Option wiring: 微信好友 uses WeChatTimelineShareListener, 微信朋友圈 uses
        // WeChatSessionShareListener, 新浪微博 uses WeiboShareOptionListener.
        BottomDialog dialog = new BottomDialog.Builder(activity)
              .setTitle("推荐给好友",
                    ContextCompat.getColor(activity, R.color.text_normal_black))
              .addOption("微信好友",
                    Color.BLUE, new WeChatTimelineShareListener(this, desc))
              .addOption("微信朋友圈",
                    Color.BLUE, new WeChatSessionShareListener(this, desc))
              .addOption("新浪微博",
                    Color.BLUE, new WeiboShareOptionListener(this))
              .create();
        dialog.show();
    }
}
