package kr.telvimex.hcecard.CardStructure.defaults;

import android.content.Context;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import kr.telvimex.hcecard.APDU.APDUError;
import kr.telvimex.hcecard.APDU.APDUException;
import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.CardStructure.Common.CardCache;
import kr.telvimex.hcecard.CardStructure.Common.CardStructureDefaults;
import kr.telvimex.hcecard.CardStructure.Common.contract.MessageProvider;
import kr.telvimex.hcecard.CardStructure.data.TransactionType;
import kr.telvimex.hcecard.Const.ServerConfig;
import kr.telvimex.hcecard.Const.TCOResponseCode;
import kr.telvimex.hcecard.Service.BackgroundService;
import kr.telvimex.hcecard.comm.CardClient;
import kr.telvimex.hcecard.request.RideInfo;
import kr.telvimex.hcecard.request.TCOResponse;
import kr.telvimex.hcecard.storage.ProtocolStorage;
import kr.telvimex.hcecard.util.ConnectionAlerts;
import kr.telvimex.hcecard.util.crypto.MacGenerator;
import kr.telvimex.tcohce.Model.TCOHCEMessage;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;

public final class TransitCardApduHandler implements MessageProvider {

    private static int payAmount;
    private static int chargeAmount;
    private static int paidAmount;

    private static byte[] cardSeed;
    private static byte[] cardId;
    private static byte[] cardRandom;
    private static byte[] terminalId;
    private static byte[] terminalRandom;
    private static byte[] encryptedData;
    private static byte[] signature;
    private static byte[] cryptogram;

    private static byte[] sessionKeys;

    private final byte[] selectApdu;
    private final Context context;
    private final CardFileStore transitLog;
    private CardManager card;
    private CardClient serverClient;
    private TCOHCEMessage message;

    public TransitCardApduHandler(Context context, byte[] selectApdu) {
        this.context = context;
        this.transitLog = new CardFileStore();
        this.selectApdu = selectApdu;
        this.message = new TCOHCEMessage();
    }

    @Override
    public final TCOHCEMessage toMessage() {
        try {
            byte[] rApdu = dispatchApdu(this.selectApdu);
            rApdu = ByteUtil.addBytes(rApdu, (byte) 0x90, (byte) 0x00);
            this.message.setSendAPDU(rApdu);
        } catch (APDUException e) {
            this.message.setSendAPDU(ByteUtil.HexStringtoBytes(e.getErrorCode()));
            this.message.setType(TCOHCEMessage.APDU_Type.Error);
            this.message.setErrorString(e.toString());

            //If there is no connection situation
            if (e.getError() == APDUError.ERR_6A80)
                ConnectionAlerts.showConnectionMessage(context, "모바일 네트워크 신호를 찾을 수 없습니다.");

            AppLogger.warn(e.toString());
        } catch (Exception e) {
            AppLogger.error(e);
            this.message.setSendAPDU(ByteUtil.HexStringtoBytes(APDUError.ERR_6A80.getErrorCode()));
        } finally {
            if (this.card != null) this.message.setBalance(this.card.getBalance());
        }
        return this.message;
    }

