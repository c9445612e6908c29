package com.garmetro.map.activity.post;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.standin.server.StandinServer;
import com.garmetro.map.manager.account.BaseLoginHandler;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared steps of the post and area tests: waiting, finding views, signing in, a photo album. */
public final class PostsTestSupport {
    private PostsTestSupport() {
    }

    /** The app as the launcher leaves it: stand-in server up, start-up done (screens then build themselves). */
    public static void appStarted() {
        StandinServer.ensureStarted();
        CKMapApplication.isDebugBuild = true;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT in " + t.getName()); e.printStackTrace(System.out); });
    }

    /** Runs the main looper (and gives the stand-in server time) until the condition holds. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(25);
        }
        assertTrue("timed out waiting: " + what, condition.call());
    }

    /** Runs what the main looper has due within the next 300 ms (clicks are then far enough apart for the app's single-click guard). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }

    /** Signs in through WeChat as the app does (the stand-in answers through the app's handler). */
    public static void signIn() throws Exception {
        if (!AccountManager.getInstance().isLoggedIn()) {
            AccountManager.getInstance().loginWithWechat(BaseLoginHandler.LoginPurpose.Normal, false);
            idle();
            // WeChat answers through the app's entry activity.
            android.content.Intent answer = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (answer != null && !answer.getComponent().getClassName().endsWith(".wxapi.WXEntryActivity")) {
                answer = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            assertTrue("WeChat answered", answer != null);
            Robolectric.buildActivity(com.garmetro.map.wxapi.WXEntryActivity.class, answer).setup();
            waitUntil("signed in", () -> AccountManager.getInstance().isLoggedIn());
        }
    }

    /** The first shown TextView under root whose text is exactly the given one. */
    public static TextView text(View root, String text) {
        for (TextView view : views(root, TextView.class)) {
            if (text.contentEquals(view.getText())) return view;
        }
        return null;
    }

    /**
     * Taps the view as a finger would: a list row is clicked through its list, otherwise the view
     * or its nearest clickable ancestor handles the click.
     */
    public static void tap(View view) {
        View child = view;
        for (android.view.ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            if (parent instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
            child = (View) parent;
        }
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        idle();
    }

    public static boolean shows(Activity activity, String text) {
        return text(activity.getWindow().getDecorView(), text) != null;
    }

    /** Shown views of the given type under root, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, out);
        }
    }

    /** The device's photo album: MediaStore images answered from the given files, one bucket. */
    public static void photoAlbum(File... photos) {
        MediaProvider.photos = photos;
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** What MediaStore answers on the device: the image rows of the album's files. */
    public static final class MediaProvider extends ContentProvider {
        static File[] photos = new File[0];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATE_MODIFIED};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (int i = 0; i < photos.length; i++) {
                cursor.addRow(new Object[]{i + 1, photos[i].getAbsolutePath(), "Camera", "1001", photos[i].lastModified() / 1000 + i});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
