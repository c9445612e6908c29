package com.garmetro.map.activity.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.images.ImageShareInfoEntity;
import com.garmetro.map.standin.server.StandinServer;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.openapi.WeChatStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageShareActivityTest {

    @Before
    public void setUp() {
        StandinServer.ensureStarted();
        WeChatStandIn.reset();
        CKMapApplication.isDebugBuild = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }


    @Test
    public void theShareCardBuildsFromTheShareInfoAndSavesToTheGallery() throws Exception {
        Intent wallIntent = new Intent(RuntimeEnvironment.getApplication(), ImagesWallActivity.class).putExtra("ps_id", "preset_seoul");
        Bundle extras = new Bundle();
        extras.putSerializable("request_mode", ImagesWallActivity.RequestMode.PRESET);
        wallIntent.putExtras(extras);
        ImagesWallActivity host = Robolectric.buildActivity(ImagesWallActivity.class, wallIntent).setup().get();

        ImageShareActivity.tryOpenImageShareActivity("img_001", "image", host);
        Intent[] share = new Intent[1];
        ImagesWallActivityTest.waitUntil("the share info", () -> (share[0] = shadowOf(host).getNextStartedActivity()) != null
                && ImageShareActivity.class.getName().equals(share[0].getComponent().getClassName()));
        ImageShareInfoEntity info = (ImageShareInfoEntity) share[0].getSerializableExtra("image_share_info_key");
        assertEquals("分享「景福宫」给朋友", info.getHint());
        // The custom text first, then the server's two texts.
        assertEquals(3, info.getTextCandidateEntityList().size());

        ImageShareActivity card = Robolectric.buildActivity(ImageShareActivity.class, share[0]).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        card.findViewById(R.id.taRight).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, card.findViewById(R.id.sharePreview).getVisibility());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        card.findViewById(R.id.btnSaveImage).performClick();
        File[] saved = new File(Environment.getExternalStorageDirectory(), "ckmap").listFiles();
        assertNotNull(saved);
        assertEquals(1, saved.length);
        Bitmap image = BitmapFactory.decodeFile(saved[0].getAbsolutePath());
        assertTrue(image.getWidth() > 0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // the same card to a WeChat friend
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        card.findViewById(R.id.btnShareToFriend).performClick();
        SendMessageToWX.Req sent = (SendMessageToWX.Req) WeChatStandIn.sentRequests().get(WeChatStandIn.sentRequests().size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene);
        assertTrue(sent.message.mediaObject instanceof WXImageObject);
    }
}