    public final byte[] dispatchApdu(byte[] command) throws Exception {
        byte[] response = new byte[0];
        this.card = CardManager.getInstance();

        if (this.card == null)
            throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("There is no card information.");

        if (this.card.getCardName() == null || !this.card.getCardName().equals("0000"))
            throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("The card is deactivated.");

        if (command.length < 5) throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("The APDU size is shorter than 5.");

        boolean selectCommand = isSelectCommand(command);

        /**
         * 1. 데이터 전달부 시작
         */
        if (selectCommand) {
            byte[] sApdu = ByteUtil.HexStringtoBytes(this.card.getConfigNumber());
            byte[] nApdu = ByteUtil.HexStringtoBytes(this.card.getCardNumber());
            if (ByteUtil.arrayCompare(command, 5, nApdu, 0, nApdu.length)) {
                response = ByteUtil.HexStringtoBytes(this.card.getCardEf() + this.card.getConfigEf());
            } else if (ByteUtil.arrayCompare(command, 5, sApdu, 0, sApdu.length)) {
                response = ByteUtil.HexStringtoBytes(this.card.getBalanceEf() + this.card.getTransactionEf());
            } else {
                throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("Select AID is not macthed");
            }
        } else {
            byte CLA = command[0];
            byte INS = command[1];
            byte P1 = command[2];
            byte P2 = command[3];

            switch (CLA) {

                case (byte) 0x90: {
                    switch (INS) {
                        case (byte) 0x02: {
                            requireLength(command, 9);
                            byte[] amountBytes = new byte[4];
                            System.arraycopy(command, 5, amountBytes, 0, 4);
                            paidAmount = ByteUtil.ByteArrayToInt(amountBytes);
                            if (P1 == 0x00) {
                                //Pay start
                                response = startPayment(command);
                                this.message.setType(TCOHCEMessage.APDU_Type.Pay_Started);
                                this.message.setAmount(paidAmount);
                            } else if (P1 == 0x01) {
                                //Pay retry start
                                response = retryPayment(command);
                                this.message.setType(TCOHCEMessage.APDU_Type.Pay_Retry_Started);
                                this.message.setAmount(paidAmount);
                            } else {
                                throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("Unsupported command received.");
                            }
                        } break;
                        case (byte) 0x04: {
                            if (P1 == 0x00) {
                                //Pay end
                                response = finishPayment(command);
                                this.message.setType(TCOHCEMessage.APDU_Type.Pay_Finished);
                                this.message.setAmount(paidAmount);
                            } else if (P1 == 0x01) {
                                //Pay retry end
                                response = verifyPaymentResult(command);
                                this.message.setType(TCOHCEMessage.APDU_Type.Pay_Retry_Finished);
                                this.message.setAmount(paidAmount);
                            } else {
                                throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("Unsupported command received.");
                            }
                        } break;
                        case (byte) 0x06: {
                            if (P1 == 0x00) {
                                //Charge start
                                response = startCharge(command);
                                byte[] amountBytes = new byte[4];
                                System.arraycopy(command, 5, amountBytes, 0, 4);
                                paidAmount = chargeAmount = ByteUtil.ByteArrayToInt(amountBytes);
                                this.message.setType(TCOHCEMessage.APDU_Type.Charge_Started);
                                this.message.setAmount(chargeAmount);
                            } else if (P1 == 0x01) {
                                //Charge cancel start
                                requireLength(command, 9);
                                response = requestPaymentStart();
                                byte[] amountBytes = new byte[4];
                                System.arraycopy(command, 5, amountBytes, 0, 4);
                                paidAmount = chargeAmount = ByteUtil.ByteArrayToInt(amountBytes);
                                this.message.setType(TCOHCEMessage.APDU_Type.Charge_Cancle_Started);
                                this.message.setAmount(chargeAmount);
                            } else if (P1 == 0x02) {
                                response = startChargeCancel(command);
                            } else {
                                throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("Unsupported command received.");
                            }
                        } break;
                        case (byte) 0x08: {
                            if (P1 == 0x00) {
                                //Charge end
                                response = finishCharge(command);
                                this.message.setType(TCOHCEMessage.APDU_Type.Charge_Finished);
                                this.message.setAmount(chargeAmount);
                            } else if (P1 == 0x01) {
                                //Charge cancel end
                                response = finishChargeRefund(command);
                                this.message.setType(TCOHCEMessage.APDU_Type.Charge_Cancle_Finished);
                                this.message.setAmount(chargeAmount);
                            } else if (P1 == 0x02) {
                                response = finishChargeCancel(command);
                                this.message.setType(TCOHCEMessage.APDU_Type.Charge_Cancle_Finished);
                                this.message.setAmount(chargeAmount);
                            } else {
                                throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("Unsupported command received.");
                            }
                        } break;
                        case (byte) 0x4C:
                        case (byte) 0x5C: {
                            switch (P2) {
                                case 0x00:
                                    response = getBalanceBytes();
                                    break;
                                case 0x01:
                                    response = getCounterBytes();
                                    break;
                                case 0x02:
                                    response = getMaxBalanceBytes();
                                    break;
                                case 0x03:
                                    throw new APDUException(APDUError.ERR_6A81).setAdditionMessage("Unsupported command received.");
                                default:
                                    throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("Unsupported command received.");
                            }
                        } break;
                        default: {
                            throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("Unsupported command received.");
                        }
                    }
                }
                break;

                case (byte) 0x00: {
                    switch (INS) {
                        case (byte) 0xB0: {
                            //Read binary
                            switch (P1) {
                                case (byte) 0x89:
                                    response = ByteUtil.HexStringtoBytes((CardDefaults.getCode03() + CardDefaults.getCode03()
                                            + CardDefaults.getCode03() + CardDefaults.getCode03() + CardDefaults.getCode03()
                                            + CardDefaults.getCode03() + CardDefaults.getCode03()).substring(P2 * 2));
                                    break;
                                case (byte) 0x8D:
                                    response = ByteUtil.HexStringtoBytes(this.card.getConfigEf().substring(P2 * 2));
                                    break;
                                default:
                                    throw new APDUException(APDUError.ERR_6981).setAdditionMessage("Unsupported File Tree");
                            }
                        } break;
                        case (byte) 0xB2: {
                            //Read record
                            switch (P2) {
                                case (byte) 0x8C: {
                                    response = ByteUtil.HexStringtoBytes(this.transitLog.getRecordB(P1));
                                } break;
                                case 0x54: {
                                    response = ByteUtil.HexStringtoBytes(this.transitLog.getRecordA(P1));
                                } break;
                                case 0x74: {
                                    response = loadRecord(P1);
                                }   break;
                                default:
                                    throw new APDUException(APDUError.ERR_6A83).setAdditionMessage("There is no record.");
                            }
                        } break;

                        default:
                            throw new APDUException(APDUError.ERR_6A83).setAdditionMessage("Unsupported command received.");
                    }
                }
                break;

                default:
                    throw new APDUException(APDUError.ERR_6A82).setAdditionMessage("Unsupported command received.");
            }
        }
        /**
         * 2. 데이터 전달부 끝
         */
        return response;
    }

