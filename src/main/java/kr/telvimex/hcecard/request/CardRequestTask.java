/*
 * Runs one card or server request off the main thread. A subclass turns on its preconditions with
 * the with* methods and then calls start. doInBackground checks the card and unsent protocols,
 * runs preProcess, opens a connection when needed and calls fetchResult. It returns either the
 * response text or the caught exception as an Object. onPostExecute then runs postProcess on the
 * main thread and maps the result to success or a CardServiceError. The outcome is passed to the
 * callback, with the data as bytes.
 */
package kr.telvimex.hcecard.request;

import android.content.Context;
import android.os.AsyncTask;

import java.net.SocketTimeoutException;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.Const.ServerConfig;
import kr.telvimex.hcecard.Exception.CardServiceException;
import kr.telvimex.hcecard.Service.BackgroundService;
import kr.telvimex.hcecard.comm.CardClient;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import kr.telvimex.tcohce.TCOHCEInitProvider;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;
import kr.telvimex.tcohce.Util.NetworkUtil;

public abstract class CardRequestTask extends AsyncTask<Void, Void, Object> {

	private CallbackEvent callback = null;
	private CallbackEvent.MESSAGE_TYPE messageType = null;
	/**
	 * success, resultData and error are set only in onSuccess or onFailure on the main thread,
	 * just before notifyCallback reads them.
	 */
	private boolean success = false;
	private String resultData = null;
	private CardServiceError error = null;

	private CardManager card = null;

	private CardClient connection = null;
	private boolean cardRequired = false;
	private boolean networkRequired = false;
	private boolean unsentCheckRequired = false;
	/**
	 * The host and port passed to createConnection when networkRequired is set.
	 */
	private String serverHost = ServerConfig.serverHost;
	private int serverPort= ServerConfig.serverPort;

	protected Context context = null;

	public CardRequestTask(CallbackEvent.MESSAGE_TYPE messageType, CallbackEvent callback) {
		this(null, messageType, callback);
	}

	private CardRequestTask(Context context, CallbackEvent.MESSAGE_TYPE messageType, CallbackEvent callback) {
		this.messageType = messageType;
		this.callback = callback;
		// The public constructor always passes null, so in practice context is
		// TCOHCEInitProvider.appContext.
		this.context = context != null ? context : TCOHCEInitProvider.appContext;

		AppLogger.debug("%s Request is generated", getClass().getSimpleName());
	}

	@Override
	protected Object doInBackground(Void... input) {
		return performRequest();
	}

	/**
	 * Exceptions are returned instead of thrown, so onPostExecute can tell success from failure by
	 * the type of the result.
	 */
	private Object performRequest() {
		try {
			card = CardManager.getInstance();

			// 카드가 필수 요소이면 카드가 만료되었을 때 Exception을 발생시킵니다
			if(cardRequired) {
				if (card == null)
					throw new CardServiceException(CardServiceError.NO_CARD);
			}

			// 미전송 항목이 있으면 체크합니다
			if(unsentCheckRequired) {
				if(BackgroundService.isProtocolSendReady()) {
					// 미전송 항목 보고에 실패하면 메시지와 같이 Exception을 발생시킵니다
					if(!BackgroundService.sendProtocol()) {
						// A failed send of unreported protocols is reported as NO_INTERNET with a
						// message, before preProcess or any connection is attempted.
						throw new CardServiceException(
								CardServiceError.NO_INTERNET
										.setErrorMessage("Fail to send unreported protocols")
						);
					}
				}
			}

			// 전처리를 수행합니다 (데이터 암호화, 파싱 등)
			preProcess(card);


			if(networkRequired) {
				// 네트워크가 연결되어 있으면 서버 연결을 생성합니다
				if(NetworkUtil.isNetworkAvailable(TCOHCEInitProvider.appContext)) {
					connection = createConnection(serverHost, serverPort);
				}
				else
					throw new CardServiceException(
							CardServiceError.NO_INTERNET
					);
			}

			// connection is still null here unless networkRequired was set, so fetchResult must
			// cope with a null connection.
			final String responseString = fetchResult(card, connection);

			return responseString;
		} catch (Exception ex) {
			return ex;
		} finally {
			try {
				// The connection is closed after both success and failure, and a close error is
				// only logged, so it never replaces the result already returned.
				if(connection != null) connection.close();
			} catch (Exception ex) {
				AppLogger.warn(ex);
			}
		}
	}

