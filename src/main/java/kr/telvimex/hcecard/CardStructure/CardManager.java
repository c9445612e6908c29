package kr.telvimex.hcecard.CardStructure;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import kr.telvimex.hcecard.CardStructure.Common.CardCache;
import kr.telvimex.hcecard.CardStructure.Common.CardIdCenter;
import kr.telvimex.hcecard.CardStructure.Common.CardRecord;
import kr.telvimex.hcecard.CardStructure.Common.CardStructureError;
import kr.telvimex.hcecard.CardStructure.Common.CardStructureException;
import kr.telvimex.hcecard.CardStructure.defaults.CardDefaults;
import kr.telvimex.hcecard.CardStructure.hanpay.SampleCardData;
import kr.telvimex.hcecard.util.FileStorage;
import kr.telvimex.tcohce.Model.TCOAppCardLog;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;

/**
 * The emulated card: its identity (IDEP: ID_EP, holder, issue and expiry dates, balance, counter,
 * flag, center) and its EF/DF files, all kept in the encrypted files of FileStorage. Every instance
 * reads the files afresh and every change is written back at once, so an unreadable (tampered)
 * identity file means no card.
 */
public final class CardManager {

    /** Which APDU handler serves the card: HanPay ("11") or Korail ("21"). */
    public CardIdCenter centerType;

    /** The session-key store (file SES). */
    public FileStorage initializer;

    private final CardRecord record;
    private final kr.telvimex.hcecard.CardStructure.hanpay.CardFileStore hanpayFiles;
    private final kr.telvimex.hcecard.CardStructure.defaults.CardFileStore korailFiles;

    private CardManager(CardRecord record) {
        this.record = record;
        this.centerType = CardIdCenter.fromCode(record.getIdCenter());
        this.initializer = new FileStorage();
        this.hanpayFiles = kr.telvimex.hcecard.CardStructure.hanpay.CardFileStore.getInstance();
        this.korailFiles = kr.telvimex.hcecard.CardStructure.defaults.CardFileStore.getInstance();
    }

    /**
     * The issued card, or null when no card is stored or its identity file can't be read.
     */
    public static synchronized CardManager getInstance() {
        try {
            CardRecord record = new CardRecord();
            String idEp = record.clearTransLog();
            if (idEp == null || idEp.length() != 16 || ByteUtil.HexStringtoBytes(idEp) == null) return null;
            return new CardManager(record);
        } catch (Exception e) {
            AppLogger.warn("No card : " + e);
            return null;
        }
    }

    /**
     * Writes a new card: the identity, the EF/DF files of its center filled with its values and no
     * session keys.
     */
    public static synchronized boolean issueCard(Context context, String cardId, String center, String secret,
                                                 String sessionKey, String holder, String counterHex,
                                                 String lock, String sequence, String protocol) {
        try {
            if (cardId == null || cardId.length() != 16 || ByteUtil.HexStringtoBytes(cardId) == null) return false;
            if (!deleteCard()) return false;

            Calendar cal = Calendar.getInstance();
            String issued = new SimpleDateFormat("yyyyMMdd", Locale.US).format(cal.getTime());
            cal.add(Calendar.YEAR, 5);
            Date expiry = cal.getTime();
            String expires = new SimpleDateFormat("yyyyMMdd", Locale.US).format(expiry);
            String expiresShort = new SimpleDateFormat("yyMM", Locale.US).format(expiry);
            String type = SampleCardData.getCardTypeCode();
            int counter = Integer.parseInt(counterHex.trim(), 16);

            String[] identity = new String[]{
                    cardId, holder == null || holder.isEmpty() ? "00" : holder, issued, expires,
                    "0", Integer.toString(counter), "1".equals(lock) ? "0000" : "0001",
                    CardIdCenter.fromCode(center) == CardIdCenter.Unknown ? SampleCardData.getHanpayCenterId() : center};

            if (CardIdCenter.fromCode(identity[7]) == CardIdCenter.Korail) {
                kr.telvimex.hcecard.CardStructure.defaults.CardFileStore files =
                        kr.telvimex.hcecard.CardStructure.defaults.CardFileStore.getInstance();
                if (!files.reset()) return false;
                files.setConfigEf(fill(files.getConfigEf(), cardId, type, issued, expiresShort));
                files.setCardEf(fill(files.getCardEf(), cardId, type, issued, expires));
            } else {
                kr.telvimex.hcecard.CardStructure.hanpay.CardFileStore files =
                        kr.telvimex.hcecard.CardStructure.hanpay.CardFileStore.getInstance();
                if (!files.reset()) return false;
                files.setConfigEf(fill(files.getConfigEf(), cardId, type, issued, expiresShort));
                files.setHanpayEf(fill(files.getHanpayEf(), cardId, type, issued, expires));
            }
            FileStorage storage = new FileStorage();
            if (!storage.saveIdentityParts(identity)) return false;
            AppLogger.info("Card issued : " + cardId);
            return getInstance() != null;
        } catch (Exception e) {
            AppLogger.error(e, "Fail to issue card");
            return false;
        }
    }

