/*
 * Dialog listener that opens the system app details settings page for this app. It builds the
 * package URI from the running package name, so the page always matches this installation.
 */
package com.garmetro.map.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class MainActivity$8 implements DialogInterface.OnClickListener {
    final MainActivity activity;

    MainActivity$8(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Uri parse = Uri.parse("package:" + this.activity.getPackageName());
        this.activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", parse));
    }
}
