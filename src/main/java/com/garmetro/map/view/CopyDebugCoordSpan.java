/*
 * Clickable span that formats the shared debug coordinate and passes it to the copy helper when
 * tapped.
 */
package com.garmetro.map.view;

import android.text.style.ClickableSpan;
import android.view.View;

import com.garmetro.map.utils.CKUtil;

final class CopyDebugCoordSpan extends ClickableSpan {
    final MapDebugView owner;

    CopyDebugCoordSpan(MapDebugView owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Read at click time, so it reflects whichever debug page last set the static field.
        String coordStr = CKUtil.latLngToFormatString(MapDebugView.debugLatLng.getLatitude(), MapDebugView.debugLatLng.getLongitude());
        CKUtil.copyText(coordStr, coordStr);
    }
}
