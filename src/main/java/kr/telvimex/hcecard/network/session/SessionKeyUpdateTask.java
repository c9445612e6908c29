/*
 * Keeps a local store of prepared session keys filled from the server. isUpdateNeeded checks
 * whether the key four counters ahead is stored and caches the stored map when it is. The task
 * itself can first run a pending ProtocolSendTask and wait for it. It then sends the card counter,
 * a key index and the balance as a T042 message, stores the four returned keys under consecutive
 * counters and caches them in CardCache. A PE03 reply wipes all stored keys instead. Every failure
 * path returns FALSE without notifying anyone.
 */
package kr.telvimex.hcecard.network.session;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.CardStructure.Common.CardCache;
import kr.telvimex.hcecard.Const.ServerConfig;
import kr.telvimex.hcecard.Service.BackgroundService;
import kr.telvimex.hcecard.comm.CardClient;
import kr.telvimex.hcecard.network.sync.ProtocolSendTask;
import kr.telvimex.hcecard.util.ErrorReporter;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;
import kr.telvimex.tcohce.Util.NetworkUtil;

/**
 * <pre>
 * 파일명	: SessionKeyUpdateTask.java
 * 설명		: 세션키 업데이트 Thread
 * </pre>
 */
public class SessionKeyUpdateTask extends AsyncTask<Void, Void, Boolean> {

// 카드 Session
private CardManager cardSession;

// 인터넷 접속
private CardClient connection;

	/**
	 * <pre>
	 * 설명		: 세션키 업데이트가 필요한지 여부 반환
	 * </pre>
	 * @param cardSession 카드 세션
	 * @return 업데이트 필요 여부
	 */
	public static boolean isUpdateNeeded(CardManager cardSession) {

		boolean sessionUpdateNeeded;

		try {

			// 현재 카드에 해당하는 세션키 조회
			int currentCounter = cardSession.getCounter();
			// The lookahead is four counters, e.g. counter 10 checks key 14; an update asked for
			// counter + 1 that returns index 11 stores keys 11 to 14, which satisfies this check.
			HashMap<Integer, String> sessions = cardSession.initializer.loadSession();

			// 해당 세션키가 없으면 True 반환
			if (sessions.get(currentCounter + 4) == null) {
				sessionUpdateNeeded = true;
			} else {
				// When the key is present, the loaded map also becomes the shared cache.
				CardCache.cache = sessions;
				sessionUpdateNeeded = false;
			}

		} catch (Exception ex) {

			// Any exception, including a null session or a null map, is treated as needing an
			// update.
			sessionUpdateNeeded = true;

			ErrorReporter.report(ex, "SESNetworkThread.isNeedUpdate()");
		}

		return sessionUpdateNeeded;
	}

	private Context context;
	private int keyIndex;

	@Override
	protected Boolean doInBackground(Void... none) {

		return requestSessionKeyUpdate();

	}

	public SessionKeyUpdateTask(Context context, int index) {
		this.context = context;
		keyIndex = index;
	}

