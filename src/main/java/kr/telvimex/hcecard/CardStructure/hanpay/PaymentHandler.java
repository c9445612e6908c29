package kr.telvimex.hcecard.CardStructure.hanpay;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;

import kr.telvimex.hcecard.APDU.APDUError;
import kr.telvimex.hcecard.APDU.APDUException;
import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.CardStructure.Common.CardCache;
import kr.telvimex.hcecard.CardStructure.Common.CardStructureDefaults;
import kr.telvimex.hcecard.CardStructure.Common.contract.MessageProvider;
import kr.telvimex.hcecard.CardStructure.defaults.CardDefaults;
import kr.telvimex.hcecard.Const.ServerConfig;
import kr.telvimex.hcecard.Service.BackgroundService;
import kr.telvimex.hcecard.comm.CardClient;
import kr.telvimex.hcecard.request.RideInfo;
import kr.telvimex.hcecard.storage.ProtocolStorage;
import kr.telvimex.hcecard.util.ConnectionAlerts;
import kr.telvimex.hcecard.util.crypto.MacGenerator;
import kr.telvimex.tcohce.Model.TCOHCEMessage;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;

/**
 * Answers the APDU commands of the emulated card: select, record reads, payment, payment retry, cancel and refund.
 */
public final class PaymentHandler extends Thread implements MessageProvider {
	private static int transferAmount;
	private static int paymentAmount;

	byte[] rideData = null;
	private static byte[] sessionKey;
	private static byte[] signature;
	private static byte[] cardId;
	private static byte[] randomNumber;
	private static byte[] dataKey;
	private static byte[] counter;
	private static byte[] timestamp;
	private static byte[] transactionMac;
	private static byte[] encryptedResponse;
	private final CardFileStore cardCache;
	private final Context ctx;
	private final byte[] apdu;
	private TCOHCEMessage paymentMessage;
	private CardManager cardInfo;
	private CardClient serverClient;

	public PaymentHandler(Context context, byte[] apdu) {
		this.ctx = context;
		this.cardCache = new CardFileStore();
		this.apdu = apdu;
		this.paymentMessage = new TCOHCEMessage();
	}

	@Override
	public TCOHCEMessage toMessage() {
		try {
			paymentMessage.setSendAPDU(processCommand(this.apdu));
		} catch (APDUException e) {
			paymentMessage.setSendAPDU(ByteUtil.HexStringtoBytes(e.getErrorCode()));
			paymentMessage.setType(TCOHCEMessage.APDU_Type.Error);
			paymentMessage.setErrorString(e.toString());
			if (e.getError() == APDUError.ERR_6A80) ConnectionAlerts.showConnectionMessage(this.ctx, "모바일 네트워크 신호를 찾을 수 없습니다.");
			AppLogger.warn(e.toString());
		} catch (Exception e){
			AppLogger.error(e);
			paymentMessage.setSendAPDU(ByteUtil.HexStringtoBytes(APDUError.ERR_6A80.getErrorCode()));
		} finally {
			if (cardInfo != null) paymentMessage.setBalance(cardInfo.getBalance());
		}
		return this.paymentMessage;
	}

