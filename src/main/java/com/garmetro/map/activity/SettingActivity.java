/*
 * Settings screen with a back button and three items: open the app's store page, share the app
 * through a bottom dialog, or open the about screen. One click listener serves all four views and
 * dispatches on view id. The about item shows a new mark when an app upgrade is available. That
 * mark is set at creation and refreshed on each published AppConfigChanged event; the activity
 * subscribes to those events on create and unsubscribes on destroy.
 */
package com.garmetro.map.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.BottomDialog;
import com.garmetro.map.view.MyItemView;
import com.garmetro.map.view.TextAwesome;

public class SettingActivity extends BaseStatelessActivity implements EventObserver {

    private TextAwesome titleBackButton;
    private MyItemView marketItem;
    private MyItemView shareItem;
    private MyItemView aboutItem;
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public final void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.awesomeTitleBack:
                    onBackPressed();
                    break;
                case R.id.myItemMarket:
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.garmetro.map"));
                    // Checks that some app can handle the market link before starting it, because
                    // startActivity would otherwise throw. With no such app, a short toast is
                    // shown instead.
                    if(intent.resolveActivity(getPackageManager()) != null){
                        startActivity(intent);
                    }else{
                        Toast.makeText(SettingActivity.this, "没有发现应用市场", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.myItemShare:
                    showShareDialog();
                    break;
                case R.id.myItemAbout:
                    Intent aboutIntent = new Intent(SettingActivity.this, AboutUsActivity.class);
                    startActivity(aboutIntent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each option receives this activity and uses it for strings and resources; the Weibo option
     * also uses it as the sharing host.
     */
    private void showShareDialog() {
        new BottomDialog.Builder(SettingActivity.this)
                .setTitle("推荐给好友", ContextCompat.getColor(SettingActivity.this, R.color.text_normal_black))
                .addOption("微信好友", Color.BLUE, new WeChatFriendShareOption(SettingActivity.this))
                .addOption("微信朋友圈", Color.BLUE, new WeChatMomentsShareOption(SettingActivity.this))
                .addOption("新浪微博", Color.BLUE, new WeiboShareOption(SettingActivity.this))
                .create()
                .show();
    }

    private void refreshAboutNewMark() {
        aboutItem.setHasNew(CKUtil.canUpgradeAppVersion());
    }

    /**
     * Only AppConfigChanged is handled; other event types are ignored.
     */
    @Override
    public void onObserverEvent(String type, Object value){
        switch (type) {
            case "AppConfigChanged":
                refreshAboutNewMark();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onInternalCreate(Bundle savedInstanceState) {
        // Switches the status bar to white for this screen; onInternalDestroy puts back the
        // primary color.
        CKUtil.setStatusBarColor(getWindow(), Color.WHITE, true);
        setContentView(R.layout.activity_setting);
        titleBackButton = findViewById(R.id.awesomeTitleBack);
        marketItem = findViewById(R.id.myItemMarket);
        shareItem = findViewById(R.id.myItemShare);
        aboutItem = findViewById(R.id.myItemAbout);
        refreshAboutNewMark();
        // Config changes published while the screen is open update the new mark through this
        // subscription.
        EventPublisher.addObserver(this, "AppConfigChanged");
        marketItem.setOnClickListener(clickListener);
        shareItem.setOnClickListener(clickListener);
        aboutItem.setOnClickListener(clickListener);
        titleBackButton.setOnClickListener(clickListener);
    }

    @Override
    protected final void onInternalDestroy() {
        EventPublisher.removeObserver(this);
        CKUtil.setStatusBarColor(getWindow(), getResources().getColor(R.color.primary_color), false);
    }

}
