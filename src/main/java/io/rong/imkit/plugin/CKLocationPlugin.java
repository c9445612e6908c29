/*
 * Adds a location button to the chat extension that opens a location picker for the current
 * conversation and sends the picked point as a location message. onClick opens the picker when
 * location and network-state permissions are granted, or requests them with code 0, and
 * onRequestPermissionResult resumes from there. The picker starts with code 1, and
 * onActivityResult reads the target, type, coordinates, snapshot path and thumbnail back from the
 * returned intent.
 */
package io.rong.imkit.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.chat.ChatLocationActivity;

import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.LocationMessage;

public class CKLocationPlugin implements IPluginModule, IPluginRequestPermissionResultCallback{

    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.rc_ext_plugin_location_selector);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string.rc_plugin_location);
    }

    /**
     * All three permissions are checked together; if any is missing, the extension requests them
     * and reports back to this plugin.
     */
    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE};
        boolean isGranted = PermissionCheckUtil.checkPermissions(currentFragment.getActivity(), permissions);
        if (isGranted) {
            openChatLocationActivity(currentFragment, extension);
        } else {
            extension.requestPermissionForPluginResult(permissions, 0, this);
        }
    }

    /**
     * The target and type go in under target_id and CONVERSATION_TYPE, the same keys
     * onActivityResult reads, so the picker must return them.
     */
    private void openChatLocationActivity(Fragment currentFragment, RongExtension extension) {
        if(currentFragment== null) return;
        if(extension == null) return;

        Intent intent = new Intent(currentFragment.getActivity(),ChatLocationActivity.class);
        String targetId = extension.getTargetId();
        Conversation.ConversationType conversationType = extension.getConversationType();
        intent.putExtra("target_id", targetId);
        intent.putExtra("CONVERSATION_TYPE", conversationType);
        extension.startActivityForPluginResult(intent, 1, this);
    }

    /**
     * Only RESULT_OK is handled, and requestCode is not checked. Missing lat or lng extras default
     * to 0. The snapshot path becomes the message extra, the thumb URI its image, and the location
     * name a fixed string resource. Private conversations also get a typing status carrying the
     * location message type name.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String targetId = data.getStringExtra("target_id");
            Conversation.ConversationType conversationType = (Conversation.ConversationType)data.getSerializableExtra("CONVERSATION_TYPE");
            double lati = data.getDoubleExtra("lat",0);
            double longi = data.getDoubleExtra("lng",0);
            String snapshotPath = data.getStringExtra("poi");
            Uri uri = (Uri)data.getParcelableExtra("thumb");
            LocationMessage content = LocationMessage.obtain(lati, longi,CKMapApplication.getContext().getResources().getString(R.string.chat_location_name), uri);
            content.setExtra(snapshotPath);
            Message message = Message.obtain(targetId, conversationType, content);
            RongIM.getInstance().sendLocationMessage(message, (String)null, (String)null, (IRongCallback.ISendMessageCallback)null);
            if(conversationType.equals(Conversation.ConversationType.PRIVATE)) {
                RongIMClient.getInstance().sendTypingStatus(conversationType, targetId, "RC:LBSMsg");
            }
        }
    }

    /**
     * Returns false for any request code other than 0, leaving it unhandled here. For 0 it
     * re-checks the permissions and either opens the picker or shows the extension's alert naming
     * those not granted, then returns true.
     */
    @Override
    public boolean onRequestPermissionResult(Fragment fragment, RongExtension rongExtension, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 0) {
            return false;
        }
        if (PermissionCheckUtil.checkPermissions(fragment.getActivity(), permissions)) {
            openChatLocationActivity(fragment, rongExtension);
        } else {
            rongExtension.showRequestPermissionFailedAlter(PermissionCheckUtil.getNotGrantedPermissionMsg(fragment.getActivity(), permissions, grantResults));
        }
        return true;
    }
}
