/*
 * Shows a consent screen for the privacy policy and terms of service with agree and disagree
 * buttons. The consent text gets two clickable spans, found by searching for each phrase, and each
 * span opens its document in a web activity. Agree is passed on to OnAgreeListener; disagree only
 * shows an alert saying consent is required, and the screen stays open.
 */
package com.garmetro.map.fragment;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;

public final class PpAndTosAuthorizationFragment extends BaseFragment {
    private OnAgreeListener eventListener;
    /**
     * One SingleClickListener serves both buttons; agree with no listener set does nothing.
     */
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public final void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.btnAgree:
                    if (eventListener != null) {
                        eventListener.onAgreeBtnClicked();
                    }
                    break;
                case R.id.btnDisagree:
                    showAgreementDialog();
                    break;
            }
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_pp_and_tos_authorization, container, false);

        view.findViewById(R.id.btnAgree).setOnClickListener(this.clickListener);
        view.findViewById(R.id.btnDisagree).setOnClickListener(this.clickListener);

        TextView textView = (TextView) view.findViewById(R.id.tvPPAndTosText);
        // LinkMovementMethod is what delivers taps to the ClickableSpans; the highlight colour
        // tints a span while it is pressed.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(getResources().getColor(R.color.color_3385ff_18));

        String text = this.getResources().getString(R.string.pp_and_tos_text);
        SpannableString spannableString = new SpannableString(text);
        String privacyPolicy = this.getResources().getString(R.string.privacy_policy);
        // indexOf finds only the first occurrence. If the text lacks the phrase (-1), no span is
        // added and it stays plain text. Example: phrase at index 10 with length 4 spans 10 to 14.
        int posPrivacyPolicy = text.indexOf(privacyPolicy);
        if (posPrivacyPolicy >= 0) {
            // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge outside the link.
            spannableString.setSpan(new PrivacyPolicyClickableSpan(this), posPrivacyPolicy, posPrivacyPolicy + privacyPolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        String termsOfService = this.getResources().getString(R.string.terms_of_service);
        int posTermsOfService = text.indexOf(termsOfService);
        if (posTermsOfService >= 0) {
            spannableString.setSpan(new TermsOfServiceClickableSpan(this), posTermsOfService, posTermsOfService + termsOfService.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannableString);

        return view;
    }

    /**
     * Applies to the given view the same button listeners and link spans that onCreateView sets
     * up.
     */
    private void setupViews(View view) {
        view.findViewById(R.id.btnAgree).setOnClickListener(this.clickListener);
        view.findViewById(R.id.btnDisagree).setOnClickListener(this.clickListener);

        TextView textView = (TextView) view.findViewById(R.id.tvPPAndTosText);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(getResources().getColor(R.color.color_3385ff_18));

        String text = this.getResources().getString(R.string.pp_and_tos_text);
        SpannableString spannableString = new SpannableString(text);
        String privacyPolicy = this.getResources().getString(R.string.privacy_policy);
        int posPrivacyPolicy = text.indexOf(privacyPolicy);
        if (posPrivacyPolicy >= 0) {
            spannableString.setSpan(new PrivacyPolicyClickableSpan(this), posPrivacyPolicy, posPrivacyPolicy + privacyPolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        String termsOfService = this.getResources().getString(R.string.terms_of_service);
        int posTermsOfService = text.indexOf(termsOfService);
        if (posTermsOfService >= 0) {
            spannableString.setSpan(new TermsOfServiceClickableSpan(this), posTermsOfService, posTermsOfService + termsOfService.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannableString);
    }

    public final void setEventListener(OnAgreeListener listener) {
        this.eventListener = listener;
    }

    private void showAgreementDialog() {
        // Returns without a dialog when the fragment is not attached to an activity.
        if (this.getActivity() == null) {
            return;
        }
        String title = null;
        String message = "您需要同意隐私政策与服务条款，才能继续使用我们的产品及服务。";
        String positiveButtonText = "我知道了";
        boolean showPositive = true;
        // Builds an untitled dialog whose only button text is the positive one, telling the user
        // that both documents must be accepted to continue.
        CKUtil.showAlertDialog(CKUtil.createCommonDialog(title, message, null, positiveButtonText, false, showPositive, this.getActivity(), null, null));
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Notified when the user taps agree.
     */
    public interface OnAgreeListener {
        void onAgreeBtnClicked();
    }
}
