/*
 * Static helpers that open InternetConnectionActivity with the given text passed as the "MSG"
 * extra; the other method has an empty body.
 */
package kr.telvimex.hcecard.util;

import android.content.Context;
import android.content.Intent;

import kr.telvimex.tcohce.Activity.InternetConnectionActivity;

public final class ConnectionAlerts {

    public static void showConnectionMessage(Context context, String message) {
        Intent intent = new Intent(context, InternetConnectionActivity.class);
        // The new-task flag lets this start an activity from a context that is not an Activity,
        // such as a service or the application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("MSG", message);
        context.startActivity(intent);
    }

    public static void doNothing(Context context) {

    }
}
