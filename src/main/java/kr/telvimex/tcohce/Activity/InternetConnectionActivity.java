/*
 * Raises a message passed in the MSG intent extra and then closes: it vibrates for 500 ms, builds
 * a custom toast view (a white layout holding an icon loaded from assets and black centered text),
 * cancels any toast still stored in CardService.mToast and shows the new one there. onCreate
 * always ends with finish(), with or without a message, so the activity itself never stays on
 * screen. showToast builds the same toast but creates the Toast object on a context the caller
 * supplies.
 */
package kr.telvimex.tcohce.Activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

import kr.telvimex.hcecard.util.ErrorReporter;
import kr.telvimex.tcohce.Service.CardService;

public class InternetConnectionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String msg = getIntent().getStringExtra("MSG");

        // With no MSG extra nothing is vibrated or shown; the activity just finishes.
        if(msg != null) {
            Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            // The vibration comes before the toast is built, so it happens even if building the
            // toast fails.
            vibrator.vibrate(500);
            try {
                LinearLayout toastLayout = new LinearLayout(this);
                toastLayout.setBackgroundColor(Color.WHITE);
                toastLayout.setGravity(Gravity.CENTER);
                // Padding and margins here are raw pixel values, not density-scaled dp.
                toastLayout.setPaddingRelative(10, 10, 10, 10);

                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                toastLayout.setLayoutParams(param);

                ImageView icon = new ImageView(this);
                param = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                param.setMargins(10, 10, 10, 10);
                icon.setLayoutParams(param);

                // Icon loading has its own try, so a missing or unreadable asset is reported and
                // the toast still shows with an empty icon view.
                try {
                    InputStream ims = getResources().getAssets().open("ic_em.png");
                    Drawable d = Drawable.createFromStream(ims, null);
                    icon.setImageDrawable(d);
                    ims.close();
                } catch (Exception ex) {
                    ErrorReporter.report(ex, "InternetConnectionActivity");
                }
                toastLayout.addView(icon);

                // The text view takes its content's width and the layout's full height, centered
                // beside the icon.
                TextView editTextMessage = new TextView(this);
                editTextMessage.setGravity(Gravity.CENTER);
                editTextMessage.setTextColor(Color.BLACK);

                param = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                editTextMessage.setLayoutParams(param);

                editTextMessage.setText(msg);
                toastLayout.addView(editTextMessage);

                // 기존 토스트가 보여지고 있다면 이를 폐기한다.
                if (CardService.mToast != null)
                    CardService.mToast.cancel();

                // 메시지 토스트를 보여준다.
                CardService.mToast = new Toast(this);
                // The new toast is kept in CardService's static field so the next message shown
                // this way can cancel it first; that reference outlives this finished activity.
                CardService.mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                CardService.mToast.setDuration(Toast.LENGTH_LONG);

                CardService.mToast.setView(toastLayout);
                CardService.mToast.show();
            }
            catch (Exception ex) {
                // Any failure while building or showing the toast is reported and swallowed, so
                // finish() below still runs.
                ErrorReporter.report(ex, "InternetConnectionActivity");
            }
        }

        // Placed outside the if, so the activity closes in every case.
        finish();
    }

    /**
     * The views are still built on this activity; only the Toast object uses the context passed
     * in.
     */
    private void showToast(Context context, String msg) {
        try {
            LinearLayout toastLayout = new LinearLayout(this);
            toastLayout.setBackgroundColor(Color.WHITE);
            toastLayout.setGravity(Gravity.CENTER);
            toastLayout.setPaddingRelative(10, 10, 10, 10);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            toastLayout.setLayoutParams(param);

            ImageView icon = new ImageView(this);
            param = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            param.setMargins(10, 10, 10, 10);
            icon.setLayoutParams(param);

            try {
                InputStream ims = getResources().getAssets().open("ic_em.png");
                Drawable d = Drawable.createFromStream(ims, null);
                icon.setImageDrawable(d);
                ims.close();
            } catch (Exception ex) {
                ErrorReporter.report(ex, "InternetConnectionActivity");
            }
            toastLayout.addView(icon);

            TextView editTextMessage = new TextView(this);
            editTextMessage.setGravity(Gravity.CENTER);
            editTextMessage.setTextColor(Color.BLACK);

            param = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            editTextMessage.setLayoutParams(param);

            editTextMessage.setText(msg);
            toastLayout.addView(editTextMessage);

            // 기존 토스트가 보여지고 있다면 이를 폐기한다.
            if (CardService.mToast != null)
                CardService.mToast.cancel();

            // 메시지 토스트를 보여준다.
            CardService.mToast = new Toast(context);
            CardService.mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            CardService.mToast.setDuration(Toast.LENGTH_LONG);

            CardService.mToast.setView(toastLayout);
            CardService.mToast.show();
        }
        catch(Exception ex) {
            ErrorReporter.report(ex, "InternetConnectionActivity");
        }
    }
}
