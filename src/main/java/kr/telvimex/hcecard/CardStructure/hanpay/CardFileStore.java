package kr.telvimex.hcecard.CardStructure.hanpay;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.telvimex.hcecard.APDU.APDUError;
import kr.telvimex.hcecard.APDU.APDUException;
import kr.telvimex.hcecard.CardStructure.Common.CardRecord;
import kr.telvimex.hcecard.util.FileStorage;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;

/**
 * Card files live under basePath. Every accessor is synchronized on the instance, so reads and
 * rewrites of one file never interleave.
 */
public final class CardFileStore extends FileStorage {

    // 최소 파일 버전.
    private final String leastVersion = "4";

    /**
     * Record files hold colon-joined entries with the newest first. The append methods keep at
     * most ten.
     */
    private final String cardInfoFile = "3C28";
    private final String transInfoFile = "1C34";
    private final String tradeLogFile = "241A";
    private final String paymentInfoFile = "1433/";
    private final String configDfName = "ConfigDF";
    private final String configEfName = "ConfigEF";
    private final String hanpayDfName = "HanpayDF";
    private final String hanpayEfName = "HanpayEF";

    private static CardFileStore instance = null;

    /**
     * Created on the first call; later calls return the same instance.
     */
    public static CardFileStore getInstance() {
        if (instance == null) {
            instance = new CardFileStore();
        }
        return instance;
    }

    public CardFileStore() {}

    @Override
    public final synchronized boolean reset() {
        try {
            // The base reset must succeed first. clearTransLog below writes leastVersion to
            // Version, so freshly written files are never migrated by updateFiles.
            if(!super.reset()) return false;

            // 버전과 기본 파일을 다시 쓰고 저장된 기록을 삭제함.
            clearTransLog();
            initConfigEf();
            initConfigDf();
            initHanpayEf();
            initHanpayDf();

            // Logs are deleted after the defaults are written, so each next append starts its file
            // fresh.
            deleteFile(new File(basePath + transInfoFile));
            deleteFile(new File(basePath + cardInfoFile));
            deleteFile(new File(basePath + tradeLogFile));
            deleteDirectory(new File(basePath + paymentInfoFile));

        } catch (Exception e) {
            AppLogger.error(e);
            return false;
        }

        return true;

    }

    public final synchronized String getVersion() {

        try {

            String dest = basePath + "Version";

            String version = readString(new File(dest));
            // A missing Version file reads as version 1, so the oldest migration step runs.
            if (version == null) return "1";
            else return version;

        } catch (Exception e) {
            AppLogger.error(e);
        }

        return "1";
    }

    /**
     * The write happens only if deleteFile reports success; otherwise this returns false.
     */
    public final synchronized boolean setVersion(String version) {

        try {

            String dest = basePath + "Version";

            File f = new File(dest);
            // 항시 덮어씀.
            if(deleteFile(f)) {
                return writeString(f, version);
            }
        } catch (Exception e) {
            AppLogger.error(e);
        }

        return false;
    }

    public final synchronized boolean isOutdated() {
        // Non-numeric Version content throws NumberFormatException here; updateFiles catches it
        // and returns false.
        return Integer.parseInt(getVersion()) < Integer.parseInt(leastVersion);
    }

    public final synchronized boolean updateFiles() {

        try {

            String dest = basePath + configEfName;

            // ConfigEF 파일이 없거나 최신 버전이면 업데이트하지 않음.
            if (!isRegularFile(new File(dest))) return true;

            if(!isOutdated()) return true;

            AppLogger.info("File Version Update Start");

            // Migration runs one step at a time. Each branch writes the next version and recurses,
            // so version 1 passes through 2 and 3 to 4.
            int version = Integer.parseInt(getVersion());

            int latestVer = Integer.parseInt(leastVersion);

            AppLogger.info("File Current Ver : " + version + " / Least Ver : " + latestVer);

            if(version == 1) {

                String hanpayEf = getHanpayEf();
                // Strips spaces from every stored record. A failure returns before setVersion and
                // leaves version 1, so the step reruns; stripping twice changes nothing.
                if(!setHanpayEf(hanpayEf.replace(" ",""))) return false;

                String hanpayDf = getHanpayDf();
                if(!setHanpayDf(hanpayDf.replace(" ",""))) return false;

                String configDf = getConfigDf();
                if(!setConfigDf(configDf.replace(" ",""))) return false;

                String configEf = getConfigEf();
                if(!setConfigEf(configEf.replace(" ",""))) return false;

                // If loadIdentity returns null, replace throws NullPointerException, which is
                // caught and gives false.
                String identity = loadIdentity();


                if(!saveIdentity(identity.replace(" ",""))) return false;

                if(!setVersion("2")) return false;

                AppLogger.info("File Version 1 to 2 Finish");

                return updateFiles();

            } else if(version == 2) {
                // Throws CardStructureException with NO_DATA when no identity is stored; the catch
                // below turns that into false.
                CardRecord cardInfo = new CardRecord();

                List<String> infos = new ArrayList<String>(Arrays.asList(cardInfo.saveCardIdentity()));


                if(infos.size() == 8) {
                    infos.set(7, "11");
                }
                else {
                    infos.add("11");
                }

                if(!setVersion("3")) return false;

                AppLogger.info("File Version 2 to 3 Finish");

                return updateFiles();

            } else if (version == 3) {
                // This is the last step, so it returns true directly instead of recursing.
                clearSession();
                if(!setVersion("4")) return false;

                AppLogger.info("File Version 3 to 4 Finish");

                return true;

            }

        } catch (Exception e) {
            AppLogger.error(e);
        }

        // Reached on any exception and on a stored version below 1.
        return false;
    }

