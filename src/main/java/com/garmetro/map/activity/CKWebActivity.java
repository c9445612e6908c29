/*
 * Opens a web page in a SimpleWebFragment hosted by this activity. The static starters encode the
 * url, fragment class, title and more-options flag as query parameters of a garmetro URI set as
 * the intent data, plus an optional list of option types as an extra. On creation the activity
 * reuses a fragment restored under its tag, or builds one from the intent, and it hands back
 * presses to that fragment.
 */
package com.garmetro.map.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.garmetro.map.R;
import com.garmetro.map.fragment.web.SimpleWebFragment;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.CkWebMoreOptionView;

import java.io.Serializable;
import java.util.List;

public class CKWebActivity extends BaseStatelessActivity {

    private static final String WEB_FRAGMENT_TAG_KEY = "WEB_FRAGMENT_TAG";
    private SimpleWebFragment webFragment;

    public static void startGeneralActivity(Context context, String url, boolean isShowMoreOperation, String title) {
        // A null type list means no extras bundle is attached.
        startGeneralActivity(context, url, isShowMoreOperation, null, title);
    }

    public static void startGeneralActivity(Context context, String url, boolean isShowMoreOperation, List<CkWebMoreOptionView.Type> typeList, String title) {
        Uri uri = new Uri.Builder().scheme("garmetro").authority("com.garmetro.map")
                .appendQueryParameter("url", url)
                .appendQueryParameter("class", SimpleWebFragment.class.getName())
                .appendQueryParameter("title", title)
                .appendQueryParameter("isShowMoreOperation", String.valueOf(isShowMoreOperation))
                .build();
        startActivityWithUri(context, uri, typeList);
    }

    private static void startActivityWithUri(Context context, Uri uri, List<CkWebMoreOptionView.Type> typeList) {
        Intent intent = new Intent(context, CKWebActivity.class);
        intent.setData(uri);
        // The option list is stored under "key_type_list" only when one is given.
        if (typeList != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("key_type_list", (Serializable) typeList);
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onInternalCreate(Bundle savedInstanceState) {
        CKUtil.setStatusBarColor(this.getWindow(), Color.WHITE, true);

        setContentView(R.layout.activity_ck_web);

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // After recreation the fragment manager has already restored the tagged fragment, and
        // reusing it avoids building a second one.
        this.webFragment = (SimpleWebFragment) fragmentManager.findFragmentByTag(WEB_FRAGMENT_TAG_KEY);
        if (this.webFragment == null) {
            this.webFragment = SimpleWebFragment.createWebFragment(this.getIntent());
        }
        if (this.webFragment != null) {
            // Adding the fragment under the tag is what lets the lookup above find it after
            // recreation; if no fragment was obtained, the container stays empty.
            fragmentManager.beginTransaction().replace(R.id.container, this.webFragment, WEB_FRAGMENT_TAG_KEY).commit();
        }
    }

    @Override
    protected final void onInternalDestroy() {

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the activity closes on back only if the fragment
        // closes it, and back does nothing when there is no fragment.
        if (webFragment != null) {
            webFragment.onBackPressed();
        }
    }
}
