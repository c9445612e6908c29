package com.garmetro.map.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

/**
 * Finishes in onCreate, so starting it shows no screen and leaves nothing on the back stack.
 */
public class EmptyActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    public static void startEmptyActivity(Context context) {
        context.startActivity(new Intent(context, EmptyActivity.class));
    }

}
