/*
 * Shows one tip explaining why an area could not be guessed, based on network state and the last
 * location read from LocationMonitor. refreshView checks the cases in a fixed order: no network,
 * then no location, then a location inside China, then any other location, which is shown as
 * coordinates. The no-network and no-location messages contain a tappable phrase. It opens either
 * the system settings or this app's details page, through static spans shared by all instances.
 * The tip is built when the view is created and rebuilt whenever it is made visible.
 */
package com.garmetro.map.view.area;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.manager.LocationToCityManager;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class AreaGuessFailedTipsView extends FrameLayout {

    private static final String TAG = "AreaGuessFailedTipsView";
    /**
     * Static, so one span object serves every instance; it reads the context from the clicked
     * view. NEW_TASK lets the details screen start even when that context is not an activity. If
     * the launch fails, the error is caught, shown as a short toast and logged.
     */
    private static ClickableSpan openAppDetailsSpan = new ClickableSpan() {
        @Override
        public final void onClick(View view) {
            try {
                Uri packageUri = Uri.parse("package:" + view.getContext().getPackageName());
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(view.getContext(), "打开设置失败", Toast.LENGTH_SHORT).show();
                CKUtil.logExceptionStacktrace(AreaGuessFailedTipsView.TAG, e);
            }
        }
    };
    /**
     * Opens the general system settings screen. A launch failure is handled the same way as in the
     * app-details span.
     */
    private static ClickableSpan openSettingsSpan = new ClickableSpan() {
        @Override
        public final void onClick(View view) {
            try {
                view.getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (Exception e) {
                Toast.makeText(view.getContext(), "打开设置失败", Toast.LENGTH_SHORT).show();
                CKUtil.logExceptionStacktrace(AreaGuessFailedTipsView.TAG, e);
            }
        }
    };
    private TextView tipsContent;

    public AreaGuessFailedTipsView(Context context) {
        this(context, null);
    }

    public AreaGuessFailedTipsView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AreaGuessFailedTipsView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        inflate(getContext(), R.layout.view_area_guess_failed, this);
        this.tipsContent = (TextView) findViewById(R.id.textTipsContent);
        // Builds the first tip at creation, from whatever network and location state exists at
        // that moment.
        refreshView();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Network and location can change while the view is hidden, so the message is rebuilt
        // each time it is shown.
        if (visibility == View.VISIBLE) {
            refreshView();
        }
    }

    private void refreshView() {
        LatLng latLng = LocationMonitor.getInstance().getLatLng();
        // Network is checked before location, so with no network and no location fix the user is
        // sent to general settings rather than to the app details page.
        if (!NetworkMonitor.getInstance().isNetworkOK()) {
            refreshClickableTextTipsContent(getResources().getString(R.string.activity_area_guess_setting_click_text), openSettingsSpan, getResources().getString(R.string.activity_area_guess_no_net, getResources().getString(R.string.activity_area_guess_setting_click_text)));
        } else if (latLng == null) {
            refreshClickableTextTipsContent(getResources().getString(R.string.activity_area_guess_setting_click_text), openAppDetailsSpan, getResources().getString(R.string.activity_area_guess_no_position, getResources().getString(R.string.activity_area_guess_setting_click_text)));
        } else if (LocationToCityManager.getInstance().isInChina(latLng)) {
            this.tipsContent.setText(R.string.activity_area_guess_in_china);
        } else {
            String latLngToDisplayFormatString = CKUtil.latLngToDisplayFormatString(latLng.getLatitude(), latLng.getLongitude());
            this.tipsContent.setText(getResources().getString(R.string.activity_area_guess_no_area, latLngToDisplayFormatString));
        }
    }

    /**
     * Makes the first occurrence of clickText inside message tappable, so message must contain
     * clickText. Example: clickText of 4 chars found at index 12 gives a span from 12 to 16. The
     * span is exclusive at both ends, so text inserted at its edges is not part of it.
     */
    private void refreshClickableTextTipsContent(String clickText, ClickableSpan clickableSpan, String message) {
        int start = message.indexOf(clickText);
        int end = clickText.length() + start;
        SpannableString spannableString = new SpannableString(message);
        spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what delivers taps to the ClickableSpan; without it the phrase
        // would render but not respond.
        this.tipsContent.setMovementMethod(LinkMovementMethod.getInstance());
        this.tipsContent.setText(spannableString);
    }
}