	public synchronized byte[] processCommand(byte[] apdu) throws Exception {
		this.cardInfo = CardManager.getInstance();
		if(cardInfo == null) throw new APDUException(APDUError.ERR_0000).setAdditionMessage("There is no card information.");
		if(cardInfo.getCardName() == null || !cardInfo.getCardName().equals("0000")) throw new APDUException(APDUError.ERR_6A81).setAdditionMessage("The card is deactivated.");
		if (apdu.length < 5) throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("The APDU size is shorter than 5.");

		byte[] responseAPDU;

		if (isSelectCommand(apdu)) {
			byte[] cardIdentity = ByteUtil.HexStringtoBytes(cardInfo.getCardNumber());
			byte[] configId = ByteUtil.HexStringtoBytes(cardInfo.getConfigNumber());

			if (ByteUtil.arrayCompare(apdu, 5, configId, 0, configId.length)) {
				byte[] configData =	ByteUtil.HexStringtoBytes(cardInfo.getCardEf()+cardInfo.getConfigEf());
				responseAPDU = ByteUtil.setShort(configData, (short) configData.length, (short) 0x9000);
			} else if (ByteUtil.arrayCompare(apdu, 5, cardIdentity, 0, cardIdentity.length)) {
				byte[] cardData =ByteUtil.HexStringtoBytes(cardInfo.getBalanceEf()+cardInfo.getTransactionEf());
				responseAPDU = ByteUtil.setShort(cardData, (short) cardData.length, (short) 0x9000);
			} else {
				throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("Select AID is not macthed");
			}
		} else {
			byte CLA = apdu[0];
			byte INS = apdu[1];
			byte P1 = apdu[2];
			byte P2 = apdu[3];

			if (CLA == (byte) 0x90) {
				switch (INS) {
					case 0x02:
						checkDataLength(apdu, 9);
						byte[] paymentAmountData = new byte[4];
						System.arraycopy(apdu, 5, paymentAmountData, 0, 4);
						this.paymentAmount = ByteUtil.ByteArrayToInt(paymentAmountData);
						if (this.paymentAmount < 0) throw new APDUException(APDUError.ERR_9103).setAdditionMessage("The amount is invalid.");

						switch (P1) {
							case 0x00:
								byte[] paymentStart = startPayment(apdu);
								responseAPDU = ByteUtil.setShort(paymentStart, (short) paymentStart.length, (short) 0x9000);
								paymentMessage.setType(TCOHCEMessage.APDU_Type.Pay_Started);
								paymentMessage.setAmount(paymentAmount);
								break;
							case 0x01:
								byte[] retryStart = startPaymentRetry(apdu);
								responseAPDU = ByteUtil.setShort(retryStart, (short) retryStart.length, (short) 0x9000);
								paymentMessage.setType(TCOHCEMessage.APDU_Type.Pay_Retry_Started);
								paymentMessage.setAmount(paymentAmount);
								break;
							case 0x02:
								byte[] cancelStart = requestCharge(apdu);
								responseAPDU = ByteUtil.setShort(cancelStart, (short) cancelStart.length, (short) 0x9000);
								paymentMessage.setType(TCOHCEMessage.APDU_Type.Pay_Cancle_Started);
								paymentMessage.setAmount(paymentAmount);
								break;
							case (byte) 0x80:
								byte[] refundStart = requestRefund(apdu);
								responseAPDU = ByteUtil.setShort(refundStart, (short) refundStart.length, (short) 0x9000);
								paymentMessage.setType(TCOHCEMessage.APDU_Type.Pay_Refund_Started);
								paymentMessage.setAmount(paymentAmount);
								break;
							default:
								throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("Unsupported command received.");
						}
						break;
					case 0x04:
						switch (P1) {
							case 0x00:
								byte[] paymentFinish = finishPayment(apdu);
								responseAPDU = ByteUtil.setShort(paymentFinish, (short) paymentFinish.length, (short) 0x9000);
								paymentMessage.setType(TCOHCEMessage.APDU_Type.Pay_Finished);
								paymentMessage.setAmount(paymentAmount);
								break;
							case 0x01:
								byte[] retryFinish = finishPaymentRetry(apdu);
								responseAPDU = ByteUtil.setShort(retryFinish, (short) retryFinish.length, (short) 0x9000);
								paymentMessage.setType(TCOHCEMessage.APDU_Type.Pay_Retry_Finished);
								paymentMessage.setAmount(paymentAmount);
								break;
							case 0x02:
								byte[] cancelFinish = finishPayCancel(apdu);
								responseAPDU = ByteUtil.setShort(cancelFinish, (short) cancelFinish.length, (short) 0x9000);
								paymentMessage.setType(TCOHCEMessage.APDU_Type.Pay_Cancle_Finished);
								paymentMessage.setAmount(paymentAmount);
								break;
							case (byte) 0x80:
								byte[] refundFinish = finishRefund(apdu);
								responseAPDU = ByteUtil.setShort(refundFinish, (short) refundFinish.length, (short) 0x9000);
								paymentMessage.setType(TCOHCEMessage.APDU_Type.Pay_Refund_Finished);
								paymentMessage.setAmount(paymentAmount);
								break;
							default:
								throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("Unsupported command received.");
						}
						break;
					case 0x4C:
					case 0x5C:
						switch (P2) {
							case 0x00:
								byte[] balance = getBalance();
								responseAPDU = ByteUtil.setShort(balance, (short) balance.length, (short) 0x9000);
								break;
							case 0x01:
								byte[] transactionCount = getTransactionCount();
								responseAPDU = ByteUtil.setShort(transactionCount, (short) transactionCount.length, (short) 0x9000);
								break;
							case 0x02:
								byte[] maxAmount = getMaxAmount();
								responseAPDU = ByteUtil.setShort(maxAmount, (short) maxAmount.length, (short) 0x9000);
								break;
							case 0x03:
								throw new APDUException(APDUError.ERR_6A81).setAdditionMessage("Unsupported command received.");
							default:
								throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("Unsupported command received.");
						}
						break;
					default:
						throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("Unsupported command received.");
				}
			} else if(CLA == 0x00 || CLA == 0x04){
				switch (INS){
					case (byte) 0xB0:
						byte[] configData =	ByteUtil.HexStringtoBytes(cardInfo.getConfigEf());
						responseAPDU = ByteUtil.setShort(configData, (short) configData.length, (short) 0x9000);
						break;
					case (byte) 0xB2:
						switch (P2) {
							case 0x24:
								try {
									byte[] cardData = ByteUtil.HexStringtoBytes(cardCache.getTradeRecord(ctx, P1));
									responseAPDU = ByteUtil.setShort(cardData, (short) cardData.length, (short) 0x9000);
								} catch (APDUException ae){
									if(ae.getError() == APDUError.ERR_6A83 && P1 == 0x01){
										AppLogger.info("There is no charge log, create charge log and return.");
										cardInfo.charge(ByteUtil.intToHexString(cardInfo.getBalance()), ByteUtil.intToHexString(cardInfo.getCounter()), "00000000", "00", "0000000000000000", "00000000", true);
										byte[] cardData = ByteUtil.HexStringtoBytes(cardCache.getTradeRecord(ctx, P1));
										responseAPDU = ByteUtil.setShort(cardData, (short) cardData.length, (short) 0x9000);
									} else {
										throw ae;
									}
								}
								break;
							case 0x1C:
								byte[] tradeLog = ByteUtil.HexStringtoBytes(cardCache.getTradeLog(P1));
								responseAPDU = ByteUtil.setShort(tradeLog, (short) tradeLog.length, (short) 0x9000);
								break;
							case 0x14:
								byte[] paymentInfo = ByteUtil.HexStringtoBytes(cardCache.getPaymentInfo());
								responseAPDU = ByteUtil.setShort(paymentInfo, (short) paymentInfo.length, (short) 0x9000);
								break;
							case 0x3C:
								byte[] cardInfoData = ByteUtil.HexStringtoBytes(cardCache.getCardInfo(ctx, P1));
								responseAPDU = ByteUtil.setShort(cardInfoData, (short) cardInfoData.length, (short) 0x9000);
								break;
							default:
								throw new APDUException(APDUError.ERR_6A83).setAdditionMessage("There is no record.");
						}
						break;
					default:
						throw new APDUException(APDUError.ERR_6A83).setAdditionMessage("Unsupported command received.");
				}
			} else {
				throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("Unsupported command received.");
			}
		}
		return responseAPDU;
	}