    /**
     * Writes leastVersion into the Version file; reset relies on this to mark files as current.
     */
    private synchronized boolean clearTransLog() {

        String dest = basePath + "Version";
        File f = new File(dest);

        if(deleteFile(f)) {
            return writeString(f, leastVersion);
        }
        return false;

    }

    /**
     * Each init method replaces its file with the SampleCardData default and returns false if the
     * old file can't be deleted first.
     */
    private synchronized boolean initConfigEf() {

        String init = SampleCardData.getEfConfig();
        String dest = basePath + configEfName;
        File f = new File(dest);

        if(deleteFile(f)) {
            return writeString(f, init);
        }
        return false;
    }

    private synchronized boolean initConfigDf() {

        String init = SampleCardData.getDfConfig();
        String dest = basePath + configDfName;
        File f = new File(dest);

        // 항시 덮어씀.
        if(deleteFile(f)) {
            return writeString(f, init);
        }
        return false;
    }

    private synchronized boolean initHanpayEf() {

        String init = SampleCardData.getInitRecord();
        String dest = basePath + hanpayEfName;
        File f = new File(dest);

        // 항시 덮어씀.
        if(deleteFile(f)) {
            return writeString(f, init);
        }
        return false;

    }

    private synchronized boolean initHanpayDf() {

        String init = SampleCardData.getSelectResponse();
        String dest = basePath + hanpayDfName;
        File f = new File(dest);

        // 항시 덮어씀.
        if(deleteFile(f)) {
            return writeString(f, init);
        }
        return false;

    }

    /**
     * The get methods log a read error and return null.
     */
    public final synchronized String getConfigDf() {
        try {
            String dest = basePath + configDfName;
            return readString(new File(dest));
        } catch (Exception e) {
            AppLogger.error(e);
        }
        return null;
    }

