/*
 * Recovers the account's card. It first refuses if TCOManager still holds a card waiting to be
 * disabled. Otherwise it asks the server for card info with CardApi.getCardInfo and runs
 * TcoPersoTask with the returned cid. When the server reported no card but the caller ignored that
 * check, it sends the personalized data back with CardApi.updateCardInfo. Results go to the
 * RecoverCallback on the main thread, using mainHandler and isMainThread from BaseCardManager; the
 * one exception is the immediate pending-disable failure. A second start on the same instance
 * replaces the stored callback, so results from an earlier run would then reach the newer
 * callback.
 */
package com.garmetro.map.manager.tco;

import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.CardApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;

import okhttp3.Request;

public final class CardRecoveryTask extends BaseCardManager {

    /**
     * Error code passed to onRecoverFailed, with an empty message, when TCOManager still has a
     * card disable queued.
     */
    private static final String ERROR_CODE_PENDING_DISABLE = "3000";
    private static final String TAG = "TCORecoveryCardTask";
    /**
     * Set by start and read by every notify path, because the network and personalization results
     * arrive later in anonymous callbacks.
     */
    RecoverCallback callback;

    /**
     * With ignoreCheckHasCard true, a has_card of false still leads to personalization, and the
     * result is then written back with updateCardInfo instead of ending in onNoCardToRecover.
     */
    public final void start(boolean ignoreCheckHasCard, RecoverCallback cb) {
        callback = cb;
        // TCOManager keeps the ckid of a cleared card until the server confirms the disable. While
        // that is outstanding, recovery fails before any request, and the failure is delivered
        // synchronously on the caller's thread.
        String pendingDisable = TCOManager.getPendingCardDisableTask();
        if (pendingDisable != null) {
            cb.onRecoverFailed(ERROR_CODE_PENDING_DISABLE, "");
            return;
        }

        CardApi.getCardInfo(new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
                notifyRecoverFailed(getErrorCode(e), getErrorMessage(e));
            }

            @Override
            public void onResponse(final CKHTTPJsonResponse ckHttpJsonResponse) {
                if (ckHttpJsonResponse.isRespOK()) {
                    final boolean hasCard = ckHttpJsonResponse.data.getBoolean("has_card");
                    // Outcomes: has_card true means personalize and succeed without updating;
                    // has_card false with the check on means onNoCardToRecover; has_card false
                    // with the check ignored means personalize, then update.
                    if (!hasCard && !ignoreCheckHasCard) {
                        if (isMainThread()) {
                            callback.onNoCardToRecover();
                        } else {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onNoCardToRecover();
                                }
                            });
                        }
                        return;
                    }

                    String cid = ckHttpJsonResponse.data.getString("cid");
                    // isUpdating is the inverse of has_card, so only a card the server did not
                    // know about is written back after personalization.
                    startPersonalization(cid, !hasCard);
                } else {
                    // The server's own code and message are passed through unchanged.
                    notifyRecoverFailed(getResponseCode(ckHttpJsonResponse), getResponseMessage(ckHttpJsonResponse));
                }
            }
        });
    }

    private void startPersonalization(final String cid, final boolean isUpdating) {
        TcoPersoTask task = new TcoPersoTask();
        TcoPersoTask.PersoCallback pcb = new TcoPersoTask.PersoCallback() {
            @Override
            public void onPersoSuccess(final String no, final String pub, final String biz, final int amount, final String cid) {
                if (isUpdating) {
                    // Success is reported only after the server accepts the update; a network
                    // error or a non-OK answer ends recovery as failed even though personalization
                    // finished.
                    CardApi.updateCardInfo(cid, no, pub, biz, new ResultCallback<CKHTTPJsonResponse>() {
                        @Override
                        public void onError(Request request, Exception e) {
                            notifyRecoverFailed(getErrorCode(e), getErrorMessage(e));
                        }

                        @Override
                        public void onResponse(CKHTTPJsonResponse ckHttpJsonResponse) {
                            if (ckHttpJsonResponse.isRespOK()) {
                                notifyRecoverSuccess(cid, no, pub, biz, amount);
                            } else {
                                notifyRecoverFailed(getResponseCode(ckHttpJsonResponse), getResponseMessage(ckHttpJsonResponse));
                            }
                        }
                    });
                } else {
                    notifyRecoverSuccess(cid, no, pub, biz, amount);
                }
            }

            @Override
            public void onPersoFailed(String errorCode, String errorMessage) {
                notifyRecoverFailed(errorCode, errorMessage);
            }
        };
        task.start(cid, pcb);
    }

    private void notifyNoCardToRecover() {
        if (isMainThread()) {
            callback.onNoCardToRecover();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onNoCardToRecover();
                }
            });
        }
    }

    void notifyRecoverSuccess(final String cid, final String no, final String pub, final String biz, final int amount) {
        new StringBuilder("onRecoverSuccess: ").append(cid);
        if (isMainThread()) {
            callback.onRecoverSuccess(cid, no, pub, biz, amount);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The posted runnable calls this method again rather than the callback; on the
                    // main thread the isMainThread branch then delivers onRecoverSuccess.
                    notifyRecoverSuccess(cid, no, pub, biz, amount);
                }
            });
        }
    }

    /**
     * This works like notifyRecoverSuccess: the failure callback is reposted until it runs on the
     * main thread.
     */
    private void notifyRecoverFailed(final String errorCode, final String errorMessage) {
        new StringBuilder("onRecoverFailed: ").append(errorCode);
        if (isMainThread()) {
            callback.onRecoverFailed(errorCode, errorMessage);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyRecoverFailed(errorCode, errorMessage);
                }
            });
        }
    }

    private void recoverCard(boolean isCardExists, final String cid, final String no, final String pub, final String biz, final int amount) {
        if (!isCardExists) {
            notifyRecoverSuccess(cid, no, pub, biz, amount);
        } else {
            CardApi.updateCardInfo(cid, no, pub, biz, new ResultCallback<CKHTTPJsonResponse>() {
                @Override
                public void onError(Request request, Exception e) {
                    notifyRecoverFailed(getErrorCode(e), getErrorMessage(e));
                }

                @Override
                public void onResponse(CKHTTPJsonResponse ckHttpJsonResponse) {
                    if (ckHttpJsonResponse.isRespOK()) {
                        notifyRecoverSuccess(cid, no, pub, biz, amount);
                    } else {
                        notifyRecoverFailed(getResponseCode(ckHttpJsonResponse), getResponseMessage(ckHttpJsonResponse));
                    }
                }
            });
        }
    }

    /**
     * Receives the results of start. onNoCardToRecover comes only when the server reports no card
     * and ignoreCheckHasCard is false.
     */
    public interface RecoverCallback {
        void onRecoverSuccess(String cid, String no, String pub, String biz, int amount);

        void onRecoverFailed(String errorCode, String errorMessage);

        void onNoCardToRecover();
    }
}