	private static boolean isSelectCommand(byte[] apdu) {
		return apdu.length >= 2 && apdu[0] == (byte) 0x00 && apdu[1] == (byte) 0xA4;
	}

	private static void checkDataLength(byte[] apdu, int length) throws APDUException {
		if (apdu.length < length) throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
	}

	private byte[] getBalance() {
		return ByteUtil.intToByteArray(cardInfo.getBalance());
	}

	private byte[] getTransactionCount() {
		return ByteUtil.intToByteArray(cardInfo.getCounter());
	}

	private static byte[] getMaxAmount() {
		return ByteUtil.intToByteArray(500000);
	}

	private byte[] startPayment(byte[] apdu) throws Exception {
		if (apdu[4] != 0x04) throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
		if (ByteUtil.HexStringtoBytes(this.cardInfo.getConfigEf()) == null) throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("There is no card information.");

		byte[] amountData = new byte[4];
		System.arraycopy(apdu, 5, amountData, 0, amountData.length);
		this.transferAmount = ByteUtil.ByteArrayToInt(amountData);

		int currentBalance = this.cardInfo.getBalance();

		byte[] balance = ByteUtil.intToByteArray(currentBalance);

		if (currentBalance < this.transferAmount) throw new APDUException(APDUError.ERR_9103).setAdditionMessage("The balance is not enough.");

		int transactionCounter = this.cardInfo.getCounter() + CardStructureDefaults.getCardVersion();
		byte[] counter = ByteUtil.intToByteArray(transactionCounter);
		this.cardInfo.setCounter(transactionCounter);
		byte[] transactionCounterString = ByteUtil.HexStringtoBytes(this.cardInfo.getCounterString());

		if ((sessionKey = loadSessionKey(transactionCounter)) == null) {
			AppLogger.debug("There is no saved session key. Try to request new session keys");
			if (!BackgroundService.updateSes(this.ctx)) throw new APDUException(APDUError.ERR_91FF).setAdditionMessage("Fail to communication with server");

			if ((sessionKey = loadSessionKey(transactionCounter)) == null) throw new APDUException(APDUError.ERR_910F).setAdditionMessage("Fail to generate session key");
		}

		byte[] code03 = ByteUtil.HexStringtoBytes(CardDefaults.getCode03());
		byte[] code21 = ByteUtil.HexStringtoBytes(CardDefaults.getCode21());
		byte[] serialTag = ByteUtil.HexStringtoBytes(CardDefaults.getSerialTag());

		transactionMac = MacGenerator.generateShortMac(sessionKey, code03, code21, balance);

		byte[] paramPayment = new byte[23];
		System.arraycopy(code03, 0, paramPayment, 0, 1);
		System.arraycopy(code21, 0, paramPayment, 1, 1);
		System.arraycopy(balance, 0, paramPayment, 2, 4);
		System.arraycopy(serialTag, 0, paramPayment, 6, 1);
		System.arraycopy(transactionCounterString, 0, paramPayment, 7, 8);
		System.arraycopy(counter, 0, paramPayment, 15, 4);
		System.arraycopy(transactionMac, 0, paramPayment, 19, 4);

		return paramPayment;
	}

