/*
 * Clickable span over the privacy-policy phrase in the consent text. A tap opens the privacy
 * policy URL, with a from=agreement parameter, in a web activity. It is drawn in a fixed link
 * colour without an underline.
 */
package com.garmetro.map.fragment;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKWebActivity;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.network.BaseRequest;

import java.util.HashMap;

final class PrivacyPolicyClickableSpan extends ClickableSpan {
    final PpAndTosAuthorizationFragment fragment;

    PrivacyPolicyClickableSpan(PpAndTosAuthorizationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View widget) {
        // A detached fragment has no context to start the activity from, so the tap is dropped.
        if (this.fragment.getContext() == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>(1);
        params.put("from", "agreement");
        String url = BaseRequest.getRequestUrl(AppConstants.URL_PRIVACY_POLICY, params);
        CKWebActivity.startGeneralActivity(this.fragment.getContext(), url, false, null);
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        // Replaces ClickableSpan's default link styling: fixed colour, underline off.
        ds.setColor(this.fragment.getResources().getColor(R.color.color_5D91F4));
        ds.setUnderlineText(false);
    }
}
