/*
 * Clickable span that formats the camera center it was built with and passes that string to the
 * copy helper when tapped.
 */
package com.garmetro.map.view;

import android.text.style.ClickableSpan;
import android.view.View;

import com.garmetro.map.utils.CKUtil;
import com.mapbox.mapboxsdk.camera.CameraPosition;

final class CopyCameraCoordSpan extends ClickableSpan {

    final MapDebugView owner;
    /**
     * Captured when the page is built, so later camera moves do not change the copied value.
     */
    final CameraPosition position;

    CopyCameraCoordSpan(MapDebugView owner, CameraPosition position) {
        super();
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        String coordStr = CKUtil.latLngToFormatString(position.target.getLatitude(), position.target.getLongitude());
        CKUtil.copyText(coordStr, coordStr);
    }
}
