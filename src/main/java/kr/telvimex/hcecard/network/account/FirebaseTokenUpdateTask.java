/*
 * Sends a Firebase token and device id to the server as a background task, then decodes the reply
 * into bytes for the caller. requestTokenUpdate checks the network, opens a CardClient, sends both
 * byte arrays as a T320 message and wraps the reply in a TCOResponse. handleTokenResponse takes
 * that result and either calls notifyBytesSuccess with the decoded bytes or calls notifyFailure
 * once. A null result means the request step has already reported the error, so nothing more is
 * sent.
 */
package kr.telvimex.hcecard.network.account;

import android.content.Context;

import java.io.IOException;
import java.net.SocketTimeoutException;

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

/**
* <pre>
* 설명		: Firebase 토큰을 서버에 업데이트
* </pre>
*/
public final class FirebaseTokenUpdateTask extends CallbackRequestTask {

    private Context context;

    private CardClient connection;

    // 전체 메시지를 저장
    private byte[] firebaseToken;
    /**
     * The constructor keeps references to both arrays, so their contents are read only when the
     * message is built in the background.
     */
    private byte[] deviceId;

    // Constructor
    public FirebaseTokenUpdateTask(Context context,
                                   byte[] firebaseToken,
                                   byte[] deviceId,
                                   CallbackEvent event) {
        super(CallbackEvent.MESSAGE_TYPE.SSCC_FIREBASE_TOKEN_UPDATE, event);

        this.context = context;
        this.firebaseToken = firebaseToken;
        this.deviceId = deviceId;
    }

    @Override
    protected final TCOResponse doInBackground(Void... ojb) {

        return requestTokenUpdate();

    }

    @Override
    protected final void onPostExecute(TCOResponse response) {
        handleTokenResponse(response);
    }

    private TCOResponse requestTokenUpdate() {

        String serverReplyData;

        if (!NetworkUtil.isNetworkAvailable(context)) {
            notifyFailure(CardServiceError.NO_INTERNET);
            return null;
        }

        try {
            // SocketTimeoutException has to be caught before IOException, its superclass; both
            // report TIMEOUT, and the general case adds the exception message.
            connection = new CardClient(ServerConfig.serverHost, ServerConfig.serverPort, ServerConfig.connectTimeout, ServerConfig.readTimeout);
        } catch (SocketTimeoutException ex) {
            AppLogger.warn(ex);
            notifyFailure(CardServiceError.TIMEOUT);
            return null;
        } catch (IOException ex) {
            AppLogger.error(ex);
            notifyFailure(CardServiceError.TIMEOUT.setErrorMessage(ex.getMessage()));
            return null;
        }

        // Both arrays are passed to send_T320 as they are; the reply string is closed over before
        // the connection is released.
        serverReplyData = connection.send_T320(firebaseToken, deviceId);

        try {
            // A close error is only logged, because the reply has already been read.
            connection.close();
        } catch (Exception ex) {
            AppLogger.error(ex);
        }

        return new TCOResponse(serverReplyData);

    }

    private void handleTokenResponse(final TCOResponse response) {

        if (response == null) {
            // 네트워크 오류: the request step has already reported it.
            return;
        }

        try {

            // A reply that fails validation ends as UNKNOWN_RESPONSE before its code is looked at.
            if(!response.isValid()) {
                notifyFailure(CardServiceError.UNKNOWN_RESPONSE);
                return;
            }

            TCOResponseCode code = response.getResponseCode();
            if(code == TCOResponseCode.C0000) {
                try {

                    String repBody = response.getPayload();
                    repBody.substring(0, 16);
                    // Characters 16 to 48 are taken as they stand, and the single digit at
                    // position 48 gets a leading "0", so "7" becomes "07"; the 34 hex digits
                    // decode to 17 bytes, and a payload under 49 characters throws into the catch
                    // below.
                    byte[] success = ByteUtil.HexStringtoBytes(
                              repBody.substring(16, 32)
                            + repBody.substring(32, 40)
                            + repBody.substring(40, 48)
                            + "0" + repBody.substring(48, 49)
                    );

                    notifyBytesSuccess(success);

                } catch (Exception ex) {
                    ErrorReporter.report(ex, "SSCCFirebaseTokenUpdateThread");
                    notifyFailure(CardServiceError.UNEXCPETION.setErrorMessage(ex.getMessage()));
                }
            } else {
                // Unlike the code-based messages elsewhere, any non-C0000 code produces this fixed
                // failure text.
                notifyFailure(CardServiceError.FAIL.setErrorMessage("Token 업데이트 실패"));
            }

        } catch (Exception ex) {
            // An exception from validation or from reading the code ends as UNEXCPETION with the
            // exception's message.
            ErrorReporter.report(ex, "SSCCFirebaseTokenUpdateThread");
            notifyFailure(CardServiceError.UNEXCPETION.setErrorMessage(ex.getMessage()));
        }

    }

}
