/*
 * Applies a charge, received as encrypted card data, to the local card and then starts a session
 * key refresh. fetchResult decrypts the parameter with AesCipher, cuts fixed-width fields out of
 * it and passes the balance and merchant fields to cardManager.charge. postProcess starts
 * SessionKeyUpdateTask on AsyncTask's thread pool executor rather than the serial default.
 */
package kr.telvimex.hcecard.network.web;

import android.os.AsyncTask;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.network.session.SessionKeyUpdateTask;
import kr.telvimex.hcecard.Exception.CardServiceException;
import kr.telvimex.hcecard.comm.CardClient;
import kr.telvimex.hcecard.request.CardRequestTask;
import kr.telvimex.hcecard.util.crypto.AesCipher;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;

public final class WebBalanceUpdate extends CardRequestTask {

    private String cardData;

    public WebBalanceUpdate(String cardData, CallbackEvent callbackListener) {
        super(CallbackEvent.MESSAGE_TYPE.WEB_BALANCE_UPDATE, callbackListener);
        this.cardData = cardData;
        withCardRequired(true);
    }

    @Override
    public String fetchResult(CardManager cardManager, CardClient client) throws Exception {
        // The decrypted string needs at least 68 characters: fields run 0–15, 16–17, old balance
        // 18–25, order amount 26–33, new balance 34–41, merchant category 42–43, merchant code
        // 44–59 and purchase time 60–67. A shorter string makes substring throw.
        String param = AesCipher.decrypt(cardData);

        String tcoSeq = param.substring(0, 16);
        String cardSeq = param.substring(16, 18);
        String oldBalance = param.substring(18, 26);
        String orderAmount = param.substring(26, 34);
        String newBalance = param.substring(34, 42);
        String merchantCategory = param.substring(42, 44);
        String merchantCode = param.substring(44, 60);
        String purchaseTime = param.substring(60, 68);

        boolean ret = cardManager.charge(oldBalance,
                orderAmount,
                newBalance,
                merchantCategory, merchantCode, purchaseTime);

        // A false return from charge becomes a FAIL exception; on success the result is an empty
        // string.
        if (!ret) {
            throw new CardServiceException(CardServiceError.FAIL);
        }
        return "";
    }

    @Override
    public void postProcess() {
        new SessionKeyUpdateTask(context)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

}