	private byte[] finishPayment(byte[] apdu) throws Exception {
		if(apdu[4] == 0x04) throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
		if(ByteUtil.HexStringtoBytes(this.cardInfo.getConfigEf()) == null) throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("There is no card information.");

		byte[] transCounter = ByteUtil.intToByteArray(this.cardInfo.getCounter());
		int currentBalance = this.cardInfo.getBalance();
		byte[] paymentAmountByte = ByteUtil.intToByteArray(this.transferAmount);
		byte[] counterData = ByteUtil.HexStringtoBytes(cardInfo.getCounterString());
		this.rideData = null;
		checkDataLength(apdu, apdu[3] == 0x00 ? 23 : 75);
		if(apdu[3] == 0x00){
			if(apdu[4] != 0x12) throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
		} else {
			this.rideData = new byte[52];
			System.arraycopy(apdu, 23, this.rideData, 0, this.rideData.length);
			//set ride kind.
			RideInfo rideInfo = new RideInfo(this.rideData);
			paymentMessage.setRideKind(rideInfo.isRideKind() ? TCOHCEMessage.RIDE_KIND_GET_ON : TCOHCEMessage.RIDE_KIND_GET_OFF);
			//transfer.
			paymentMessage.setTransfer(rideInfo.getTransferCount() > 0);
		}

		this.cardId = new byte[8];
		System.arraycopy(apdu, 5, this.cardId, 0, cardId.length);

		this.randomNumber = new byte[4];
		System.arraycopy(apdu, 13, this.randomNumber, 0, this.randomNumber.length);

		byte[] finalizeBalance = ByteUtil.intToByteArray(currentBalance - this.transferAmount);

		if (sessionKey == null) throw new APDUException(APDUError.ERR_910B).setAdditionMessage("SESep is removed from memory.");

		byte[] signaturePayload = new byte[4];
		System.arraycopy(apdu, 19, signaturePayload, 0, signaturePayload.length);

		this.signature = MacGenerator.generateDataMac(sessionKey, paymentAmountByte, this.cardId, this.randomNumber, this.rideData);

		if (!Arrays.equals(this.signature, signaturePayload)) throw new APDUException(APDUError.ERR_910F).setAdditionMessage("Sign is not matched.");

		this.encryptedResponse = MacGenerator.generateMidMac(sessionKey, this.cardId, this.randomNumber, finalizeBalance);

		if(!this.cardInfo.pay(finalizeBalance, transCounter, paymentAmountByte, this.cardId, this.randomNumber, this.rideData, paymentMessage.isTransfer(), paymentMessage.getRideKind())) throw new APDUException(APDUError.ERR_910B).setAdditionMessage("Fail to paying");

		ProtocolStorage.saveCardIdentity().addEntry(CardClient.P001(counterData, transCounter, finalizeBalance, paymentAmountByte, this.cardId, this.randomNumber, this.transactionMac, this.signature, this.encryptedResponse, rideData));
		ConnectionAlerts.doNothing(this.ctx);
		return this.encryptedResponse;
	}

