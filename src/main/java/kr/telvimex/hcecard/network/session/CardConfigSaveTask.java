/*
 * Records the card data the server returns for a card-state query and then refreshes session keys.
 * The base CardRequestTask supplies the card session and open connection to fetchResult.
 * fetchResult sends the stored request and response bytes as a T009 message, parses fixed-position
 * fields from the payload and updates the session's balance and counter. It returns holder, id and
 * flag as one string. postProcess then starts a SessionKeyUpdateTask. Any rejection is thrown as
 * CardServiceException for the base class to handle.
 */
package kr.telvimex.hcecard.network.session;

import android.os.AsyncTask;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.CardStructure.Common.CardRecord;
import kr.telvimex.hcecard.Const.TCOResponseCode;
import kr.telvimex.hcecard.comm.CardClient;
import kr.telvimex.hcecard.Exception.CardServiceException;
import kr.telvimex.hcecard.request.CardRequestTask;
import kr.telvimex.hcecard.request.TCOResponse;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;

/**
* <pre>
* 설명		: 카드 상태 조회 결과로 카드 정보를 저장하고
* 			세션키 업데이트를 수행
* </pre>
*/
public final class CardConfigSaveTask extends CardRequestTask {

	private byte[] requestBytes;

	private byte[] responseBytes;

	// Constructor
	public CardConfigSaveTask(byte[] request, byte[] response, CallbackEvent event) {

		super(CallbackEvent.MESSAGE_TYPE.STATE_READ, event);
		this.requestBytes = request;
		this.responseBytes = response;
		// These flags are passed to the base class before any request runs.
		withCardRequired(true);
		withNetworkRequired(true);
		withUnsentCheck(true);

    }

    @Override
    public final String fetchResult(CardManager cardSession, CardClient connection) throws Exception {

		String serverReplyData = connection.send_T009_SecCard(requestBytes, responseBytes);
		TCOResponse response = new TCOResponse(serverReplyData);
		String strResult = "";

		if(response.isValid()) {
			TCOResponseCode code = response.getResponseCode();

			// C0001 and PE03 are accepted alongside C0000, so the card record is still parsed and
			// saved for them.
			if(code == TCOResponseCode.C0000
					|| code == TCOResponseCode.C0001
					|| code == TCOResponseCode.PE03) {

				String repBody = response.getPayload();
				// Fields are read at fixed offsets, and characters 272 to 274 are skipped; the
				// payload needs at least 327 characters, or substring throws and the exception
				// leaves fetchResult.
				String idEp = repBody.substring(256, 272);
				String cardHolder = repBody.substring(274, 276);
				String diss = repBody.substring(276, 284);
				String dexp = repBody.substring(284, 292);
				String balEp = repBody.substring(292, 300).trim();
				String validFlag = repBody.substring(300, 301);
                String mfr = repBody.substring(301, 317);
				String ntEp = repBody.substring(317, 325);
                String result1616 = repBody.substring(325, 327);

				// 플래그는 1, 0 까지만
				if("1".equals(validFlag)) {
					validFlag = "0000";	// 발행유효
				} else {
					validFlag = "0001";	// 발행무효
				}
				
				// Both values are parsed as hexadecimal, e.g. "000003E8" gives 1000; eight digits
				// of 80000000 or more exceed int and throw NumberFormatException.
				int ntep = Integer.parseInt(ntEp, 16);
				int baltEP = Integer.parseInt(balEp, 16);

				CardRecord card = new CardRecord();
				card.setIdEp(idEp);
				card.setCardHolder(cardHolder);
				card.setDiss(diss);
				card.setDexp(dexp);
				card.setBalEp(baltEP);
				card.setNtEp(ntep);
				card.setCardFlag(validFlag);

				if(card.isValid()) {
					// The session's balance and counter are changed only after the record passes
					// isValid.
					cardSession.forceUpdateBalance(baltEP, ntep);

					// The result is 22 characters: 2 for the holder, 16 for the id and 4 for the
					// flag, e.g. "01" + id + "0000".
					strResult = cardHolder + idEp + validFlag;
				} else {
					throw new CardServiceException(
							CardServiceError.UNEXCPETION
									.setErrorMessage("CardConfig Saving Error")
					);
				}

			} else {
				throw new CardServiceException(CardServiceError.FAIL);
			}
		} else {
			throw new CardServiceException(
				CardServiceError.UNEXCPETION
						.setErrorMessage("Invalid response received")
			);
		}
		
		return strResult;
    }

	@Override
	public final void postProcess() {
		// The one-argument constructor sets keyIndex to -1, so the update asks for the key after
		// the current counter; the thread-pool executor lets it run alongside other tasks.
		SessionKeyUpdateTask sessionKeyUpdateTask = new SessionKeyUpdateTask(context);
        sessionKeyUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
