/*
 * Fetches account details from the backup server with a C002 request in doInBackground and reports
 * the result to the callback from onPostExecute. fetchAccount opens a CardClient, sends data,
 * closes the client and returns the raw reply. Any failure found there is stored in pendingError
 * rather than reported, so every callback for this task comes from onPostExecute. A reply with
 * result code "0000" is repacked into account attribute bytes; any other code, or a malformed
 * reply, is reported as an error.
 */
package kr.telvimex.hcecard.network.kib.account;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;

import kr.telvimex.hcecard.Const.ServerConfig;
import kr.telvimex.hcecard.comm.CardClient;
import kr.telvimex.hcecard.util.ErrorReporter;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;
import kr.telvimex.tcohce.Util.NetworkUtil;

public final class KibAccountTask extends AsyncTask {
    private byte[] data;
    private CallbackEvent callback;
    private Context context;
    private CardClient client;
    /**
     * Set only by fetchAccount when it returns null, and read once in onPostExecute. A null value
     * there means the reply itself was missing.
     */
    private CardServiceError pendingError;

    public KibAccountTask(Context context,byte[] data, CallbackEvent callback) {
        this.context = context;
        this.data = data;

        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] params){
        return fetchAccount();
    }

    private String fetchAccount(){
        if(NetworkUtil.isNetworkAvailable(context)){
            try{
                client = new CardClient(ServerConfig.backupServerHost, ServerConfig.backupServerPort, ServerConfig.connectTimeout, ServerConfig.readTimeout);
            }
            catch (SocketTimeoutException e){
                AppLogger.warn(e);
                pendingError = CardServiceError.TIMEOUT;
                return null;
            }
            catch (IOException e){
                AppLogger.error(e);
                pendingError = CardServiceError.UNEXCPETION.setErrorMessage(e.getMessage());
                return null;
            }

            String returned = client.send_C002(data);

            try{
                // Close errors are logged and do not discard the reply.
                client.close();
            }
            catch (Exception e){
                AppLogger.error(e);
            }

            return returned;
        }
        else{
            pendingError = CardServiceError.NO_INTERNET;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Object object){
        String msg = (String)object;

        if(msg != null) {

            try {
                // A reply shorter than 16 characters throws here and is sent to ErrorReporter
                // before the UNEXCPETION callback.
                String returnCode = msg.substring(12, 16);

                if (returnCode.equals("0000")) {
                    try {
                        String strPayload = msg.substring(16);
                        strPayload.substring(0, 16); // 앞 16자리는 사용하지 않음
                        String strAccount = strPayload.substring(16, 32);
                        String strUserName = strPayload.substring(32, 40);
                        String Reserved = strPayload.substring(40, 48);
                        String RegisterOK = strPayload.substring(48, 49);


                        // The 16-character account, 8-character name, 8 reserved characters, a
                        // padding "0" and the one-character flag give 34 hex characters. For a
                        // flag of "1" the tail is "01", which keeps the length even.
                        strAccount = strAccount + strUserName + Reserved + "0" + RegisterOK;

                        byte[] returnAttribute = ByteUtil.HexStringtoBytes(strAccount);

                        callback.callbackMethod(CallbackEvent.MESSAGE_TYPE.KIB_ACCOUNT_REQUEST, true, returnAttribute, null);
                    } catch (Exception e) {
                        AppLogger.error(e);
                        notifyError(CardServiceError.UNEXCPETION.setErrorMessage(e.getMessage()));
                    }
                }
                else {
                    notifyError(CardServiceError.FAIL.setErrorMessage("Token 업데이트 실패"));
                }
            }
            catch (Exception e){
                ErrorReporter.report(e, "KIBAccountRequestThread");
                notifyError(CardServiceError.UNEXCPETION.setErrorMessage(e.getMessage()));
            }
        }
        else{
            // Example: with no network, pendingError is NO_INTERNET and that is what is reported.
            // If the client connected but the reply came back null, NO_RESPONSE is used.
            notifyError(pendingError != null ? pendingError : CardServiceError.NO_RESPONSE);
        }
    }


    private void notifyError(CardServiceError err){
        callback.callbackMethod(CallbackEvent.MESSAGE_TYPE.KIB_ACCOUNT_REQUEST, false, null, err);
    }


    private void notifySuccess(byte[] result){
        callback.callbackMethod(CallbackEvent.MESSAGE_TYPE.KIB_ACCOUNT_REQUEST, true, result, null);
    }
}