	private byte[] startPaymentRetry(byte[] apdu) throws Exception {
		if (apdu[4] != 0x04) throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
		if (ByteUtil.HexStringtoBytes(this.cardInfo.getConfigEf()) == null) throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("There is no card information.");

		byte[] balance = ByteUtil.intToByteArray(this.cardInfo.getBalance());

		byte[] amountData = new byte[4];
		System.arraycopy(apdu, 5, amountData, 0, amountData.length);
		this.transferAmount = ByteUtil.ByteArrayToInt(amountData);

		int transactionCounter = this.cardInfo.getCounter() + 1;
		byte[] counter = ByteUtil.intToByteArray(transactionCounter);
		this.cardInfo.setCounter(transactionCounter);
		byte[] transactionCounterString = ByteUtil.HexStringtoBytes(this.cardInfo.getCounterString());

		String recentLog = cardCache.getTradeRecord(ctx, 1);

		if(!recentLog.substring(0, 2).equals("01")) throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Repay have to be came next to pay.");

		if ((sessionKey = loadSessionKey(transactionCounter)) == null) {
			BackgroundService.updateSes(this.ctx);

			if ((sessionKey = loadSessionKey(transactionCounter)) == null) throw new APDUException(APDUError.ERR_91FF).setAdditionMessage("Fail to communication with server");
		}

		byte[] code10 = ByteUtil.HexStringtoBytes(CardDefaults.getCode10());
		byte[] code03 = ByteUtil.HexStringtoBytes(CardDefaults.getCode03());
		byte[] code21 = ByteUtil.HexStringtoBytes(CardDefaults.getCode21());
		this.timestamp = ByteUtil.HexStringtoBytes(recentLog.substring(12, 20));
		this.counter = ByteUtil.HexStringtoBytes(recentLog.substring(20, 28));
		this.dataKey = ByteUtil.HexStringtoBytes(recentLog.substring(28, 44));

		this.transactionMac = MacGenerator.generateLongMac(sessionKey, code10, code03, balance, this.dataKey, this.counter, this.timestamp);

		byte[] retryPayment = new byte[39];
		System.arraycopy(code10, 0, retryPayment, 0, 1);
		System.arraycopy(code03, 0, retryPayment, 1, 1);
		System.arraycopy(balance, 0, retryPayment, 2, 4);
		System.arraycopy(code21, 0, retryPayment, 6, 1);
		System.arraycopy(transactionCounterString, 0, retryPayment, 7, 8);
		System.arraycopy(counter, 0, retryPayment, 15, 4);
		System.arraycopy(dataKey, 0, retryPayment, 19, 8);
		System.arraycopy(this.counter, 0, retryPayment, 27, 4);
		System.arraycopy(this.timestamp, 0, retryPayment, 31, 4);
		System.arraycopy(this.transactionMac, 0, retryPayment, 35, 4);

		return retryPayment;
	}

