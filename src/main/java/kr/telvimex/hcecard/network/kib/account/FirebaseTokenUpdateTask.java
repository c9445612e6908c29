/*
 * Runs one C003 exchange with the backup server in doInBackground and turns a successful reply
 * into account attribute bytes for the caller. The background step opens a CardClient, sends key
 * and data, closes the client and hands the raw reply to onPostExecute. onPostExecute checks the
 * four-character result code, repacks the payload, reports through the callback and then starts
 * the card service. Errors found in the background are reported at once and recorded in
 * errorNotified, so onPostExecute does not add a second NO_RESPONSE for the same run.
 */
package kr.telvimex.hcecard.network.kib.account;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;

import kr.telvimex.hcecard.Const.ServerConfig;
import kr.telvimex.hcecard.comm.CardClient;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import kr.telvimex.tcohce.Service.CardService;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;
import kr.telvimex.tcohce.Util.NetworkUtil;

public final class FirebaseTokenUpdateTask extends AsyncTask {
    private byte[] key;
    private byte[] data;
    private Context context;
    private CallbackEvent callback;
    private CardClient client;
    /**
     * Volatile because it is written during doInBackground and read later in onPostExecute, which
     * run on different threads.
     */
    private volatile boolean errorNotified;


    public FirebaseTokenUpdateTask(Context context, byte[] key, byte[] data, CallbackEvent callback){
        this.context = context;
        this.key = key;
        this.data = data;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] params){
        return requestTokenUpdate();
    }


    private String requestTokenUpdate(){
        if(NetworkUtil.isNetworkAvailable(context)){
            try{
                client = new CardClient(ServerConfig.backupServerHost, ServerConfig.backupServerPort, ServerConfig.connectTimeout, ServerConfig.readTimeout);
            }
            catch (SocketTimeoutException e){
                AppLogger.warn(e);
                notifyError(CardServiceError.TIMEOUT);
                return null;
            }
            catch (IOException e){
                AppLogger.error(e);
                notifyError(CardServiceError.UNEXCPETION.setErrorMessage(e.getMessage()));
                return null;
            }

            // If this returns null and no error was flagged, onPostExecute ends the run with
            // NO_RESPONSE.
            String returned = client.send_C003(key, data);

            try{
                // A failed close is only logged; the reply already read is still returned.
                client.close();
            }
            catch (Exception e){
                AppLogger.error(e);
            }

            return returned;
        }
        else{
            notifyError(CardServiceError.NO_INTERNET);
            return null;
        }

    }

    @Override
    protected final void onPostExecute(Object object){
        String res = (String)object;

        if(res != null){
            try{
                // Characters 12 to 15 of the reply hold the result code. A reply shorter than 16
                // characters throws here and is reported through the outer catch as UNEXCPETION.
                String resCode = res.substring(12, 16);

                if(resCode.equals("0000")){
                    try{
                        String strAccount;

                        strAccount = res.substring(16);
                        strAccount.substring(0, 16); // 앞 16자리는 사용하지 않음
                        String strAcct = strAccount.substring(16, 32);
                        String strUserName = strAccount.substring(32, 40);
                        String Reserved = strAccount.substring(40, 48);
                        String FcmPushOK = strAccount.substring(48, 49);

                        // Builds 16 account + 8 name + 8 reserved + "0" + 1 flag = 34 hex
                        // characters, so the one-character flag is padded to a full pair. A
                        // payload shorter than 49 characters throws in the substrings above and
                        // lands in the inner catch.
                        strAccount = strAcct + strUserName + Reserved + "0" + FcmPushOK;

                        byte[] accountAttr = ByteUtil.HexStringtoBytes(strAccount);

                        callback.callbackMethod(CallbackEvent.MESSAGE_TYPE.KIB_FIREBASE_TOKEN_UPDATE, true, accountAttr, null);

                        // The card service is started only after the callback has been told of
                        // success.
                        CardService.startCardService(context);
                    }
                    catch (Exception e){
                        AppLogger.error(e);
                        notifyError(CardServiceError.UNEXCPETION.setErrorMessage(e.getMessage()));
                    }
                }
                else{
                    notifyError(CardServiceError.FAIL.setErrorMessage("Token 업데이트 실패"));
                }
            }
            catch (Exception e){
                AppLogger.error(e);
                notifyError(CardServiceError.UNEXCPETION.setErrorMessage(e.getMessage()));
            }
        }
        else if(!errorNotified){
            notifyError(CardServiceError.NO_RESPONSE);
        }
    }

    private void notifyError(CardServiceError err){
        errorNotified = true;
        callback.callbackMethod(CallbackEvent.MESSAGE_TYPE.KIB_FIREBASE_TOKEN_UPDATE, false, null, err);
    }


    private void notifySuccess(byte[] result){
        callback.callbackMethod(CallbackEvent.MESSAGE_TYPE.KIB_FIREBASE_TOKEN_UPDATE, true, result, null);
    }
}
