/*
 * Shows a web page with the contact-service entry visible, and starts the assistant chat tagged as
 * offline help.
 */
package com.garmetro.map.fragment.web;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.View;

import com.garmetro.map.manager.ChatManager;

public class OfflineFaqWebFragment extends SimpleWebFragment {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 开启联系客服
        contactServiceView.setVisibility(View.VISIBLE);
    }

    /**
     * Declared final, so subclasses cannot change the chat source.
     */
    @Override
    final void startChat() {
        openAssistantChat(ChatManager.ChatFrom.CS_OFFLINE_HELP);
    }
}