    public final synchronized boolean setConfigDf(String config) {
        try {
            String dest =  basePath + configDfName;
            File f = new File(dest);
            return writeEncrypted(f, config.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            AppLogger.error(e);
        }

        return false;
    }

    public final synchronized String getConfigEf() {
        try {
            String dest = basePath + configEfName;
            return readString(new File(dest));
        } catch (Exception e) {
            AppLogger.error(e);
        }
        return null;
    }

    /**
     * Joins fields with ':', the separator the stored records use.
     */
    public final synchronized boolean setConfigEfArray(String[] strings) {
        return setConfigEf(TextUtils.join(":", strings));
    }

    public final synchronized boolean setConfigEf(String config) {
        try {
            String dest =  basePath + configEfName;
            File f = new File(dest);
            return writeEncrypted(f, config.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            AppLogger.error(e);
        }

        return false;
    }

    public final synchronized String getHanpayDf() {
        try {
            String dest = basePath + hanpayDfName;
            return readString(new File(dest));
        } catch (Exception e) {
            AppLogger.error(e);
        }
        return null;
    }

    public final synchronized boolean setHanpayDf(String record) {
        try {
            String dest =  basePath + hanpayDfName;
            File f = new File(dest);
            return writeEncrypted(f, record.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            AppLogger.error(e);
        }

        return false;
    }


    public final synchronized String getHanpayEf() {
        try {
            String dest = basePath + hanpayEfName;
            return readString(new File(dest));
        } catch (Exception e) {
            AppLogger.error(e);
        }
        return null;
    }

    public final synchronized boolean setHanpayEfArray(String[] strings) {
        return setHanpayEf(TextUtils.join(":", strings));
    }

    public final synchronized boolean setHanpayEf(String record) {
        try {
            String dest =  basePath + hanpayEfName;
            File f = new File(dest);
            return writeEncrypted(f, record.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            AppLogger.error(e);
        }

        return false;
    }

    /**
     * sfi is 1-based, with 1 the newest entry. A missing file or unreadable content gives 6A83; an
     * sfi outside 1..count throws ArrayIndexOutOfBoundsException.
     */
    public final synchronized String getCardInfo(Context context, int sfi) throws Exception{

        String dest = basePath + cardInfoFile;
        File f = new File(dest);

        if(f.exists()) {
            String[] lines = readSplitString(f);
            if(lines != null)
                return lines[sfi - 1];
        }
        throw new APDUException(APDUError.ERR_6A83);

    }

    public final synchronized boolean appendCardInfo(String tradelog) {

        try {
            String text = "";

            String dest = basePath + cardInfoFile;
            File f = new File(dest);

            if(f.exists()) {

                String[] lines = readSplitString(f);

                int count = lines == null? 0 : lines.length;

                String[] textArray = new String[count + 1];

                textArray[0] = tradelog;

                // The new entry goes first and the older ones follow. Fewer than ten old entries
                // are all kept; with ten or more the last, oldest one is dropped.
                if (count == 0) {
                    text = tradelog + ":";
                } else if (count < 10) {

                    text = tradelog + ":";

                    for (int i = 0; i < lines.length; i++) {
                        text = text + lines[i];
                        if (i != lines.length) text = text + ":";
                    }

                } else {

                    text = tradelog + ":";

                    for (int i = 0; i < lines.length - 1; i++) {
                        text = text + lines[i];
                        if (i != lines.length - 1) text = text + ":";
                    }

                }

            } else {
                text = tradelog + ":";
            }

            return writeEncrypted(f, text.getBytes(StandardCharsets.UTF_8));
        }catch (Exception e) {
            AppLogger.error(e);
        }
        return false;
    }


    public final synchronized String getTradeLog(int transcount) throws Exception{

            String dest = basePath + transInfoFile;
            File f = new File(dest);

            if(f.exists()) {
                String[] lines = readSplitString(f);
                if(lines != null)
                    try{
                        // transcount is 1-based; an out-of-range value is logged and reported as
                        // 6A83.
                        return lines[transcount-1];
                    }catch (Exception e){
                        AppLogger.error(e);
                    }

            }

            throw new APDUException(APDUError.ERR_6A83).setAdditionMessage("No Trans Information");

    }

    public final synchronized boolean appendTransInfo(String tradelog) {

        String text = "";
        String dest = basePath + transInfoFile;

        try {

            File f = new File(dest);

            if(f.exists()) {

                String[] lines = readSplitString(f);
                int count = lines == null ? 0 : lines.length;

                // Example: with ten stored entries the new one is written first and the tenth is
                // dropped, leaving ten.
                if (count == 0) {
                    text = tradelog + ":";
                } else if (count < 10) {

                    text = tradelog + ":";

                    for (int i = 0; i < lines.length; i++) {
                        text = text + lines[i];
                        if (i != lines.length - 1) text = text + ":";
                    }

                } else {

                    text = tradelog + ":";

                    // Only the first count-1 old entries are copied.
                    for (int i = 0; i < lines.length - 1; i++) {
                        text = text + lines[i];
                        if (i != lines.length - 2) text = text + ":";
                    }

                }

            } else {
                text = tradelog + ":";
            }
            return writeEncrypted(f, text.getBytes(StandardCharsets.UTF_8));

        } catch (Exception e) {
            AppLogger.error(e);
        }
        return false;
    }

    public final synchronized String getTradeRecord(Context context, int seq) throws Exception{

        try {
            String dest = basePath + tradeLogFile;
            File f = new File(dest);

            if(f.exists()) {

                String[] lines = readSplitString(f);
                // seq is 1-based. An out-of-range index is caught and reported as 6A83, the same
                // as a missing file.
                if(lines != null)
                    return lines[seq-1];

            }

        } catch (Exception e) {
            AppLogger.error(e);
        }
        throw new APDUException(APDUError.ERR_6A83).setAdditionMessage("Fail to get trade log.");
    }

    public final synchronized boolean appendTradeLog(String tradelog) {

        String dest = basePath + tradeLogFile;

        try {
            String text = "";

            File f = new File(dest);
            if(f.exists()) {

                String[] lines = readSplitString(f);
                int count = lines == null? 0:lines.length;

                String[] textArray = new String[count + 1];

                textArray[0] = tradelog;

                if (count == 0) {
                    text = tradelog + ":";
                } else if (count < 10) {

                    text = tradelog + ":";

                    for (int i = 0; i < lines.length; i++) {
                        text = text + lines[i];
                        if (i != lines.length - 1) text = text + ":";
                    }

                } else {

                    text = tradelog + ":";

                    for (int i = 0; i < lines.length - 1; i++) {
                        text = text + lines[i];
                        if (i != lines.length - 2) text = text + ":";
                    }

                }


            } else {
                text = tradelog + ":";
            }
            return writeEncrypted(f, text.getBytes(StandardCharsets.UTF_8));

        }catch (Exception e)
        {
            AppLogger.error(e);
        }

        return false;
    }

    // 거래 기록을 만들어 파일에 추가하는 함수.
    public final synchronized void buildTradeRecord(byte[] tradeClass, byte[] transAmount, int transCount, int ntep, int tep, byte[] ntCode, byte[] transcnt) {

        // Each array from intToByteArray must hold at least 4 bytes, since bytes 0 to 3 are
        // copied.
        byte[] byte_nt = ByteUtil.intToByteArray(ntep);
        byte[] byte_tep = ByteUtil.intToByteArray(tep);
        byte[] byte_transCount = ByteUtil.intToByteArray(transCount);

        // 26-byte layout: 0 class, 1 amount, 2-5 count, 6-9 ntep, 10-13 tep, 14-21 ntCode, 22-25
        // transcnt. The hex text is 52 characters. A shorter source array throws
        // IndexOutOfBoundsException.
        byte[] byte_tradeSeq = new byte[26];

        System.arraycopy(tradeClass, 0, byte_tradeSeq, 0, 1);
        System.arraycopy(transAmount,0, byte_tradeSeq ,1,1);
        System.arraycopy(byte_transCount,0, byte_tradeSeq, 2,4);
        System.arraycopy(byte_nt, 0, byte_tradeSeq,6, 4);
        System.arraycopy(byte_tep, 0, byte_tradeSeq,10, 4);
        System.arraycopy(ntCode, 0, byte_tradeSeq, 14, 8);
        System.arraycopy(transcnt, 0, byte_tradeSeq, 22, 4);

        appendTradeLog(ByteUtil.BytesToHexString(byte_tradeSeq));
    }

    // 거래 기록을 만들어 파일에 추가하는 함수.
    public final synchronized void buildTradeRecordRaw(byte[] tradeSize, byte[] transAmount, byte[] transCount, byte[] ntep, byte[] tep, byte[] ntCode, byte[] transcnt) {

        // Same 26-byte layout as buildTradeRecord but takes already encoded bytes. Only the
        // leading bytes of each input that fit its slot are copied.
        byte[] byte_tradeSeq = new byte[26];

        System.arraycopy(tradeSize, 0, byte_tradeSeq, 0, 1);
        System.arraycopy(transAmount,0, byte_tradeSeq ,1,1);
        System.arraycopy(transCount,0, byte_tradeSeq, 2,4);
        System.arraycopy(ntep, 0, byte_tradeSeq,6, 4);
        System.arraycopy(tep, 0, byte_tradeSeq,10, 4);
        System.arraycopy(ntCode, 0, byte_tradeSeq, 14, 8);
        System.arraycopy(transcnt, 0, byte_tradeSeq, 22, 4);

        appendTradeLog(ByteUtil.BytesToHexString(byte_tradeSeq));
    }

    public final synchronized void buildCardInfoRecord(byte[] flag, byte[] ntep, byte[] bal_ep, byte[] count, byte[] time, byte[] no, byte[] id) {

        // 40 bytes: a header byte, then length byte 0x26 (38, the buffer minus the two header
        // bytes), then fields up to offset 28. Bytes 28-39 stay zero.
        byte[] cardinfoBody = new byte[40];

        byte[] header = ByteUtil.HexStringtoBytes("70");
        byte[] body_header = ByteUtil.HexStringtoBytes("26");

        System.arraycopy(header, 0, cardinfoBody, 0, 1);
        System.arraycopy(body_header, 0, cardinfoBody, 1, 1);

        // Buffer order differs from parameter order: flag, time, no, count, id, bal_ep, ntep.
        System.arraycopy(flag, 0, cardinfoBody, 2, 1);
        System.arraycopy(time, 0, cardinfoBody, 3, 1);
        System.arraycopy(no, 0, cardinfoBody, 4, 8);
        System.arraycopy(count, 0, cardinfoBody, 12, 4);
        System.arraycopy(id, 0, cardinfoBody, 16, 4);
        System.arraycopy(bal_ep, 0, cardinfoBody, 20, 4);
        System.arraycopy(ntep, 0, cardinfoBody, 24, 4);

        appendCardInfo(ByteUtil.BytesToHexString(cardinfoBody));
    }

    public final synchronized boolean setPaymentInfo(String sfi22) {
        try {
            String dest =  basePath + paymentInfoFile;
            File f = new File(dest);
            return writeEncrypted(f, sfi22.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            AppLogger.error(e);
        }

        return false;
    }


    /**
     * A null from readString is returned as is; only exceptions become 6A83.
     */
    public final synchronized String getPaymentInfo() throws Exception{
        try {
            String dest = basePath + paymentInfoFile;
            return readString(new File(dest));
        } catch (Exception e) {
            AppLogger.error(e);
        }
        throw new APDUException(APDUError.ERR_6A83).setAdditionMessage("Fail to get F2 22 info.");
    }

}
