package com.garmetro.map.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garmetro.map.R;
import com.garmetro.map.activity.StartTestSupport;
import com.garmetro.map.activity.WelcomeActivity;
import com.garmetro.map.activity.main.MainActivity;
import com.garmetro.map.manager.ChatManager;

import io.rong.push.notification.PushMessageReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    @Before
    public void setUp() throws Exception {
        StartTestSupport.freshProcess();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aTappedAssistantPushBeforeStartOpensWelcomeThenTheMainScreenAndTheAssistantChat() throws Exception {
        Intent push = new Intent(PushMessageReceiver.ACTION_CLICKED)
                .putExtra("conversationType", "PRIVATE")
                .putExtra("targetId", "cs_assistant")
                .putExtra("targetUserName", "城客小助手");
        new PushReceiver().onReceive(RuntimeEnvironment.getApplication(), push);

        Intent welcomeIntent = nextStarted();
        assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());
        assertEquals("rong", welcomeIntent.getData().getScheme());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
        // The chat account of this device arrives from the server.
        for (int i = 0; i < 200 && ChatManager.getInstance().getRcAccountEntity() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        StartTestSupport.tap(welcome.findViewById(R.id.btnAgree));

        // Robolectric hands started activities back last first: the chat comes after the main screen.
        Intent chat = nextStarted();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNotNull(chat);
        assertTrue(chat.getData().toString().startsWith("rong://com.garmetro.map/conversation/private"));
    }
}