    private static boolean isSelectCommand(byte[] command) {
        return command.length >= 2 && command[0] == 0x00 && command[1] == (byte) 0xA4;
    }

    private static void requireLength(byte[] command, int length) throws Exception {
        if (command.length < length)
            throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
    }

    /**
     * Apdu Getter
     */
    private byte[] getBalanceBytes() {
        return ByteUtil.intToByteArray(this.card.getBalance());
    }

    private byte[] getCounterBytes() {
        return ByteUtil.intToByteArray(this.card.getCounter());
    }

    private static byte[] getMaxBalanceBytes() {
        return ByteUtil.intToByteArray(500000);
    }

    /**
     * Apdu Command Actions
     */
    private byte[] loadRecord(int recordNo) throws Exception {
        String returnValue;
        try {
            returnValue = this.transitLog.getTraceEntry(recordNo);
        } catch (APDUException e) {
            if (e.getError() == APDUError.ERR_6A83 && recordNo == 1) {
                AppLogger.info("There is no charge log, create charge log and return.");
                this.card.charge(ByteUtil.intToHexString(this.card.getBalance()),
                        ByteUtil.intToHexString(this.card.getCounter()), "00000000", "00", "0000000000000000", "00000000", true);
                returnValue = this.transitLog.getTraceEntry(recordNo);
            } else {
                throw e;
            }
        }
        return ByteUtil.HexStringtoBytes(returnValue);
    }

    private byte[] startPayment(byte[] command) throws Exception {
        if (command[4] != (byte) 0x04)
            throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
        requireLength(command, 9);

        byte[] payAmountBytes = new byte[4];
        System.arraycopy(command, 5, payAmountBytes, 0, 4);
        payAmount = ByteUtil.ByteArrayToInt(payAmountBytes);
        if (payAmount < 0)
            throw new APDUException(APDUError.ERR_9103).setAdditionMessage("The amount is invalid.");

        int balance = this.card.getBalance();
        byte[] balanceBytes = ByteUtil.intToByteArray(balance);

        if (balance < payAmount)
            throw new APDUException(APDUError.ERR_9103).setAdditionMessage("The balance is not enough.");

        int counter = this.card.getCounter() + CardStructureDefaults.getCardVersion();
        byte[] counterBytes = ByteUtil.intToByteArray(counter);
        this.card.setCounter(counter);
        byte[] counterStrBytes = ByteUtil.HexStringtoBytes(this.card.getCounterString());

        sessionKeys = loadSessionKey(counter);
        if(sessionKeys == null) {
            if(!BackgroundService.updateSesWithId(context, counter) || (sessionKeys = loadSessionKey(counter)) == null) {
                throw new APDUException(APDUError.ERR_91FF).setAdditionMessage("Fail to update session keys");
            }
        }

        final byte[] magic = ByteUtil.HexStringtoBytes(CardDefaults.getCode10());
        final byte[] code03 = ByteUtil.HexStringtoBytes(CardDefaults.getCode03());
        final byte[] code21 = ByteUtil.HexStringtoBytes(CardDefaults.getCode21());

        cryptogram = MacGenerator.generateShortMac(sessionKeys, magic, code03, balanceBytes);

        byte[] result = new byte[23];
        System.arraycopy(magic, 0, result, 0, 1);
        System.arraycopy(code03, 0, result, 1, 1);
        System.arraycopy(balanceBytes, 0, result, 2, 4);
        System.arraycopy(code21, 0, result, 6, 1);
        System.arraycopy(counterStrBytes, 0, result, 7, 8);
        System.arraycopy(counterBytes, 0, result, 15, 4);
        System.arraycopy(cryptogram, 0, result, 19, 4);

        return result;
    }

