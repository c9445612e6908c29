/*
 * Runs when the user agrees to the privacy policy and terms. It records them as seen, then goes
 * straight to the main screen without showing a launch ad.
 */
package com.garmetro.map.activity;

import com.garmetro.map.fragment.PpAndTosAuthorizationFragment;
import com.garmetro.map.manager.AppPreferences;

final class PrivacyAgreeListener implements PpAndTosAuthorizationFragment.OnAgreeListener {

    final WelcomeActivity activity;

    PrivacyAgreeListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAgreeBtnClicked() {
        AppPreferences.setPPAndTosAsWatched();
        this.activity.clearInputMethodViewReferences();
    }
}
