package com.garmetro.map.activity.chat;

import static com.garmetro.map.activity.chat.ChatTestSupport.findText;
import static com.garmetro.map.activity.chat.ChatTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import com.garmetro.map.R;
import com.garmetro.map.entity.chat.RcAccountEntity;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.mapbox.CKMapContainer;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;

import io.rong.imlib.cloud.IMCloud;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.LocationMessage;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatLocationTest {

    private Application app;
    private RcAccountEntity account;

    @After
    public void tearDown() {
        ChatTestSupport.closeAll();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE);
        account = ChatTestSupport.connectAsDevice();
    }

    @Test
    public void aPickedPlaceIsSentAsALocationMessageAndOpensAgainInViewMode() {
        ChatManager.getInstance().startAssistantChat(app, ChatManager.ChatFrom.MAIN_VIEW);
        Activity conversation = ChatTestSupport.open(ConversationActivity.class, shadowOf(app).getNextStartedActivity());

        // the input's location button opens the picker for this conversation
        findText(conversation.getWindow().getDecorView(), app.getString(R.string.rc_plugin_location)).performClick();
        ShadowActivity.IntentForResult request = shadowOf(conversation).getNextStartedActivityForResult();
        shadowOf(app).clearNextStartedActivities();
        assertEquals(ChatLocationActivity.class.getName(), request.intent.getComponent().getClassName());

        ChatLocationActivity picker = ChatTestSupport.open(ChatLocationActivity.class, request.intent);
        CKMapContainer map = picker.findViewById(R.id.mapContainer);
        waitUntil(() -> map.getMapboxMap() != null);
        LatLng place = new LatLng(37.5796, 126.977);
        // the user pans to the place and sends it: the picker hides the position dot and
        // snapshots the map once two frames are drawn
        map.getMapboxMap().moveCamera(CameraUpdateFactory.newLatLng(place));
        waitUntil(() -> true);
        picker.findViewById(R.id.confirm).performClick();
        waitUntil(picker::isFinishing);

        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Uri thumb = result.getParcelableExtra(ChatLocationActivity.EXTRA_THUMB);
        // the thumbnail is the middle of the map, 408 px wide, as a PNG file
        assertEquals(408, BitmapFactory.decodeFile(new File(thumb.getPath()).getPath()).getWidth(), 1);

        shadowOf(conversation).receiveResult(request.intent, Activity.RESULT_OK, result);
        waitUntil(() -> lastMessageSeenByAssistant() != null && lastMessageSeenByAssistant().getContent() instanceof LocationMessage);
        LocationMessage sent = (LocationMessage) lastMessageSeenByAssistant().getContent();
        assertEquals(place.getLatitude(), sent.getLat(), 1e-6);
        assertEquals(place.getLongitude(), sent.getLng(), 1e-6);
        assertEquals(thumb, sent.getImgUri());

        // tapping the message in the conversation opens it again, read-only
        ChatTestSupport.clickLastRow(ChatTestSupport.messageList(conversation));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatLocationActivity.class.getName(), view.getComponent().getClassName());
        ChatLocationActivity viewer = ChatTestSupport.open(ChatLocationActivity.class, view);
        CKMapContainer viewerMap = viewer.findViewById(R.id.mapContainer);
        waitUntil(() -> viewerMap.getMapboxMap() != null && viewer.findViewById(R.id.confirm).getVisibility() == View.GONE);
        assertEquals(View.GONE, viewer.findViewById(R.id.selectImage).getVisibility());
        waitUntil(() -> Math.abs(viewerMap.getMapboxMap().getCameraPosition().target.getLatitude() - place.getLatitude()) < 1e-6);
    }

    private Message lastMessageSeenByAssistant() {
        List<Message> messages = IMCloud.messagesOf(account.customService.csId, Conversation.ConversationType.PRIVATE, account.rcId);
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

}