    private byte[] finishPayment(byte[] command) throws Exception {
        byte[] iCV = null;
        byte    alen = command[4];
        if (alen == (byte) 0x04) {
            throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
        }
        requireLength(command, 23);

        byte[] counterStrBytes = ByteUtil.HexStringtoBytes(this.card.getCounterString());
        byte[] counterBytes = ByteUtil.intToByteArray(this.card.getCounter());
        int balance = this.card.getBalance();
        byte[] payAmountBytes = ByteUtil.intToByteArray(payAmount);

        if (command[3] == 0) {
            if (alen != (byte) 0x12)
                throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
        } else {
            requireLength(command, 75);
            iCV = new byte[52];
            System.arraycopy(command, 23, iCV, 0, 52);

            RideInfo rideInfo = new RideInfo(iCV);
            this.message.setRideKind(rideInfo.isRideKind() ? TCOHCEMessage.RIDE_KIND_GET_ON : TCOHCEMessage.RIDE_KIND_GET_OFF);
            this.message.setTransfer(rideInfo.getTransferCount() > 0);
        }

        terminalRandom = new byte[8];
        System.arraycopy(command, 5, terminalRandom, 0, 8);

        terminalId = new byte[4];
        System.arraycopy(command, 13, terminalId, 0, 4);

        byte[] nowBalance = ByteUtil.intToByteArray(balance - payAmount);

        if (sessionKeys != null) {
            byte[] signBytes = new byte[4];
            System.arraycopy(command, 19, signBytes, 0, 4);

            signature = MacGenerator.generateDataMac(sessionKeys, payAmountBytes, terminalRandom, terminalId, iCV);

            if (Arrays.equals(signature, signBytes)) {
                encryptedData = MacGenerator.generateMidMac(sessionKeys, terminalRandom, terminalId, nowBalance);
                if(!this.card.pay(nowBalance, counterBytes, payAmountBytes, terminalRandom, terminalId, iCV, this.message.isTransfer(), this.message.getRideKind()))
                    throw new APDUException(APDUError.ERR_910B).setAdditionMessage("Fail to paying");

                ProtocolStorage.saveCardIdentity().addEntry(CardClient.P001(counterStrBytes, counterBytes, nowBalance, payAmountBytes, terminalRandom, terminalId, cryptogram, signature, encryptedData, iCV));

                ConnectionAlerts.doNothing(context);
            } else {
                throw new APDUException(APDUError.ERR_910F).setAdditionMessage("Sign is not matched.");
            }
        } else
            throw new APDUException(APDUError.ERR_910B).setAdditionMessage("SESep is removed from memory.");

        return encryptedData;
    }

