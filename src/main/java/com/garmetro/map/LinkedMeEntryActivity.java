package com.garmetro.map;

import android.content.Intent;
import android.os.Bundle;

import com.garmetro.map.activity.BaseActivity;
import com.microquation.linkedme.android.LinkedME;
import com.microquation.linkedme.android.indexing.LMUniversalObject;
import com.microquation.linkedme.android.util.LinkProperties;

/**
 * Opened for LinkedMe deep links. It reads the link properties and universal object from the
 * intent extras, tolerating either one being absent, and then closes without showing any UI.
 */
public class LinkedMeEntryActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            LinkProperties lp = intent.getParcelableExtra("lmLinkProperties");
            LMUniversalObject lmUniversalObject = intent.getParcelableExtra("lmUniversalObject");
            // Builds debug messages that are not used further.
            if (lp != null) {
                String appTag = LinkedME.TAG;
                new StringBuilder("Channel ").append(lp.getChannel());
                String appTag1 = LinkedME.TAG;
                new StringBuilder("control params ").append(lp.getControlParams());
                String appTag2 = LinkedME.TAG;
                new StringBuilder("link(深度链接) ").append(lp.getLMLink());
            }
            if (lmUniversalObject != null) {
                String appTag = LinkedME.TAG;
                new StringBuilder("title ").append(lmUniversalObject.getTitle());
                String appTag2 = LinkedME.TAG;
                new StringBuilder("metadata ").append(lmUniversalObject.getMetadata());
            }
        }
        // Runs on every path, including a null intent, so this activity never stays on screen.
        finish();
    }
}
