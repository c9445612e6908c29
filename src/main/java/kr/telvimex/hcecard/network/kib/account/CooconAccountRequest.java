/*
 * Sends the stored data to the server as a C003 request tied to the current card's counter string,
 * and returns the tail of the reply payload. The base task calls fetchResult with an open card
 * session and client. A valid reply with code C0000 yields the text after the first 16 payload
 * characters. Any other code, or an invalid reply, is thrown as a CardServiceException.
 */
package kr.telvimex.hcecard.network.kib.account;

import java.nio.charset.Charset;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.Const.TCOResponseCode;
import kr.telvimex.hcecard.Exception.CardServiceException;
import kr.telvimex.hcecard.comm.CardClient;
import kr.telvimex.hcecard.request.CardRequestTask;
import kr.telvimex.hcecard.request.TCOResponse;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import kr.telvimex.tcohce.Util.ByteUtil;

public final class CooconAccountRequest extends CardRequestTask {
    private String data;


    public CooconAccountRequest(String data, CallbackEvent callback){
        super(CallbackEvent.MESSAGE_TYPE.COOCON_ACCOUNT_REQUEST, callback);
        this.data = data;

        withCardRequired(true);
        withNetworkRequired(true);
    }

    @Override
    public final String fetchResult(CardManager cardSession, CardClient cardClient) throws Exception{
        // 카드 ID,  데이터 길이 , 데이터
        String cardId = cardSession.getCounterString();
        String accountHex = ByteUtil.BytesToHexString(data.getBytes(Charset.forName("UTF-8")));

        // The length sent is the length of the hex text, which is twice the byte count: "AB"
        // encodes to "4142", so 4 is passed, not 2.
        String msg = cardClient.send_C003(cardId, ByteUtil.intToHexString(accountHex.length()), accountHex);

        TCOResponse res = new TCOResponse(msg);
        if(res.isValid()){
            if(res.getResponseCode() == TCOResponseCode.C0000) {
                String balanceString = res.getPayload();

                String amountString = balanceString.substring(16);

                return amountString;
            }
            else{
                throw new CardServiceException(CardServiceError.FAIL.setErrorMessage(res.getResponseCode().getInfo()));

            }

        }
        else{
            throw new CardServiceException(CardServiceError.UNEXCPETION.setErrorMessage("Null returned"));
        }
    }
}
