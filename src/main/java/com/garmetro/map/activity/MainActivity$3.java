/*
 * Main menu chat button: opens the chat home page with a plain intent, then records the chat menu
 * click in analytics once the start has been requested.
 */
package com.garmetro.map.activity;

import android.content.Intent;
import android.view.View;

import com.garmetro.map.activity.chat.ChatHomePageActivity;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.SingleClickListener;

final class MainActivity$3 extends SingleClickListener {
    final MainActivity activity;

    MainActivity$3(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onSingleClick(View view) {
        Intent intent = new Intent(this.activity, ChatHomePageActivity.class);
        this.activity.startActivity(intent);
        Analytics.sendMainMenuClickedEvent("chat");
    }
}