    private byte[] retryPayment(byte[] command) throws Exception {
        if (command[4] != (byte) 0x04)
            throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
        requireLength(command, 9);

        byte[] balanceBytes = ByteUtil.intToByteArray(this.card.getBalance());

        byte[] payAmountBytes = new byte[4];
        System.arraycopy(command, 5, payAmountBytes, 0, 4);
        payAmount = ByteUtil.ByteArrayToInt(payAmountBytes);

        int counter = this.card.getCounter() + 1;
        byte[] counterBytes = ByteUtil.intToByteArray(counter);
        this.card.setCounter(counter);
        byte[] counterStrBytes = ByteUtil.HexStringtoBytes(this.card.getCounterString());

        String rideRecordString = this.transitLog.getTraceEntry(1);
        String transType = rideRecordString.substring(0, 2);
        int payAmountToCheck = Integer.parseInt(rideRecordString.substring(20, 28), 16);

        if (!transType.equals(TransactionType.Pay.getCode()))
            throw new APDUException(APDUError.ERR_9120).setAdditionMessage("Repay have to be came next to pay.");

        if (payAmountToCheck != payAmount)
            throw new APDUException(APDUError.ERR_9101).setAdditionMessage("Payamount is not equal.");

        sessionKeys = loadSessionKey(counter);
        if(sessionKeys == null) {
            if(!BackgroundService.updateSesWithId(context, counter) || (sessionKeys = loadSessionKey(counter)) == null) {
                throw new APDUException(APDUError.ERR_91FF).setAdditionMessage("Fail to update session keys");
            }
        }

        final byte[] magic = ByteUtil.HexStringtoBytes(CardDefaults.getCode10());
        final byte[] code03 = ByteUtil.HexStringtoBytes(CardDefaults.getCode03());
        final byte[] code21 = ByteUtil.HexStringtoBytes(CardDefaults.getCode21());
        cardSeed = ByteUtil.HexStringtoBytes(rideRecordString.substring(12, 20));
        cardId = ByteUtil.HexStringtoBytes(rideRecordString.substring(20, 28));
        cardRandom = ByteUtil.HexStringtoBytes(rideRecordString.substring(30, 46));

        cryptogram = MacGenerator.generateLongMac(sessionKeys, magic, code03, balanceBytes, cardRandom, cardId, cardSeed);

        byte[] result = new byte[39];
        System.arraycopy(magic, 0, result, 0, 1);
        System.arraycopy(code03, 0, result, 1, 1);
        System.arraycopy(balanceBytes, 0, result, 2, 4);
        System.arraycopy(code21, 0, result, 6, 1);
        System.arraycopy(counterStrBytes, 0, result, 7, 8);
        System.arraycopy(counterBytes, 0, result, 15, 4);
        System.arraycopy(cardRandom, 0, result, 19, 8);
        System.arraycopy(cardId, 0, result, 27, 4);
        System.arraycopy(cardSeed, 0, result, 31, 4);
        System.arraycopy(cryptogram, 0, result, 35, 4);

        return result;
    }

    private byte[] verifyPaymentResult(byte[] command) throws Exception {
        byte[] iCV = null;
        byte alen = command[4];
        if (alen == (byte) 0x04) {
            throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
        }
        requireLength(command, 23);

        byte[] counterStrBytes = ByteUtil.HexStringtoBytes(this.card.getCounterString());
        byte[] counterBytes = ByteUtil.intToByteArray(this.card.getCounter());
        byte[] balanceBytes = ByteUtil.intToByteArray(this.card.getBalance());
        byte[] payAmountBytes = ByteUtil.intToByteArray(payAmount);

        if (command[3] == 0) {
            if (alen != (byte) 0x12)
                throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
        } else {
            requireLength(command, 75);
            iCV = new byte[52];
            System.arraycopy(command, 23, iCV, 0, 52);
        }

        terminalRandom = new byte[8];
        System.arraycopy(command, 5, terminalRandom, 0, 8);

        terminalId = new byte[4];
        System.arraycopy(command, 13, terminalId, 0, 4);

        byte[] signBytes = new byte[4];
        System.arraycopy(command, 19, signBytes, 0, 4);

        if (sessionKeys != null) {
            signature = MacGenerator.generateDataMac(sessionKeys, payAmountBytes, terminalRandom, terminalId, iCV);

            if (Arrays.equals(signature, signBytes)) {
                encryptedData = MacGenerator.generateMidMac(sessionKeys, terminalRandom, terminalId, balanceBytes);
                ProtocolStorage.saveCardIdentity().addEntry(CardClient.P002(counterStrBytes, counterBytes, balanceBytes, cardId, cardRandom, cardSeed, terminalRandom, terminalId, cryptogram, signature, encryptedData, iCV));

                ConnectionAlerts.doNothing(context);
            } else {
                throw new APDUException(APDUError.ERR_910F).setAdditionMessage("Sign is not matched.");
            }
        } else
            throw new APDUException(APDUError.ERR_910B).setAdditionMessage("SESep is removed from memory.");

        return encryptedData;
    }

