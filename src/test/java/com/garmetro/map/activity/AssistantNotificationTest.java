package com.garmetro.map.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.main.MainActivity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.view.AssistantNotificationView;

import io.rong.imlib.cloud.IMCloud;
import io.rong.imlib.model.Conversation;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssistantNotificationTest {

    @Before
    public void setUp() throws Exception {
        StartTestSupport.freshProcess();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static AssistantNotificationView banner(View v) {
        if (v instanceof AssistantNotificationView) return (AssistantNotificationView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AssistantNotificationView found = banner(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aMessageFromTheAssistantShowsABannerThatOpensTheChat() throws Exception {
        MainActivity main = StartTestSupport.startToMainScreen(false);
        // The user has picked a city, and this device's chat account is connected.
        waitFor(() -> AreasManager.getCityEntity("shouer") != null);
        MainMapStatusManager.getMapModeStatus().setCityCode("shouer", null);
        waitFor(() -> MainMapStatusManager.hasEverSelectedCity() && ChatManager.getInstance().getRcAccountEntity() != null);
        String me = ChatManager.getInstance().getRcAccountEntity().rcId;
        String csId = ChatManager.getInstance().getRcAccountEntity().customService.csId;

        IMCloud.post(csId, Conversation.ConversationType.PRIVATE.getValue(), me, "RC:TxtMsg",
                "{\"content\":\"首尔今天有雨，记得带伞\",\"extra\":\"{\\\"show_notif\\\":true}\"}");
        waitFor(() -> banner(main.getWindow().getDecorView()) != null);

        AssistantNotificationView banner = banner(main.getWindow().getDecorView());
        assertEquals("首尔今天有雨，记得带伞", ((TextView) banner.findViewById(R.id.tvAssistantNotiMessage)).getText().toString());
        StartTestSupport.tap(banner);
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(chat.getData().toString().startsWith("rong://com.garmetro.map/conversation/private"));
    }
}
