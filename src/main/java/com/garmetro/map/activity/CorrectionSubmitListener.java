package com.garmetro.map.activity;

import android.content.DialogInterface;

import com.garmetro.map.network.ReportApi;

import java.util.HashMap;

/**
 * Sends the text of the correction dialog, with the POI's id and position, to the server.
 */
final class CorrectionSubmitListener implements DialogInterface.OnClickListener {
    final PoiDetailActivity activity;

    CorrectionSubmitListener(PoiDetailActivity poiDetailActivity) {
        this.activity = poiDetailActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pid", this.activity.poiProperties.id);
        params.put("lat", String.valueOf(this.activity.geometry.lat()));
        params.put("lng", String.valueOf(this.activity.geometry.lng()));
        ReportApi.reportMessage("poi_correction", PoiDetailActivity.correctionEditText.getText().toString(), params);
    }
}