    private byte[] startCharge(byte[] command) throws Exception {
        if (command[4] != (byte) 0x04)
            throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
        requireLength(command, 9);

        byte[] chargeAmountBytes = new byte[4];
        System.arraycopy(command, 5, chargeAmountBytes, 0, 4);

        int nowAmount = this.card.getBalance();
        chargeAmount = ByteUtil.ByteArrayToInt(chargeAmountBytes);
        if (chargeAmount < 0 || chargeAmount > 500000 - nowAmount)
            throw new APDUException(APDUError.ERR_9103);

        int counter = this.card.getCounter() + 1;
        byte[] counterBytes = ByteUtil.intToByteArray(counter);

        /* Connect to server */
        try {
            serverClient = new CardClient(ServerConfig.serverHost, ServerConfig.serverPort, ServerConfig.connectTimeout, ServerConfig.readTimeout);
        } catch (IOException e) {
            AppLogger.error(e);
            throw new APDUException(APDUError.ERR_6A80).setAdditionMessage("Internet connection error.");
        }

        byte[] counterStrBytes = ByteUtil.HexStringtoBytes(this.card.getCounterString());
        byte[] balanceBytes = ByteUtil.intToByteArray(nowAmount);

        String response = serverClient.send_T031_SecCard(counterBytes, counterStrBytes, balanceBytes, chargeAmountBytes);
        if (response == null)
            throw new APDUException(APDUError.ERR_6984).setAdditionMessage("No response from server.");

        try {
            TCOResponse tcoResponse = new TCOResponse(response);
            if (!tcoResponse.isValid() || tcoResponse.getResponseCode() != TCOResponseCode.C0000) {
                throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Fail to communication with server. (" + tcoResponse.getResponseCode().getInfo() + ")");
            }
            return ByteUtil.HexStringtoBytes(tcoResponse.getPayload());
        } catch (Exception e) {
            AppLogger.error(e);
            throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Unexpected Error occurred.");
        }
    }

    private byte[] finishCharge(byte[] command) throws Exception {
        if (command[4] != (byte) 0x15)
            throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
        requireLength(command, 22);

        /* Connect to server */
        try {
            serverClient = new CardClient(ServerConfig.serverHost, ServerConfig.serverPort, ServerConfig.connectTimeout, ServerConfig.readTimeout);
        } catch (IOException e) {
            AppLogger.error(e);
            throw new APDUException(APDUError.ERR_6A80).setAdditionMessage("Internet connection error.");
        }
        int nowAmount = this.card.getBalance() + chargeAmount;
        int counter = this.card.getCounter() + 1;
        byte[] counterStrBytes = ByteUtil.HexStringtoBytes(this.card.getCounterString());
        byte[] counterBytes = ByteUtil.intToByteArray(counter);
        byte[] cc = {};
        byte[] result = new byte[1];
        byte[] reqId = new byte[8];
        byte[] iCVBytes = new byte[4];
        byte[] signBytes = new byte[4];

        byte[] balanceBytes = ByteUtil.intToByteArray(nowAmount);
        System.arraycopy(command, 5, result, 0, 1);
        System.arraycopy(command, 6, reqId, 0, 8);
        System.arraycopy(command, 14, iCVBytes, 0, 4);
        System.arraycopy(command, 18, signBytes, 0, 4);

        String dateFormat = "";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        byte[] sdfByte = ByteUtil.HexStringtoBytes(sdf.format(Calendar.getInstance().getTime()));

        String response = serverClient.send_T032_SecCard(counterStrBytes, counterBytes, cc, result, reqId, iCVBytes, signBytes, sdfByte, balanceBytes);
        if (response == null)
            throw new APDUException(APDUError.ERR_6984).setAdditionMessage("No response from server.");

        byte[] r;
        try {
            TCOResponse tcoResponse = new TCOResponse(response);
            if (!tcoResponse.isValid() || tcoResponse.getResponseCode() != TCOResponseCode.C0000) {
                throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Fail to communication with server. (" + tcoResponse.getResponseCode().getInfo() + ")");
            }
            r = ByteUtil.HexStringtoBytes(tcoResponse.getPayload());
        } catch (Exception e) {
            AppLogger.error(e);
            throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Unexpected Error occurred.");
        }
        this.card.setBalance(nowAmount);
        this.card.setCounter(counter);
        this.transitLog.appendTraceEntry(cc, nowAmount, counter, chargeAmount, result, reqId, iCVBytes);
        this.transitLog.appendTimedRecord(cc, result, reqId, chargeAmount, iCVBytes, counter, nowAmount);
        return r;
    }

