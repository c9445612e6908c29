/*
 * Saves a card's status on the server as a background task. requestStatusSave requires a
 * CardManager instance and network access, opens a CardClient, sends the card id, state, version,
 * nty fields and user hash as a T308 message and wraps the reply in a TCOResponse. handleResponse
 * reports C0000 as a success with no data and any other response code as FAIL carrying that code.
 * When the request step returns null it has already called notifyFailure, so handleResponse does
 * nothing.
 */
package kr.telvimex.hcecard.network.account;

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
import kr.telvimex.tcohce.Util.NetworkUtil;

/**
* <pre>
* 설명		: 카드 상태 정보를 서버에 저장
* </pre>
*/
public final class CardStatusSaveTask extends CallbackRequestTask {


    private Context context;

    // 카드 Session
    private CardManager cardSession;

    // 인터넷 접속
    private CardClient connection;

    // 전체 메시지를 저장
    private String cardId;
    /**
     * All six values are passed as strings, in constructor order, to send_T308.
     */
    private String cardState;
    private String cardVersion;
    private String ntyId;
    private String ntyFlag;
    private String userHash;

    // Constructor
    public CardStatusSaveTask(Context context, String cardId, String cardState, String cardVersion,
                              String ntyId, String ntyFlag, String userHash, CallbackEvent event) {
        super(CallbackEvent.MESSAGE_TYPE.SSCC_STATE_SAVE, event);

        this.context = context;
        this.cardId = cardId;
        this.cardState = cardState;
        this.cardVersion = cardVersion;
        this.ntyId = ntyId;
        this.ntyFlag = ntyFlag;
        this.userHash = userHash;

    }

    @Override
    protected final TCOResponse doInBackground(Void... ojb) {

        return requestStatusSave();

    }

    @Override
    protected final void onPostExecute(TCOResponse response) {
        handleResponse(response);
    }

    private TCOResponse requestStatusSave() {

        String serverReplyData;

        // The session is fetched only to confirm that a card exists; without one the task fails
        // with NO_CARD before any network check or connection.
        cardSession = CardManager.getInstance();
        if (cardSession == null) {
            notifyFailure(CardServiceError.NO_CARD);
            return null;
        }

        if (!NetworkUtil.isNetworkAvailable(context)) {
            notifyFailure(CardServiceError.NO_INTERNET);
            return null;
        }

        try {
            // The SocketTimeoutException catch comes before the IOException catch because it is
            // the subclass; both report TIMEOUT.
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

        serverReplyData = connection.send_T308(cardId, cardState, cardVersion, ntyId, ntyFlag, userHash);

        // Close errors go to ErrorReporter but do not change the result, since the reply was read
        // before closing.
        try {
            connection.close();
        } catch (Exception ex) {
            ErrorReporter.report(ex, "SSCCCardStatusSaveNetworkThread");
        }

        return new TCOResponse(serverReplyData);

    }

    private void handleResponse(final TCOResponse response) {

        try {
            // Server로부터 응답이 존재하면
            if (response != null) {
                if(!response.isValid()) {
                    notifyFailure(CardServiceError.UNKNOWN_RESPONSE);
                }

                TCOResponseCode code = response.getResponseCode();
                if(code == TCOResponseCode.C0000) {
                    // Casting null to byte[] gives the argument a static type, so overload
                    // resolution picks a byte[] parameter; success carries no payload.
                    notifyBytesSuccess((byte[])null);
                } else {
                    // The failure message is the returned code's text.
                    notifyFailure(CardServiceError.FAIL.setErrorMessage(code.toString()));
                }

            }

        } catch (Exception ex) {
            // Any exception raised while the response is read is reported under this tag and ends
            // as UNEXCPETION with the exception's message.
            ErrorReporter.report(ex, "SSCCCardStatusSaveNetworkThread");
            notifyFailure(CardServiceError.UNEXCPETION.setErrorMessage(ex.getMessage()));

        }

    }

}
