package com.garmetro.map.activity.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.chat.RcAccountEntity;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.standin.server.StandinServer;
import com.garmetro.map.utils.Installation;

import io.rong.imkit.RongIM;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A fresh chat manager connected to the IM stand-in under this test's device id. */
final class ChatTestSupport {
    private ChatTestSupport() {
    }

    static RcAccountEntity connectAsDevice() throws Exception {
        StandinServer.ensureStarted();
        // the welcome screen has run: the app's screens open themselves instead of sending it back there
        CKMapApplication.isDebugBuild = true;
        // a fresh install: a new device id, so a new chat account with nothing in it yet
        Field cachedId = Installation.class.getDeclaredField("cachedId");
        cachedId.setAccessible(true);
        cachedId.set(null, null);
        Field instance = ChatManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // the old manager goes with the old process: it no longer hears the IM's unread counts
        if (instance.get(null) != null) {
            RongIM.getInstance().removeUnReadMessageCountChangedObserver((ChatManager) instance.get(null));
        }
        instance.set(null, null);
        RongIM.getInstance().logout();
        ChatManager.Init();
        ChatManager.getInstance().connectByDeviceId();
        waitUntil(() -> RongIM.getInstance().getCurrentUserId() != null && ChatManager.getInstance().getRcAccountEntity() != null);
        return ChatManager.getInstance().getRcAccountEntity();
    }

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts an activity by the intent the app sent; closeAll() ends it after the test. */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The user leaves the screen (back): paused, stopped, destroyed. */
    static void close(Activity activity) {
        for (ActivityController<?> controller : new ArrayList<>(opened)) {
            if (controller.get() == activity) {
                opened.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    static void closeAll() {
        for (ActivityController<?> controller : new ArrayList<>(opened)) {
            try {
                close(controller.get());
            } catch (RuntimeException e) {
                opened.remove(controller);
            }
        }
    }

    /** Runs the main looper until the condition holds (server answers come from other threads). */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first shown view under root whose text is the given text, or null. */
    static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The conversation screen's message list (beside the input). */
    static ListView messageList(android.app.Activity conversation) {
        ViewGroup root = (ViewGroup) conversation.findViewById(com.garmetro.map.R.id.rc_extension).getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ListView) return (ListView) root.getChildAt(i);
        }
        return null;
    }

    /** Taps the last row of a list, as the user would. */
    static void clickLastRow(ListView list) {
        layout(list);
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
    }

    /** Lays the view out so its rows exist. */
    static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }
}
