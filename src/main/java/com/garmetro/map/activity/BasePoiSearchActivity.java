/*
 * Adds shared search-screen behaviour: an assistant HUD showing the customer-service portrait,
 * opening assistant chat tagged by the current search mode, and focus and keyboard control for
 * searchEditText. Subclasses must assign searchEditText and call initAssistantHud before
 * setSearchFocus or setAssistantHudVisible, because those use the fields directly.
 */
package com.garmetro.map.activity;

import android.view.View;
import android.widget.EditText;

import com.garmetro.map.R;
import com.garmetro.map.entity.chat.RcAccountEntity;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.view.main.MainUnreadAssistantHud;

public abstract class BasePoiSearchActivity extends BaseStatelessActivity {

    public KeySearchMode searchMode;
    protected MainUnreadAssistantHud assistantHud;
    public EditText searchEditText;

    public enum KeySearchMode { NORMAL, NAME, ADDRESS, LATLNG }

    protected final void initAssistantHud() {
        // Finds the HUD in the current content, so this must run after setContentView. A null
        // account passes a null avatar to refreshIcon.
        assistantHud = (MainUnreadAssistantHud) this.findViewById(R.id.assistantHud);
        assistantHud.setNewMessageVisible(false);
        assistantHud.setBackgroundResourceId(R.drawable.assistant_reminder_right_bg);
        RcAccountEntity rcAccountEntity = ChatManager.getInstance().getRcAccountEntity();
        String assistantAvatar = rcAccountEntity == null ? null : rcAccountEntity.customService.csPortrait;
        assistantHud.refreshIcon(assistantAvatar);
        assistantHud.refreshAssistantName(getString(R.string.assistant_hud_text));
    }

    protected final void setAssistantHudVisible(boolean visible) {
        this.assistantHud.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected final void openAssistantChat() {
        // NORMAL maps to SEARCH_POI; every other mode, including a null searchMode, maps to
        // SEARCH_POI_FOR_MORE.
        ChatManager.getInstance().startAssistantChat(
                this,
                this.searchMode == KeySearchMode.NORMAL ?
                    ChatManager.ChatFrom.SEARCH_POI :
                    ChatManager.ChatFrom.SEARCH_POI_FOR_MORE
        );
    }

    protected final void setSearchFocus(boolean focus) {
        if (focus) {
            searchEditText.setFocusable(true);
            // requestFocus fails in touch mode unless the view is focusable in touch mode. The
            // false branch clears only plain focusability.
            searchEditText.setFocusableInTouchMode(true);
            searchEditText.requestFocus();
            showKeyboard(searchEditText);
        } else {
            searchEditText.setFocusable(false);
            searchEditText.clearFocus();
            hideKeyboard(searchEditText);
        }
    }

    protected abstract void setSearchMode(KeySearchMode type);
}