    private byte[] startChargeCancel(byte[] command) throws Exception {
        if (command[4] != (byte)0x04)
            throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
        requireLength(command, 9);

        byte[] chargeAmountBytes = new byte[4];
        System.arraycopy(command, 5, chargeAmountBytes, 0, 4);

        int nowAmount = this.card.getBalance();
        chargeAmount = ByteUtil.ByteArrayToInt(chargeAmountBytes);
        if (chargeAmount < 0)
            throw new APDUException(APDUError.ERR_9103).setAdditionMessage("The amount is invalid.");

        int counter = this.card.getCounter() + 1;
        byte[] counterBytes = ByteUtil.intToByteArray(counter);

        /* Connect to server */
        try {
            this.serverClient = new CardClient(ServerConfig.serverHost, ServerConfig.serverPort, ServerConfig.connectTimeout, ServerConfig.readTimeout);
        } catch (IOException e) {
            AppLogger.error(e);
            throw new APDUException(APDUError.ERR_6A80).setAdditionMessage("Internet connection error.");
        }

        byte[] counterStrBytes = ByteUtil.HexStringtoBytes(this.card.getCounterString());
        byte[] balanceBytes = ByteUtil.intToByteArray(nowAmount);

        String response = this.serverClient.send_T033_SecCard(counterBytes, counterStrBytes, balanceBytes, chargeAmountBytes);
        if (response == null)
            throw new APDUException(APDUError.ERR_6984).setAdditionMessage("No response from server.");

        try {
            TCOResponse tcoResponse = new TCOResponse(response);
            if (!tcoResponse.isValid() || tcoResponse.getResponseCode() != TCOResponseCode.C0000) {
                throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Fail to communication with server. (" + tcoResponse.getResponseCode().getInfo() + ")");
            }
            return ByteUtil.HexStringtoBytes(tcoResponse.getPayload());
        } catch (Exception e) {
            AppLogger.error(e);
            throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Unexpected Error occurred.");
        }
    }

    private byte[] finishChargeCancel(byte[] command) throws Exception {
        if (command[4] != (byte)0x15)
            throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
        requireLength(command, 22);

        /* Connect to server */
        try {
            this.serverClient = new CardClient(ServerConfig.serverHost, ServerConfig.serverPort, ServerConfig.connectTimeout, ServerConfig.readTimeout);
        } catch (IOException e) {
            AppLogger.error(e);
            throw new APDUException(APDUError.ERR_6A80).setAdditionMessage("Internet connection error.");
        }

        int nowAmount = this.card.getBalance() - chargeAmount;
        int counter = this.card.getCounter() + 1;
        byte[] counterStrBytes = ByteUtil.HexStringtoBytes(this.card.getCounterString());
        byte[] counterBytes = ByteUtil.intToByteArray(counter);
        byte[] cc = {};
        byte[] result = new byte[1];
        byte[] reqId = new byte[8];
        byte[] iCVBytes = new byte[4];
        byte[] signBytes = new byte[4];

        byte[] balanceBytes = ByteUtil.intToByteArray(nowAmount);
        System.arraycopy(command, 5, result, 0, 1);
        System.arraycopy(command, 6, reqId, 0, 8);
        System.arraycopy(command, 14, iCVBytes, 0, 4);
        System.arraycopy(command, 18, signBytes, 0, 4);

        String dateFormat = "";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        byte[] sdfByte = ByteUtil.HexStringtoBytes(sdf.format(Calendar.getInstance().getTime()));

        String response = this.serverClient.send_T034_SecCard(counterStrBytes, counterBytes, cc, result, reqId, iCVBytes, signBytes, sdfByte, balanceBytes);
        if (response == null)
            throw new APDUException(APDUError.ERR_6984).setAdditionMessage("No response from server.");

        byte[] r;

        try {
            TCOResponse tcoResponse = new TCOResponse(response);
            if (!tcoResponse.isValid() || tcoResponse.getResponseCode() != TCOResponseCode.C0000) {
                throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Fail to communication with server. (" + tcoResponse.getResponseCode().getInfo() + ")");
            }
            r = ByteUtil.HexStringtoBytes(tcoResponse.getPayload());
        } catch (Exception e) {
            AppLogger.error(e);
            throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Unexpected Error occurred.");
        }

        this.card.setBalance(nowAmount);
        this.card.setCounter(counter);
        this.transitLog.appendTraceEntry(cc, nowAmount, counter, chargeAmount, result, reqId, iCVBytes);
        this.transitLog.appendTimedRecord(cc, result, reqId, chargeAmount, iCVBytes, counter, nowAmount);

        return r;
    }