	private byte[] finishPaymentRetry(byte[] apdu) throws Exception {
		checkDataLength(apdu, apdu[3] == 0x00 ? 23 : 75);
		if(ByteUtil.BytesToHexString(new byte[]{apdu[4]}).equals("04")) throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
		if(ByteUtil.HexStringtoBytes(this.cardInfo.getConfigEf()) == null) throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("There is no card information.");

		byte[] counterData = ByteUtil.HexStringtoBytes(cardInfo.getCounterString());

		byte[] transCounter = ByteUtil.intToByteArray(this.cardInfo.getCounter());

		this.cardInfo.getBalance();

		byte[] newBalance = ByteUtil.intToByteArray(this.cardInfo.getBalance());
		byte[] paymentAmountByte = ByteUtil.intToByteArray(this.transferAmount);

		byte[] comment;
		if("00".equals(ByteUtil.BytesToHexString(new byte[]{apdu[3]}))){
			if(!"12".equals(ByteUtil.BytesToHexString(new byte[]{apdu[4]}))) throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");

			comment = null;
		} else {
			comment = new byte[52];
			System.arraycopy(apdu, 23, comment, 0, comment.length);
		}

		cardId = new byte[8];
		System.arraycopy(apdu, 5, cardId, 0, cardId.length);

		this.randomNumber = new byte[4];
		System.arraycopy(apdu, 13, this.randomNumber, 0, this.randomNumber.length);

		byte[] retrySignaturePayload = new byte[4];
		System.arraycopy(apdu, 19, retrySignaturePayload, 0, retrySignaturePayload.length);

		if (sessionKey == null) throw new APDUException(APDUError.ERR_910B).setAdditionMessage("SESep is removed from memory.");

		this.signature = MacGenerator.generateDataMac(sessionKey, paymentAmountByte, this.cardId, this.randomNumber, comment);

		if (!Arrays.equals(this.signature, retrySignaturePayload)) throw new APDUException(APDUError.ERR_910F).setAdditionMessage("Sign is not matched.");

		this.encryptedResponse = MacGenerator.generateMidMac(sessionKey, this.cardId, this.randomNumber, newBalance);

		ProtocolStorage.saveCardIdentity().addEntry(CardClient.P002(counterData, transCounter, newBalance, this.counter, this.dataKey, this.timestamp, this.cardId, this.randomNumber, this.transactionMac, this.signature, this.encryptedResponse, paymentAmountByte));
		ConnectionAlerts.doNothing(this.ctx);
		return this.encryptedResponse;
	}

	private byte[] requestCharge(byte[] apdu) throws Exception {
		if (ByteUtil.BytesToHexString(new byte[]{apdu[4]}).equals("04")) {
			// valid command
		} else {
			throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
		}

		if (ByteUtil.HexStringtoBytes(this.cardInfo.getConfigEf()) == null) throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("There is no card information.");

		byte[] amountData = new byte[4];
		System.arraycopy(apdu, 5, amountData, 0, amountData.length);
		this.transferAmount = ByteUtil.ByteArrayToInt(amountData);

		int cardCounter = this.cardInfo.getCounter() + 1;
		byte[] newCounter = ByteUtil.intToByteArray(cardCounter);
		this.cardInfo.setCounter(cardCounter);
		byte[] newBalance = ByteUtil.intToByteArray(this.cardInfo.getBalance());
		byte[] newCounterString = ByteUtil.HexStringtoBytes(this.cardInfo.getCounterString());

		String serverResponse;
		try {
			this.serverClient = new CardClient(ServerConfig.serverHost, ServerConfig.serverPort, ServerConfig.connectTimeout, ServerConfig.readTimeout);
		} catch (IOException e) {
			AppLogger.error(e);
			throw new APDUException(APDUError.ERR_6A80).setAdditionMessage("Internet connection error.");
		}
		serverResponse = this.serverClient.send_T021_T221_MST(newCounterString, newCounter, newBalance, amountData);
		if (serverResponse == null) throw new APDUException(APDUError.ERR_6984).setAdditionMessage("No response from server.");

		try {
			if(serverResponse.substring(12, 16).equals("0000")){
				byte[] chargeData = ByteUtil.HexStringtoBytes(serverResponse.substring(16, 94).trim());
				return chargeData;
			} else {
				throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Fail to communication with server.");
			}
		} catch(Exception e) {
			AppLogger.error(e);
			throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Unexpected Error occurred.");
		}
	}

