/*
 * Applies a charge cancellation to the card held by CardManager and reports the resulting balance
 * bytes through the callback base class. doInBackground fetches the CardManager instance and, when
 * one exists, wraps cardId in a TCOResponse. onPostExecute validates that response, cuts the
 * payload into fixed fields and passes them to cancelCharge. The cardSession field carries the
 * instance from the background step to the result step, so a null response is reported as NO_CARD
 * when no instance was found.
 */
package kr.telvimex.hcecard.network.kib.balance;

import android.content.Context;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.Const.TCOResponseCode;
import kr.telvimex.hcecard.request.CallbackRequestTask;
import kr.telvimex.hcecard.request.TCOResponse;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;

public final class CancelChargeTask extends CallbackRequestTask {
    private CardManager cardSession;
    private String cardId;
    private Context context;

    public CancelChargeTask(Context context, String cardId, CallbackEvent callback){
        super(CallbackEvent.MESSAGE_TYPE.FIREBASE_PUSH_CANCEL_CHARGE, callback);
        this.context = context;
        this.cardId = cardId;
    }

    private TCOResponse createRequest(){
        cardSession = CardManager.getInstance();

        if(cardSession == null){
            return null;
        }

        return new TCOResponse(cardId);
    }

    private void handleResponse(TCOResponse res){
        try {
            if(res != null) {
                if(res.isValid()){
                    if(res.getResponseCode() == TCOResponseCode.C0000) {
                        String balanceString = res.getPayload();

                        // Payload layout by character offset: balance 16-24, ovdchamt 24-32,
                        // unitCount 32-40, orgreldate 40-42, idmSvrDt 42-58, idmCd 58-66. A
                        // payload shorter than 66 characters throws and is reported as
                        // UNEXCPETION.
                        String header = balanceString.substring(0, 16); // 사용하지 않음
                        String balance = balanceString.substring(16, 24).trim();
                        String ovdchamt = balanceString.substring(24, 32).trim();
                        String unitCount = balanceString.substring(32, 40).trim();
                        String orgreldate = balanceString.substring(40, 42);
                        String idmSvrDt = balanceString.substring(42, 58);
                        String idmCd = balanceString.substring(58, 66);


                        if(cardSession.cancelCharge(ovdchamt,unitCount,balance,orgreldate, idmSvrDt,idmCd)){
                            // The success bytes come from the trimmed balance followed by the
                            // trimmed ovdchamt, so any padding removed by trim also shortens the
                            // hex input.
                            notifyBytesSuccess(ByteUtil.HexStringtoBytes(balance + ovdchamt));
                        }
                        else{
                            notifyFailure(CardServiceError.FAIL.setErrorMessage("잔액 정보 및 거래카운터 저장 실패"));
                        }
                    }
                    else{
                        // A valid response with any code other than C0000 is reported as a plain
                        // FAIL with no message.
                        notifyFailure(CardServiceError.FAIL);
                    }
                }
                else{
                    notifyFailure(CardServiceError.NO_RESPONSE);
                }
            }
            else if(cardSession == null){
                notifyFailure(CardServiceError.NO_CARD);
            }
            else{
                notifyFailure(CardServiceError.NO_RESPONSE);
            }
        }
        catch (Exception e){
            AppLogger.error(e);
            notifyFailure(CardServiceError.UNEXCPETION.setErrorMessage(e.getMessage()));
        }
    }

    @Override
    protected final TCOResponse doInBackground(Void... params) {
        return createRequest();
    }

    @Override
    protected final void onPostExecute(TCOResponse object){
        handleResponse(object);
    }
}
