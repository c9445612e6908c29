/*
 * Fetches the status of a card through CardApi and hands it to a listener, either as a
 * RedeemCodeStatusEntity on success or as a code and message on failure. Both outcomes also carry
 * the cardId given at construction. start reports only to the listener passed into it; addObserver
 * and getListeners manage a separate set.
 */
package com.garmetro.map.manager.tco;

import com.garmetro.map.entity.nfc.RedeemCodeStatusEntity;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.CardApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import java.util.HashSet;
import java.util.Set;

import okhttp3.Request;

public final class CardStatusQueryTask extends BaseCardManager {

    /**
     * Because this is a HashSet, a listener added twice is held once.
     */
    Set<CardStatusListener> listeners = new HashSet<>();
    String cardId;

    CardStatusQueryTask(String cardId) {
        this.cardId = cardId;
    }

    public final void start(final CardStatusListener listener) {
        CardApi.getCardStatus(new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
                // Transport failures are mapped by the BaseCardManager helpers, so a missing
                // network gives "CN00" and any other exception gives "SERR".
                listener.onError(getErrorCode(e), getErrorMessage(e), CardStatusQueryTask.this.cardId);
            }

            @Override
            public void onResponse(CKHTTPJsonResponse resp) {
                if (resp.isRespOK()) {
                    // The whole data object is converted into the status entity.
                    RedeemCodeStatusEntity entity = resp.data.toJavaObject(RedeemCodeStatusEntity.class);
                    listener.onSuccess(entity, CardStatusQueryTask.this.cardId);
                } else {
                    listener.onError(getResponseCode(resp), getResponseMessage(resp), CardStatusQueryTask.this.cardId);
                }
            }
        });
    }
    
    public final void addObserver(CardStatusListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    final Set<CardStatusListener> getListeners() {
        // Returns the field itself, so callers that change the set change the task's set.
        return this.listeners;
    }

    public interface CardStatusListener {
        void onSuccess(RedeemCodeStatusEntity entity, String cardId);
        void onError(String code, String message, String cardId);
    }
}
