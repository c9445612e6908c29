/*
 * Background task that resends every stored event of each POI event class through
 * PoiEventRecordManager.sendAllEvents.
 */
package com.garmetro.map.manager;

import android.os.AsyncTask;

final class PoiEventSendTask extends AsyncTask {

    @Override
    protected final Object doInBackground(Object[] params) {
        for (Class<? extends PoiEventRecordManager.PoiEvent> eventClass : PoiEventRecordManager.PoiEvent.getEventClasses()) {
            PoiEventRecordManager.sendAllEvents(eventClass);
        }

        return null;
    }
}