	public SessionKeyUpdateTask(Context context) {
		this.context = context;
		// -1 marks "no explicit index", so the request uses the card counter + 1 instead.
		keyIndex = -1;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	private Boolean requestSessionKeyUpdate() {

		AppLogger.debug("세션키 업데이트 요청 (%d)", keyIndex);

		int cardCounter, sessionKeyIndex;
		byte[] bytesSessionKeyIndex, bytesCardBalance, bytesCardIndex;
		String serverReplyData;

		// No card session or no network ends the task with FALSE before any connection is opened.
		cardSession = CardManager.getInstance();
		if (cardSession == null) {
			return Boolean.FALSE;
		}

		if (!NetworkUtil.isNetworkAvailable(context)) {
			return Boolean.FALSE;
		}

		// ProtocolSendTask 완료 대기
		if (BackgroundService.isProtocolSendReady()) {
			ProtocolSendTask p = new ProtocolSendTask();
			p.execute();
			try {
				// This blocks the background thread until ProtocolSendTask finishes; a false
				// result, a null result (which fails on unboxing) or any exception stops the key
				// update.
				Boolean result = (Boolean) p.get();
				if (!result.booleanValue()) {
					return Boolean.FALSE;
				}
			} catch (Exception ex) {
				AppLogger.error(ex);
				return Boolean.FALSE;
			}
		}

		if (keyIndex < 0) {
			sessionKeyIndex = cardSession.getCounter() + 1;
			bytesSessionKeyIndex = ByteUtil.intToByteArray(sessionKeyIndex);
		} else {
			bytesSessionKeyIndex = ByteUtil.intToByteArray(keyIndex);
		}

		bytesCardBalance = ByteUtil.intToByteArray(cardSession.getBalance());

		// The counter's hex text is decoded to bytes, and a null result ends the task before
		// connecting.
		bytesCardIndex = ByteUtil.HexStringtoBytes(cardSession.getCounterString());
		if (bytesCardIndex == null) {
			return Boolean.FALSE;
		}

		try {
			connection = new CardClient(ServerConfig.serverHost, ServerConfig.serverPort, ServerConfig.connectTimeout, ServerConfig.readTimeout);
		} catch (SocketTimeoutException ex) {
			AppLogger.warn(ex);
			return Boolean.FALSE;
		} catch (IOException ex) {
			AppLogger.error(ex);
			return Boolean.FALSE;
		}

		// 호스트로 카드 인덱스, 세션키 인덱스, 카드 잔액 데이터 전송
		serverReplyData = connection.send_T042_SecCard(bytesCardIndex, bytesSessionKeyIndex, bytesCardBalance);

		try {
			connection.close();
		} catch (Exception ex) {
			AppLogger.error(ex);
		}

		try {
			// Server로부터 응답이 존재하면
			if (serverReplyData != null) {

				// 응답코드를 확인 => 정상이면 세션키를 저장
				String rc = serverReplyData.substring(12, 16);

				// Characters 12 to 16 of the raw reply hold the code; a reply shorter than 16
				// characters throws and ends in the outer catch with FALSE.
				if (rc.equals("0000")) {
					try {

						// 응답 메시지 Body 추출
						String replyBody = serverReplyData.substring(16);
						// 카드 인덱스 추출
						cardCounter = Integer.parseInt(replyBody.substring(16, 24), 16);

						// 세션키1,2,3,4 추출
						HashMap<Integer, String> sessionkeys = new HashMap<>();
						// Four 32-character keys are stored under consecutive counters starting at
						// the returned index, e.g. "00000014" stores keys 20, 21, 22 and 23.
						sessionkeys.put(cardCounter++, replyBody.substring(34, 66));
						sessionkeys.put(cardCounter++, replyBody.substring(66, 98));
						sessionkeys.put(cardCounter++, replyBody.substring(98, 130));
						sessionkeys.put(cardCounter, replyBody.substring(130, 162));

						// 세션키 저장
						cardSession.initializer.saveSession(sessionkeys);

						// 캐싱
						CardCache.cache = sessionkeys;

						AppLogger.info("세션키를 미리 생성하였습니다.");

						return Boolean.TRUE;

					} catch (Exception ex) {
						// A parse or save error is only logged and falls through to the final
						// FALSE.
						AppLogger.error(ex);
					}

				} else if (rc.endsWith("PE03")) {

					// 비활성화된 카드이므로, 등록된 모든 세션키를 제거

					AppLogger.info("비활성화 된 카드 이므로, 저장된 모든 세션키를 제거합니다.");

					// 전체 세션키 삭제
					if (!cardSession.initializer.clearSession()) {
						AppLogger.error("세션키 제거 도중 오류가 발생하였습니다.");
					}

					// After wiping the keys, the card name is set to "0001" and the cache is
					// replaced by an empty map, so no old key can be read from memory.
					cardSession.setCardName("0001");
					// 캐시정보 삭제
					CardCache.cache = new HashMap<>();

					return Boolean.FALSE;

				} else {

					// 응답코드가 0000, PE03 이 아니면
					AppLogger.error("세션키 업데이트를 실패하였습니다.");
				}

			}

		} catch (Exception ex) {
			AppLogger.error(ex);
		}

		// Reached by every path except a stored four-key update.
		return Boolean.FALSE;
	}

}