    private byte[] requestPaymentStart() throws Exception {
        int nowAmount = this.card.getBalance();
        chargeAmount = nowAmount;
        byte[] chargeAmountBytes = ByteUtil.intToByteArray(chargeAmount);

        int counter = this.card.getCounter() + 1;
        byte[] counterBytes = ByteUtil.intToByteArray(counter);

        /* Connect to server */
        try {
            this.serverClient = new CardClient(ServerConfig.serverHost, ServerConfig.serverPort, ServerConfig.connectTimeout, ServerConfig.readTimeout);
        } catch (IOException e) {
            AppLogger.error(e);
            throw new APDUException(APDUError.ERR_6A80).setAdditionMessage("Internet connection error.");

        }

        byte[] counterStrBytes = ByteUtil.HexStringtoBytes(this.card.getCounterString());
        byte[] balanceBytes = ByteUtil.intToByteArray(nowAmount);

        String response = serverClient.send_T035_SecCard(counterBytes, counterStrBytes, balanceBytes, chargeAmountBytes);
        if (response == null)
            throw new APDUException(APDUError.ERR_6984).setAdditionMessage("No response from server.");

        try {
            TCOResponse tcoResponse = new TCOResponse(response);
            if (!tcoResponse.isValid() || tcoResponse.getResponseCode() != TCOResponseCode.C0000) {
                throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Fail to communication with server. (" + tcoResponse.getResponseCode().getInfo() + ")");
            }
            return ByteUtil.HexStringtoBytes(tcoResponse.getPayload());
        } catch (Exception e) {
            AppLogger.error(e);
            throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Unexpected Error occurred.");
        }
    }

    private byte[] finishChargeRefund(byte[] command) throws Exception {
        if (command[4] != (byte)0x15)
            throw new APDUException(APDUError.ERR_6700).setAdditionMessage("Lc is wrong.");
        requireLength(command, 22);

        /* Connect to server */
        try {
            this.serverClient = new CardClient(ServerConfig.serverHost, ServerConfig.serverPort, ServerConfig.connectTimeout, ServerConfig.readTimeout);
        } catch (IOException e) {
            AppLogger.error(e);
            throw new APDUException(APDUError.ERR_6A80).setAdditionMessage("Internet connection error.");
        }
        int nowAmount = this.card.getBalance() - chargeAmount;
        int counter = this.card.getCounter() + 1;
        byte[] counterStrBytes = ByteUtil.HexStringtoBytes(this.card.getCounterString());
        byte[] counterBytes = ByteUtil.intToByteArray(counter);
        byte[] cc = {};
        byte[] result = new byte[1];
        byte[] reqId = new byte[8];
        byte[] iCVBytes = new byte[4];
        byte[] signBytes = new byte[4];

        byte[] balanceBytes = ByteUtil.intToByteArray(nowAmount);
        System.arraycopy(command, 5, result, 0, 1);
        System.arraycopy(command, 6, reqId, 0, 8);
        System.arraycopy(command, 14, iCVBytes, 0, 4);
        System.arraycopy(command, 18, signBytes, 0, 4);

        String dateFormat = "";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        byte[] sdfByte = ByteUtil.HexStringtoBytes(sdf.format(Calendar.getInstance().getTime()));

        String response = this.serverClient.send_T036_SecCard(counterStrBytes, counterBytes, cc, result, reqId, iCVBytes, signBytes, sdfByte, balanceBytes);
        if (response == null)
            throw new APDUException(APDUError.ERR_6984).setAdditionMessage("No response from server.");

        byte[] r;
        try {
            TCOResponse tcoResponse = new TCOResponse(response);
            if (!tcoResponse.isValid() || tcoResponse.getResponseCode() != TCOResponseCode.C0000) {
                throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Fail to communication with server. (" + tcoResponse.getResponseCode().getInfo() + ")");
            }
            r = ByteUtil.HexStringtoBytes(tcoResponse.getPayload());
        } catch (Exception e) {
            AppLogger.error(e);
            throw new APDUException(APDUError.ERR_9103).setAdditionMessage("Unexpected Error occurred.");
        }
        this.card.setBalance(nowAmount);
        this.card.setCounter(counter);
        this.transitLog.appendTraceEntry(cc, nowAmount, counter, chargeAmount, result, reqId, iCVBytes);
        this.transitLog.appendTimedRecord(cc, result, reqId, chargeAmount, iCVBytes, counter, nowAmount);
        return r;
    }

    private byte[] loadSessionKey(int forCounter) {
        AppLogger.debug(forCounter + " // " + CardCache.cache.keySet().toString());
        if(!CardCache.cache.containsKey(forCounter))
            CardCache.cache = this.card.initializer.loadSession();

        byte[] key = ByteUtil.HexStringtoBytes(CardCache.cache.get(forCounter));
        return key;
    }
}