	protected void preProcess(CardManager card) throws CardServiceException {

	}

	/**
	 * 서버 혹은 카드에 요청할 항목을 전송하고 결과를 가져옵니다
	 * @param card 카드 매니저 instance, withCardRequired 메서드에 true값을 넣으면 사용이 가능합니다
	 * @param connection 연결, withNetworkRequired 메서드에 true값을 넣으면 사용이 가능합니다
	 * @return 수신한 응답 값
	 * @throws Exception
	 */
	protected abstract String fetchResult(CardManager card, CardClient connection) throws Exception;

	protected void postProcess() {

	}

	@Override
	protected final void onPostExecute(Object result) {
		try {
			// postProcess runs before the callback is notified, and its exceptions are logged and
			// ignored.
			postProcess();
		} catch (Exception ex) {
			AppLogger.error("Error occurred in after processing, this error will be ignored.\n\n" + ex.toString());
		}

		// The order of the checks matters: the SocketTimeoutException and CardServiceException
		// branches must come before the generic Exception branch, or timeouts and service errors
		// would fall into UNEXCPETION. A null from fetchResult reaches the final else.
		if (result instanceof String) {
			onSuccess((String) result);
		} else if (result instanceof SocketTimeoutException) {
			SocketTimeoutException ex = (SocketTimeoutException) result;

			AppLogger.warn("Connection Timeout\n" + ex);
			onFailure(CardServiceError.TIMEOUT);
		} else if (result instanceof CardServiceException) {
			CardServiceException ex = (CardServiceException) result;

			AppLogger.warn("Error during networking processing\n" + ex);
			onFailure(ex.getError());
		} else if (result instanceof Exception) {
			Exception ex = (Exception) result;

			AppLogger.error(ex, "Unexpected error");
			onFailure(CardServiceError.UNEXCPETION.setErrorMessage(ex.getMessage()));
		} else {
			AppLogger.error("Invalid return error");
			onFailure(CardServiceError.UNEXCPETION);
		}
	}

	private void onFailure(CardServiceError error) {
		AppLogger.warn("%s Fail : [%s]", getClass().getSimpleName(), error.toString());

		this.success = false;
		this.error = error;
		notifyCallback();
	}

	private void onSuccess(String data) {
		AppLogger.debug("%s Success : [%s]", getClass().getSimpleName(), data);

		this.success = true;
		this.resultData = data;
		notifyCallback();
	}

	private void notifyCallback() {
		// With no callback, the result is only logged.
		if (callback != null) {
			callback.callbackMethod(messageType, success, ByteUtil.HexStringtoBytes(resultData), error);
		}
	}

	private CardClient createConnection(String host, int port) throws Exception {
		connection = new CardClient(host, port, ServerConfig.connectTimeout, ServerConfig.readTimeout);
		return connection;
	}

	/**
	 * Every with* method works only before start; once the task is running or done, its status is
	 * no longer PENDING and the call throws.
	 */
	protected final CardRequestTask withCardRequired(boolean cardRequired) {
		if (this.getStatus() != Status.PENDING)
			throw new UnsupportedOperationException("Thread is working or finished");

		this.cardRequired = true;
		return this;
	}

	/**
	 * 네트워크 연결이 필요한 요청으로 설정합니다
	 * @return 현재 요청
	 */
	protected final CardRequestTask withNetworkRequired(boolean networkRequired) {
		if (this.getStatus() != Status.PENDING)
			throw new UnsupportedOperationException("Thread is working or finished");

		this.networkRequired = true;
		return this;
	}

	protected final CardRequestTask withUnsentCheck(boolean unsentCheckRequired) {
		if(this.getStatus() != Status.PENDING)
			throw new UnsupportedOperationException("Thread is working or finished");

		this.unsentCheckRequired = true;
		return this;
	}

	public final CardRequestTask start() {
		if (this.getStatus() != Status.PENDING)
			throw new UnsupportedOperationException("Thread is working or finished");

		// THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queueing on
		// AsyncTask's serial default executor.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return this;
	}
}
