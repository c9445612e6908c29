/*
 * Shows a full-screen pay screen with the card number and balance from CardManager, over the lock
 * screen and with the display kept on. onCreate takes a partial wake lock and registers a receiver
 * for screen-off and a pay-finish action; either broadcast, or the close button, finishes the
 * activity. onDestroy then releases the lock and unregisters the receiver.
 */
package kr.telvimex.tcohce.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.util.WakeLockHelper;
import com.garmetro.map.R;

public class PayModeActivity extends AppCompatActivity {
    private Context           context;
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // 윈도 타이틀을 제거한다.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Released in onDestroy; otherwise the 10-minute timeout in WakeLockHelper caps it.
        WakeLockHelper.acquireWakeLock(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                |WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                |WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // setContentView follows requestWindowFeature, which the framework only accepts before
        // content is set.
        setContentView(R.layout.activity_paymode);

        context = getApplicationContext();

        // 카드번호를 화면에 표시한다.
        CardManager cardManager = CardManager.getInstance();
        // A null manager leaves the number and balance views as the layout defines them.
        if(cardManager != null) {
            String cardNum = cardManager.getCounterString();
            int balance = cardManager.getBalance();

            TextView txtCardNum = findViewById(R.id.txt_cardnum);
            // Needs a counter string of at least 16 characters, or substring throws; e.g.
            // 0000111122223333 shows as 0000  1111  2222  3333.
            txtCardNum.setText(String.format("%s  %s  %s  %s",
                    cardNum.substring(0, 4),
                    cardNum.substring(4, 8),
                    cardNum.substring(8, 12),
                    cardNum.substring(12, 16)));

            // The pattern #,### groups thousands, e.g. 15000 becomes 15,000 and 0 stays 0.
            DecimalFormat formatter = new DecimalFormat("#,###");

            // 금액을 화면에 표시한다.
            TextView txtBalance = findViewById(R.id.txt_balance);
            txtBalance.setText(formatter.format(balance));
        }

        findViewById(R.id.btn_close).setOnClickListener
                (new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("com.tcodevice.card.pay.finish");
        // Registered here and unregistered in onDestroy, so each registration has exactly one
        // matching removal.
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        WakeLockHelper.releaseWakeLock();

        unregisterReceiver(receiver);
    }
}