    private static String fill(String template, String cardId, String type, String issued, String expires) {
        return template.replace("plCardNum", cardId).replace("PL_ALIAS", cardId).replace("Alias", cardId)
                .replace("ID_EP", cardId).replace("TYPE_HOLDER", type).replace("type", type)
                .replace("DISS", issued).replace("DEXP", expires);
    }

    /** Removes the card: identity, card files, session keys and the cached keys. */
    public static synchronized boolean deleteCard() {
        try {
            FileStorage storage = new FileStorage();
            storage.clearSession();
            storage.clearProtocolData();
            boolean ok = kr.telvimex.hcecard.CardStructure.hanpay.CardFileStore.getInstance().reset()
                    && kr.telvimex.hcecard.CardStructure.defaults.CardFileStore.getInstance().reset();
            CardCache.lock.writeLock().lock();
            try {
                CardCache.cache = new HashMap<>();
            } finally {
                CardCache.lock.writeLock().unlock();
            }
            return ok;
        } catch (Exception e) {
            AppLogger.error(e);
            return false;
        }
    }

    private boolean save() {
        return record.isValid();
    }

    public int getBalance() {
        return record.getBalEp();
    }

    public boolean setBalance(int balance) {
        record.setBalEp(balance);
        return save();
    }

    public int getCounter() {
        return record.getNtEp();
    }

    public boolean setCounter(int counter) {
        record.setNtEp(counter);
        return save();
    }

    /** The card number ID_EP, 16 hex digits. */
    public String getCounterString() {
        return record.clearTransLog();
    }

    /** "0000" while the card is active. */
    public String getCardName() {
        return record.getCardFlag();
    }

    public boolean setCardName(String flag) {
        record.setCardFlag(flag);
        return save();
    }

    /** AID of the card application. */
    public String getCardNumber() {
        return centerType == CardIdCenter.Korail ? CardDefaults.getDfName() : SampleCardData.getAidHanpay();
    }

    /** AID of the configuration (PPSE-like) application. */
    public String getConfigNumber() {
        return CardDefaults.getAppId();
    }

    private static String hex(String record) {
        return record == null ? null : record.replace(":", "");
    }

    /** The DF (FCI) answered to a SELECT of the card application (Korail) or the configuration (HanPay). */
    public String getCardEf() {
        return hex(centerType == CardIdCenter.Korail ? korailFiles.getCardDf() : hanpayFiles.getConfigDf());
    }

    /** The EF answered after getCardEf. */
    public String getConfigEf() {
        return hex(centerType == CardIdCenter.Korail ? korailFiles.getCardEf() : hanpayFiles.getConfigEf());
    }

    /** The DF answered to a SELECT of the other application. */
    public String getBalanceEf() {
        return hex(centerType == CardIdCenter.Korail ? korailFiles.getConfigDf() : hanpayFiles.getHanpayDf());
    }

    /** The EF answered after getBalanceEf. */
    public String getTransactionEf() {
        return hex(centerType == CardIdCenter.Korail ? korailFiles.getConfigEf() : hanpayFiles.getHanpayEf());
    }

    public boolean charge(String oldBalance, String amount, String newBalance, String category, String terminalId, String time) {
        return charge(oldBalance, amount, newBalance, category, terminalId, time, false);
    }

    /**
     * Loads value: the balance becomes newBalance and the counter goes up by one, then a load record
     * is written. With recordOnly only the record is written (balance and counter stay).
     * All values are hex: balances and amount 8 digits, category 2, terminal 16, time 8.
     */
    public synchronized boolean charge(String oldBalance, String amount, String newBalance, String category,
                                       String terminalId, String time, boolean recordOnly) {
        return load(TCOAppCardLog.TRADE_TYPE_LOAD, amount, newBalance, terminalId, time, recordOnly);
    }

