/*
 * Abstract AsyncTask base whose subclasses report a result by calling one of three notify methods.
 * Each method logs with the subclass's simple name and passes the stored message type to the
 * callback, together with a success flag and either data bytes or an error.
 */
package kr.telvimex.hcecard.request;

import android.os.AsyncTask;

import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;

/**
 * AsyncTask 구현체
 * 요청 결과를 콜백으로 전달합니다
 */
public abstract class CallbackRequestTask extends AsyncTask<Void, Void, TCOResponse> {

	/**
	 * Must be non-null by the time a notify method runs, because those methods call it without a
	 * check.
	 */
	protected CallbackEvent callback = null;
	protected CallbackEvent.MESSAGE_TYPE messageType = null;

	public CallbackRequestTask(CallbackEvent.MESSAGE_TYPE messageType, CallbackEvent callback) {
		this.messageType = messageType;
		this.callback = callback;

		AppLogger.debug("%s Request is generated", getClass().getSimpleName());
	}

	protected final void notifyFailure(CardServiceError error) {
		AppLogger.warn("%s Fail : [%s]", getClass().getSimpleName(), error.toString());

		callback.callbackMethod(messageType, false, null, error);
	}

	/**
	 * The bytes are turned into hex text only for the debug log, and the callback gets the array
	 * unchanged.
	 */
	protected final void notifyBytesSuccess(byte[] data) {
		String logData = ByteUtil.BytesToHexString(data);
		AppLogger.debug("%s Success : [%s]", getClass().getSimpleName(), logData);

		callback.callbackMethod(messageType, true, data, null);
	}

	/**
	 * The text is passed through ByteUtil.HexStringtoBytes before delivery, so the callback
	 * receives bytes here just as it does from notifyBytesSuccess.
	 */
	protected final void notifyStringSuccess(String data) {
		AppLogger.debug("%s Success : [%s]", getClass().getSimpleName(), data);

		callback.callbackMethod(messageType, true, ByteUtil.HexStringtoBytes(data), null);
	}
}
