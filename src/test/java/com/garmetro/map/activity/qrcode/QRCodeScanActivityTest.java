package com.garmetro.map.activity.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.garmetro.map.activity.post.PostsTestSupport.signIn;
import static com.garmetro.map.activity.post.PostsTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.CKWebActivity;
import com.garmetro.map.activity.StartTestSupport;
import com.garmetro.map.standin.server.StandinServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeScanActivityTest {

    @Before
    public void setUp() {
        StandinServer.ensureStarted();
        CKMapApplication.isDebugBuild = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A photo in the album holding the QR code of text. */
    private static File qrPhoto(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album_qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Opens the scanner as MapModeFragment does, confirms the first-launch reminder and picks the photo from the album. */
    private static QRCodeScanActivity pickFromAlbum(File photo) {
        QRCodeScanActivity scanner = Robolectric.buildActivity(QRCodeScanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QRCodeScanActivity.class)).setup().get();
        // The first launch shows the recognition reminder; scanning starts once it is confirmed.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        scanner.findViewById(R.id.reminderConfirmedBtn).performClick();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        scanner.findViewById(R.id.buttonTitleRight).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(scanner).getNextStartedActivity();
        shadowOf(scanner).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        return scanner;
    }

    /** The screen the scanner opens once the server has answered for its code. */
    private static Intent nextStarted(QRCodeScanActivity scanner) throws Exception {
        Intent page = null;
        for (int i = 0; i < 300 && page == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            page = shadowOf(scanner).getNextStartedActivity();
            Thread.sleep(20);
        }
        return page;
    }

    /** An hqmy_wifi: code from the album opens the welfare page of that device, whose prize a signed-in user receives once. */
    @Test
    public void aWifiCodeFromTheAlbumOpensTheWelfarePage() throws Exception {
        signIn();
        QRCodeScanActivity scanner = pickFromAlbum(qrPhoto("hqmy_wifi:dev_42"));
        Intent page = nextStarted(scanner);
        assertEquals(ActivityActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(scanner.isFinishing());
        // the page starts, asks the server for the scanned device's welfare and shows it
        ActivityActivity welfare = Robolectric.buildActivity(ActivityActivity.class, page).setup().get();
        Predicate<String> asked = r -> r.matches("GET /api/get_activity_welfare\\?(.*&)?device_code=dev_42(&.*)?");
        TextView receive = welfare.findViewById(R.id.tvWelfareReceive);
        TextView count = welfare.findViewById(R.id.tvReceiveCount);
        waitUntil("welfare shown", () -> receive.getVisibility() == View.VISIBLE);
        assertTrue(StandinServer.requestLog().stream().anyMatch(asked));
        assertEquals("明洞WiFi蛋福利", ((TextView) welfare.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("领取", receive.getText().toString());
        assertEquals("已有2位稀客领奖", count.getText().toString());
        // receiving (confirmed) reloads the page in its received state
        StartTestSupport.tap(receive);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("received", () -> receive.getText().toString().startsWith("已领取："));
        assertEquals("已有3位稀客领奖", count.getText().toString());
        // a second receipt is refused with the server's message
        StartTestSupport.tap(receive);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("refused", () -> "你已领取过该福利".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Without the camera the scanner offers the app's settings, where it can be allowed. */
    @Test
    public void withoutTheCameraTheScannerOffersTheAppsSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        QRCodeScanActivity scanner = Robolectric.buildActivity(QRCodeScanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QRCodeScanActivity.class)).setup().get();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        scanner.findViewById(R.id.reminderConfirmedBtn).performClick();
        // the user denies the camera when asked
        ShadowActivity.PermissionsRequest asked = shadowOf(scanner).getLastRequestedPermission();
        scanner.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        View settings = scanner.findViewById(R.id.tvSetting);
        assertTrue(settings.isShown());
        StartTestSupport.tap(settings);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(scanner).getNextStartedActivity().getAction());
    }

    @Test
    public void anAlbumImageWithoutACodeOffersToScanAgain() throws Exception {
        Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album_blank.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            blank.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        QRCodeScanActivity scanner = pickFromAlbum(photo);
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertTrue(!scanner.isFinishing());
    }

    @Test
    public void anAlbumImageWithAQrCodeIsDecodedSentToTheServerAndItsLinkOpens() throws Exception {
        String link = StandinServer.url() + "/event/7";
        File photo = qrPhoto(link);
        QRCodeScanActivity scanner = pickFromAlbum(photo);
        Intent page = nextStarted(scanner);
        assertTrue(StandinServer.requestLog().toString().replaceAll("GET /api/(?!scan)[^,]*", ""), page != null);
        assertEquals(CKWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(link, page.getData().getQueryParameter("url"));
        assertTrue(scanner.isFinishing());
    }
}