	private byte[] finishPayCancel(byte[] apdu) throws Exception {
		checkDataLength(apdu, apdu[3] == 0x00 ? 23 : 75);
		if(ByteUtil.BytesToHexString(new byte[]{apdu[4]}).equals("04")) throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
		if(ByteUtil.HexStringtoBytes(this.cardInfo.getConfigEf()) == null) throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("There is no card information.");

		int cardCounter = this.cardInfo.getCounter();
		byte[] transCounter = ByteUtil.intToByteArray(cardCounter);
		int currentBalance = this.cardInfo.getBalance();
		byte[] counterData = ByteUtil.HexStringtoBytes(cardInfo.getCounterString());
		byte[] paymentAmountByte = ByteUtil.intToByteArray(this.transferAmount);
		byte[] comment;
		byte[] ridePayload;
		if("00".equals(ByteUtil.BytesToHexString(new byte[]{apdu[3]}))){
			if(!"12".equals(ByteUtil.BytesToHexString(new byte[]{apdu[4]}))) throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
			comment = new byte[16];
			System.arraycopy(paymentAmountByte, 0, comment, 0, 4);
			System.arraycopy(apdu, 5, comment, 4, 12);
			ridePayload = null;
		} else {
			ridePayload = new byte[52];
			System.arraycopy(apdu, 23, ridePayload, 0, 52);
			comment = new byte[72];
			System.arraycopy(paymentAmountByte, 0, comment, 0, 4);
			System.arraycopy(apdu, 5, comment, 4, 12);
			System.arraycopy(apdu, 23, comment, 16, 52);
			System.arraycopy(ByteUtil.HexStringtoBytes("80"), 0, comment, 68, 1);
		}

		cardId = new byte[8];
		System.arraycopy(apdu, 5, cardId, 0, cardId.length);

		this.randomNumber = new byte[4];
		System.arraycopy(apdu, 13, this.randomNumber, 0, this.randomNumber.length);

		byte[] retrySignaturePayload = new byte[4];
		System.arraycopy(apdu, 19, retrySignaturePayload, 0, retrySignaturePayload.length);

		String serverResponse;
		try {
			this.serverClient = new CardClient(ServerConfig.serverHost, ServerConfig.serverPort, ServerConfig.connectTimeout, ServerConfig.readTimeout);
		} catch (IOException e) {
			AppLogger.error(e);
			throw new APDUException(APDUError.ERR_6A80).setAdditionMessage("Internet connection error.");
		}
		serverResponse = this.serverClient.send_T022_T222(counterData, transCounter, cardId, randomNumber, retrySignaturePayload, ridePayload);
		if(serverResponse == null) throw new APDUException(APDUError.ERR_6984).setAdditionMessage("No response from server.");

		byte[] signature;
		try {
			if(serverResponse.substring(12, 16).equals("0000")){
				signature = ByteUtil.HexStringtoBytes(serverResponse.substring(16, 24));
			} else {
				throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Fail to communication with server.");
			}
		} catch(Exception e) {
			AppLogger.error(e);
			throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Unexpected Error occurred.");
		}

		int newBalance = currentBalance + this.transferAmount;
		this.cardInfo.setBalance(newBalance);

		if(ridePayload != null) cardCache.appendTransInfo(ByteUtil.BytesToHexString(ridePayload));

		byte[] reserved = new byte[12];
		System.arraycopy(apdu, 5, reserved, 0, reserved.length);
		byte[] recordType = ByteUtil.HexStringtoBytes("40");
		byte[] length = ByteUtil.HexStringtoBytes("18");
		cardCache.buildTradeRecord(recordType, length, newBalance, cardCounter, this.transferAmount, cardId, randomNumber);

		ConnectionAlerts.doNothing(this.ctx);
		return signature;
	}

	private byte[] requestRefund(byte[] apdu) throws Exception {
		if (ByteUtil.BytesToHexString(new byte[]{apdu[4]}).equals("04")) {
			// valid command
		} else {
			throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
		}
		if(ByteUtil.HexStringtoBytes(this.cardInfo.getConfigEf()) == null) throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("There is no card information.");

		int currentBalance = this.cardInfo.getBalance();
		int cardTransCounter = this.cardInfo.getCounter() + 1;
		this.cardInfo.setCounter(cardTransCounter);
		byte[] counterData = ByteUtil.HexStringtoBytes(cardInfo.getCounterString());
		byte[] transCounterData = ByteUtil.intToByteArray(cardTransCounter);
		byte[] balanceData = ByteUtil.intToByteArray(currentBalance);

		byte[] paymentAmountData = new byte[4];
		System.arraycopy(apdu, 5, paymentAmountData, 0, paymentAmountData.length);
		this.transferAmount = ByteUtil.ByteArrayToInt(paymentAmountData);

		if(this.transferAmount > 30000) throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Cannot refund less than 30,000 won.");

		String serverResponse;
		try {
			this.serverClient = new CardClient(ServerConfig.serverHost, ServerConfig.serverPort, ServerConfig.connectTimeout, ServerConfig.readTimeout);
		} catch (IOException e) {
			AppLogger.error(e);
			throw new APDUException(APDUError.ERR_6A80).setAdditionMessage("Internet connection error.");
		}
		serverResponse = this.serverClient.send_T023(counterData, transCounterData, balanceData, paymentAmountData);
		if (serverResponse == null) throw new APDUException(APDUError.ERR_6984).setAdditionMessage("No response from server.");

		try {
			if(serverResponse.substring(12, 16).equals("0000")){
				byte[] refundData = ByteUtil.HexStringtoBytes(serverResponse.substring(16, 62).trim());
				return refundData;
			} else {
				throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Fail to communication with server.");
			}
		} catch(Exception e) {
			AppLogger.error(e);
			throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Unexpected Error occurred.");
		}
	}

