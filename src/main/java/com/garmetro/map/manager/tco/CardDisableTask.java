/*
 * Asks the card service library to disable the card and reports one result to a listener. A null
 * message means success; otherwise the message is the error text. When the library calls back off
 * the main thread, the result is posted to the main thread through DisableResultRunnable.
 */
package com.garmetro.map.manager.tco;

import android.content.Context;

import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import kr.telvimex.tcohce.Service.CardService;

public final class CardDisableTask extends BaseCardManager {

    private static final String TAG = "TCODisableTask";
    CardDisableListener listener;

    /**
     * Only CARDDISABLE messages are handled; every other message type is dropped.
     */
    private CallbackEvent callback = new CallbackEvent() {
        @Override
        public void callbackMethod(MESSAGE_TYPE type, boolean isSuccess, byte[] message, CardServiceError error) {
            switch (type) {
                case CARDDISABLE:
                    notifyDisableFinished(error);
                    break;
                default:
                    break;
            }
        }
    };

    private void notifyDisableFinished(CardServiceError error) {
        String errorMessage = null;
        // Both a null error and NO_CARD count as success, so the listener gets null. Any other
        // error passes its own message on.
        if (error != null && error != CardServiceError.NO_CARD) {
            errorMessage = error.getErrorMessage();
        }

        // A call that is already on the main thread is answered directly; any other call is posted
        // to mainHandler.
        if (isMainThread()) {
            listener.onDisableFinished(errorMessage);
        } else {
            mainHandler.post(new DisableResultRunnable(this, errorMessage));
        }
    }

    public final void start(CardDisableListener listener) {
        // Stored before the service is called, because both the callback path and
        // DisableResultRunnable read this field.
        this.listener = listener;
        Context context = getContext();
        CardService.setCardDisabled(context, callback);
    }

    public interface CardDisableListener {
        void onDisableFinished(String errorMessage);
    }
}
