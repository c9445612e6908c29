// Stand-in for TedOnActivityResult (gun0912), not served by Maven Central in the version the code
// calls: starts the intent for a result through a small invisible proxy activity and hands the
// result to the listener.
package com.gun0912.tedonactivityresult;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gun0912.tedonactivityresult.listener.OnActivityResultListener;

public class TedOnActivityResult {
    private static OnActivityResultListener pending;
    private final Context context;
    private Intent intent;
    private OnActivityResultListener listener;

    private TedOnActivityResult(Context context) {
        this.context = context;
    }

    public static TedOnActivityResult with(Context context) {
        return new TedOnActivityResult(context);
    }

    public TedOnActivityResult setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    public TedOnActivityResult setListener(OnActivityResultListener listener) {
        this.listener = listener;
        return this;
    }

    public void startActivityForResult() {
        pending = listener;
        Intent proxy = new Intent(context, ProxyActivity.class);
        proxy.putExtra("intent", intent);
        if (!(context instanceof Activity)) proxy.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(proxy);
    }

    /** Starts the wrapped intent and passes its result on. Declared in the manifest. */
    public static class ProxyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                Intent target = getIntent().getParcelableExtra("intent");
                try {
                    startActivityForResult(target, 1);
                } catch (Exception e) {
                    deliver(Activity.RESULT_CANCELED, null);
                }
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            deliver(resultCode, data);
        }

        private void deliver(int resultCode, Intent data) {
            OnActivityResultListener l = pending;
            pending = null;
            finish();
            if (l != null) l.onActivityResult(resultCode, data);
        }
    }
}