	private byte[] finishRefund(byte[] apdu) throws Exception {
		checkDataLength(apdu, apdu[3] == 0x00 ? 23 : 75);
		if(ByteUtil.BytesToHexString(new byte[]{apdu[4]}).equals("04")) throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
		if(ByteUtil.HexStringtoBytes(this.cardInfo.getConfigEf()) == null) throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("There is no card information.");

		int cardCounter = this.cardInfo.getCounter();
		int currentBalance = this.cardInfo.getBalance();
		byte[] paymentAmountByte = ByteUtil.intToByteArray(this.transferAmount);
		byte[] comment;
		this.rideData = null;
		if("00".equals(ByteUtil.BytesToHexString(new byte[]{apdu[3]}))){
			if(!"12".equals(ByteUtil.BytesToHexString(new byte[]{apdu[4]}))) throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
			comment = new byte[16];
			System.arraycopy(paymentAmountByte, 0, comment, 0, 4);
			System.arraycopy(apdu, 5, comment, 4, 12);
		} else {
			this.rideData = new byte[52];
			System.arraycopy(apdu, 23, this.rideData, 0, this.rideData.length);
			comment = new byte[72];
			System.arraycopy(paymentAmountByte, 0, comment, 0, 4);
			System.arraycopy(apdu, 5, comment, 4, 12);
			System.arraycopy(apdu, 23, comment, 16, 52);
			System.arraycopy(ByteUtil.HexStringtoBytes("80"), 0, comment, 68, 1);
		}

		byte[] counterData = ByteUtil.HexStringtoBytes(cardInfo.getCounterString());
		byte[] cardTransCounter = ByteUtil.intToByteArray(cardCounter);

		this.cardId = new byte[8];
		System.arraycopy(apdu, 5, this.cardId, 0, this.cardId.length);

		this.randomNumber = new byte[4];
		System.arraycopy(apdu, 13, this.randomNumber, 0, this.randomNumber.length);

		int refundBalance = currentBalance - this.transferAmount;

		byte[] signature = new byte[4];
		System.arraycopy(apdu, 19, signature, 0, signature.length);

		String serverResponse;
		try {
			this.serverClient = new CardClient(ServerConfig.serverHost, ServerConfig.serverPort, ServerConfig.connectTimeout, ServerConfig.readTimeout);
		} catch (IOException e) {
			AppLogger.error(e);
			throw new APDUException(APDUError.ERR_6A80).setAdditionMessage("Internet connection error.");
		}
		serverResponse = this.serverClient.send_T024(counterData, cardTransCounter, this.cardId, this.randomNumber, signature, this.rideData);
		if(serverResponse == null) throw new APDUException(APDUError.ERR_6984).setAdditionMessage("No response from server.");
		AppLogger.info(serverResponse);

		try {
			if(serverResponse.substring(12, 16).equals("0000")){
				signature = ByteUtil.HexStringtoBytes(serverResponse.substring(16, 24));
			} else {
				throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Fail to communication with server.");
			}
		} catch(Exception e) {
			AppLogger.error(e);
			throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Unexpected Error occurred.");
		}

		this.cardInfo.setBalance(refundBalance);

		byte[] reserved = new byte[12];
		System.arraycopy(apdu, 5, reserved, 0, reserved.length);
		byte[] recordType = ByteUtil.HexStringtoBytes("88");
		byte[] length = ByteUtil.HexStringtoBytes("18");
		if(this.rideData != null) {
			cardCache.appendTransInfo(ByteUtil.BytesToHexString(this.rideData));
		}
		cardCache.buildTradeRecord(recordType, length, refundBalance, cardCounter, this.transferAmount, this.cardId, this.randomNumber);

		ConnectionAlerts.doNothing(this.ctx);
		return signature;
	}

	// Reloads the cached session keys from the card data when the counter has no entry.
	private byte[] loadSessionKey(int counter) {
		if (CardCache.cache.get(counter) == null) {
			CardCache.cache = cardInfo.initializer.loadSession();
		}
		byte[] sessionKey = ByteUtil.HexStringtoBytes(CardCache.cache.get(counter));

		return sessionKey;
	}
}
