/*
 * Sends raw card data to the server for a check and passes the 256-character card number plus its
 * 16-character hash code from the reply to the listener. requestCheck runs in the background. It
 * refuses when a card with a 16-character counter string already exists, checks connectivity and
 * then sends cardData with the T201 request. onPostExecute runs on the UI thread and accepts only
 * code C0000. Failures found in requestCheck are reported there and signalled by a null result.
 */
package kr.telvimex.hcecard.network.web;

import android.content.Context;

import java.io.IOException;
import java.net.SocketTimeoutException;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.Const.ServerConfig;
import kr.telvimex.hcecard.Const.TCOResponseCode;
import kr.telvimex.hcecard.comm.CardClient;
import kr.telvimex.hcecard.request.CallbackRequestTask;
import kr.telvimex.hcecard.request.TCOResponse;
import kr.telvimex.hcecard.util.ErrorReporter;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;
import kr.telvimex.tcohce.Util.NetworkUtil;

public final class KftcCheckCardTask extends CallbackRequestTask {

    /**
     * Passed unchanged to send_T201.
     */
    private byte[] cardData;
    private CardClient apiClient;

    private Context context;

    public KftcCheckCardTask(Context context, byte[] cardData, CallbackEvent callbackListener) {
        super(CallbackEvent.MESSAGE_TYPE.KFTC_CHECK_CARD, callbackListener);
        this.cardData = cardData;
        this.context = context;
    }

    @Override
    protected TCOResponse doInBackground(Void... args) {
        return requestCheck();
    }

    @Override
    protected void onPostExecute(TCOResponse res) {
        // A null result means requestCheck has already called notifyFailure; returning here avoids
        // a second report.
        if (res == null) {
            return;
        }
        if (res != null && res.isValid()) {
            try {
                TCOResponseCode code = res.getResponseCode();
                // Only C0000 counts as success, and the code's info text becomes the failure
                // message.
                if (code != TCOResponseCode.C0000 ) {
                    notifyFailure(CardServiceError.FAIL.setErrorMessage(code.getInfo()));
                    return;
                }

                String payload = res.getPayload();
                // The first 256 payload characters and the next 16 are joined, so 272 hex
                // characters become 136 bytes. A payload shorter than 276 characters makes
                // substring throw, which is reported as UNEXCPETION.
                String cardNumber = payload.substring(0, 256);
                String cardHashCode = payload.substring(256, 272);
                String cardSeqNumber = payload.substring(272, 276);

                String result = cardNumber + cardHashCode;
                notifyBytesSuccess(ByteUtil.HexStringtoBytes(result));
            } catch (Exception e) {
                ErrorReporter.report(e, "KFTCCheckCardThread");
                notifyFailure(CardServiceError.UNEXCPETION.setErrorMessage(e.getMessage()));
            }
        } else {
            notifyFailure(CardServiceError.NO_RESPONSE);
        }
    }

    private TCOResponse requestCheck() {
        CardManager cardManager = CardManager.getInstance();

        // An existing card whose counter string is exactly 16 characters is taken as already
        // issued, and the check stops with ALREADY_HAS_CARD before any network use. A null
        // manager, or a counter string of any other length, lets the check go on.
        if (cardManager != null) {
            String cardBalanceHex = cardManager.getCounterString();
            if (cardBalanceHex != null && cardBalanceHex.length() == 16) {
                notifyFailure(CardServiceError.ALREADY_HAS_CARD);
                return null;
            }
        }

        // The device is offline, so the check fails with NO_INTERNET before any socket is opened.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            notifyFailure(CardServiceError.NO_INTERNET);
            return null;
        }

        try {
            apiClient = new CardClient(ServerConfig.serverHost, ServerConfig.serverPort,
                    ServerConfig.connectTimeout, ServerConfig.readTimeout);
        } catch (SocketTimeoutException e) {
            AppLogger.warn(e);
            notifyFailure(CardServiceError.TIMEOUT);
            return null;
        } catch (IOException e) {
            AppLogger.error(e);
            notifyFailure(CardServiceError.TIMEOUT.setErrorMessage(e.getMessage()));
            return null;
        }

        // The reply is wrapped without inspection and the client is closed right after this single
        // request; onPostExecute judges whether the reply is valid.
        TCOResponse res = new TCOResponse(apiClient.send_T201(cardData));
        apiClient.close();
        return res;
    }

    private void handleResponse(TCOResponse res) {
        if (res.isValid()) {
            try {
                TCOResponseCode code = res.getResponseCode();
                if (code != TCOResponseCode.C0000) {
                    notifyFailure(CardServiceError.FAIL.setErrorMessage(code.getInfo()));
                    return;
                }

                String payload = res.getPayload();
                String cardNumber = payload.substring(0, 256);
                String cardHashCode = payload.substring(256, 272);
                String cardSeqNumber = payload.substring(272, 276);

                String result = cardNumber + cardHashCode;
                notifyBytesSuccess(ByteUtil.HexStringtoBytes(result));
            } catch (Exception e) {
                ErrorReporter.report(e, "KFTCCheckCardThread");
                notifyFailure(CardServiceError.UNEXCPETION.setErrorMessage(e.getMessage()));
            }
        } else {
            notifyFailure(CardServiceError.NO_RESPONSE);
        }
    }
}