    /** Unloads value (refund or charge cancel), the same fields as charge. */
    public synchronized boolean cancelCharge(String oldBalance, String amount, String newBalance, String category,
                                             String terminalId, String time) {
        return load(TCOAppCardLog.TRADE_TYPE_REFUND, amount, newBalance, terminalId, time, false);
    }

    private boolean load(String tradeType, String amountHex, String newBalanceHex, String terminalId, String time, boolean recordOnly) {
        try {
            int amount = (int) Long.parseLong(amountHex.trim(), 16);
            int balance = recordOnly ? getBalance() : (int) Long.parseLong(newBalanceHex.trim(), 16);
            if (balance < 0 || balance > 500000) return false;
            int counter = recordOnly ? getCounter() : getCounter() + 1;
            if (!recordOnly) {
                record.setBalEp(balance);
                record.setNtEp(counter);
                if (!save()) return false;
                new FileStorage().addTransLog(new TCOAppCardLog(tradeType, amount, balance));
            }
            byte[] terminal = ByteUtil.HexStringtoBytes(terminalId);
            byte[] stamp = ByteUtil.HexStringtoBytes(time);
            if (terminal == null || terminal.length != 8) terminal = new byte[8];
            if (stamp == null || stamp.length != 4) stamp = new byte[4];
            writeRecord(ByteUtil.HexStringtoBytes(tradeType), balance, counter, amount, terminal, stamp);
            return true;
        } catch (Exception e) {
            AppLogger.error(e, "Fail to load card");
            return false;
        }
    }

    private void writeRecord(byte[] type, int balance, int counter, int amount, byte[] terminal, byte[] random) {
        if (centerType == CardIdCenter.Korail) {
            korailFiles.appendTraceEntry(type, balance, counter, amount, terminal, random, ByteUtil.intToByteArray((int) (System.currentTimeMillis() / 1000)));
        } else {
            hanpayFiles.buildTradeRecord(type, ByteUtil.HexStringtoBytes("18"), balance, counter, amount, terminal, random);
        }
    }

    /**
     * Pays (debits) on a reader's request: the new balance and counter are stored, the pay record and
     * the ride data are written and the ride goes to the card's own log.
     */
    public synchronized boolean pay(byte[] balance, byte[] counter, byte[] amount, byte[] terminalId, byte[] random,
                                    byte[] ride, boolean transfer, int rideKind) {
        try {
            int newBalance = ByteUtil.ByteArrayToInt(balance);
            int amountValue = ByteUtil.ByteArrayToInt(amount);
            if (newBalance < 0) return false;
            record.setBalEp(newBalance);
            record.setNtEp(ByteUtil.ByteArrayToInt(counter));
            if (!save()) return false;
            writeRecord(ByteUtil.HexStringtoBytes(TCOAppCardLog.TRADE_TYPE_PAY), newBalance, ByteUtil.ByteArrayToInt(counter),
                    amountValue, terminalId, random);
            if (ride != null && centerType != CardIdCenter.Korail) {
                hanpayFiles.appendTransInfo(ByteUtil.BytesToHexString(ride));
            }
            new FileStorage().addTransLog(new TCOAppCardLog(TCOAppCardLog.TRADE_TYPE_PAY, amountValue, newBalance, transfer, rideKind));
            return true;
        } catch (Exception e) {
            AppLogger.error(e, "Fail to pay");
            return false;
        }
    }

    /** Takes the balance and counter the server holds. */
    public synchronized boolean forceUpdateBalance(int balance, int counter) {
        record.setBalEp(balance);
        record.setNtEp(counter);
        return save();
    }

    /** True when the card files are older than the current file version. */
    public boolean checkConfig() throws CardStructureException {
        try {
            return centerType == CardIdCenter.Korail ? korailFiles.needsUpgrade() : hanpayFiles.isOutdated();
        } catch (Exception e) {
            throw new CardStructureException(CardStructureError.NO_DATA);
        }
    }

    /** Brings the card files to the current version. */
    public boolean checkCard() throws CardStructureException {
        try {
            return centerType == CardIdCenter.Korail ? korailFiles.upgradeIfNeeded() : hanpayFiles.updateFiles();
        } catch (Exception e) {
            throw new CardStructureException(CardStructureError.NO_DATA);
        }
    }
}
