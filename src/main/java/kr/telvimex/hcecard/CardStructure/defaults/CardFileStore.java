package kr.telvimex.hcecard.CardStructure.defaults;

import android.text.TextUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import kr.telvimex.hcecard.APDU.APDUError;
import kr.telvimex.hcecard.APDU.APDUException;
import kr.telvimex.hcecard.CardStructure.data.TransactionType;
import kr.telvimex.hcecard.util.FileStorage;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;

/**
 * Keeps the card structure files and three ten-entry record logs under basePath; every read and
 * write here is synchronized on this object.
 */
public class CardFileStore extends FileStorage {

	private static CardFileStore instance = null;

	private final String leastVersion = "2";

	private final String recordFileName000A = "000A";

	private final String recordFileName0011 = "0011";

	private final String recordFileName000E = "000E";

	private final String configDfName = "KorailConfigDF";

	private final String configEfName = "KorailConfigEF";

	private final String cardDfName = "KorailCardDF";

	private final String cardEfName = "KorailCardEF";

	public static CardFileStore getInstance() {

		if (instance == null) {
			instance = new CardFileStore();
		}
		return instance;
	}

	@Override
	public synchronized boolean reset() {
		try {
			// If the base reset fails, none of the default files are written.
			if (!super.reset()) {
				return false;
			}
			// Version is written as leastVersion, so a freshly reset store does not trigger
			// upgradeIfNeeded.
			writeDefaultVersion();
			writeDefaultConfigEf();
			writeDefaultConfigDf();
			writeDefaultCardEf();
			writeDefaultCardDf();

			// Transaction Log Remove
			deleteFile(new File(basePath + recordFileName0011));
			deleteFile(new File(basePath + recordFileName000E));
			deleteFile(new File(basePath + recordFileName000A));
		} catch (Exception e) {
			AppLogger.error(e);
			return false;
		}
		return true;
	}

	/**
	 * A missing file and a read failure both yield "1", which needsUpgrade treats as older than
	 * leastVersion.
	 */
	public synchronized String getVersion() {

		try {
			File fileObj = new File(basePath + "Version");
			String curVersion = readString(fileObj);
			if (curVersion == null) {
				return "1";
			}
			return curVersion;
		} catch (Exception e) {
			AppLogger.error(e);
		}

		return "1";
	}

	public synchronized boolean setVersion(String newVerStr) {
		try {
			File fileObj = new File(basePath + "Version");
			// The old file is deleted first; if that fails, nothing is written and false is
			// returned.
			if (!deleteFile(fileObj)) {
				return false;
			}
			return writeString(fileObj, newVerStr);
		} catch (Exception e) {
			AppLogger.error(e);
		}

		return false;
	}

	public synchronized boolean needsUpgrade() {

		// A non-numeric version makes parseInt throw NumberFormatException; upgradeIfNeeded
		// catches it and returns false.
		int cur_ver = Integer.parseInt(getVersion());
		int least_ver = Integer.parseInt(leastVersion);

		if (cur_ver >= least_ver) {
			return false;
		} else {
			return true;
		}
	}

	public synchronized boolean upgradeIfNeeded() {
		try {
			File FirstFile = new File(basePath+configEfName);
			// there exist no files yet : 업그레이드 할 필요 없음
			if (!isRegularFile(FirstFile)) {
				return true;
			}

			if (!needsUpgrade()) {
				return true;
			}

			AppLogger.info("File Version Update Start");

			// Only version 1 has a migration step; any other value below leastVersion falls
			// through and returns true unchanged.
			int cur_ver = Integer.parseInt(this.getVersion());
			int least_ver = Integer.parseInt(leastVersion);

			AppLogger.info("File Current Ver : " + cur_ver + " / Least Ver : " + least_ver);

			// 버전별로 필요한 추가 데이터 항목에 대해 처리
			if (cur_ver == 1) {
				// The session is cleared before the version is raised, so if setVersion fails the
				// next call still sees version 1 and clears again.
				this.clearSession();
				if (!this.setVersion("2")) {
					return false;
				}
				AppLogger.info("File Version 1 to 2 Finish");
			}
		} catch (Exception e) {
			AppLogger.error(e);
			return false;
		}

		return true;
	}

	private synchronized boolean writeDefaultVersion() {
		File fileObj = new File(basePath+"Version");
		if (!deleteFile(fileObj)) {
			return false;
		}
		return writeString(fileObj, leastVersion);
	}

	// Write the default contents of each structure file
	private synchronized boolean writeDefaultConfigEf()
	{
		// Each default write deletes the old file first and returns false without writing if that
		// deletion fails.
		String data = CardDefaults.getConfigEfTemplate();

		File fileObj = new File(basePath+this.configEfName);
		if (!deleteFile(fileObj)) {
			return false;
		}

		return writeString(fileObj, data);
	}

	private synchronized boolean writeDefaultConfigDf()
	{
		String data = CardDefaults.getConfigDfTemplate();

		File fileObj = new File(basePath+this.configDfName);
		if (!deleteFile(fileObj)) {
			return false;
		}

		return writeString(fileObj, data);
	}

	private synchronized boolean writeDefaultCardEf()
	{
		String data = CardDefaults.getCardEfTemplate();

		File fileObj = new File(basePath+this.cardEfName);
		if (!deleteFile(fileObj)) {
			return false;
		}

		return writeString(fileObj, data);
	}

	private synchronized boolean writeDefaultCardDf()
	{
		String data = CardDefaults.getCardDfTemplate();

		File fileObj = new File(basePath+this.cardDfName);
		if (!deleteFile(fileObj)) {
			return false;
		}

		return writeString(fileObj, data);
	}

	// Individual file read/write
	/// NAME: getConfigDf
	/// DESC: read content of DF in settings
	///
	/// RET : string     success (text value in saved file)
	///       NULL       failed
	///
	public synchronized String getConfigDf()
	{
		try {
			File encFile = new File(basePath + this.configDfName);
			return readString(encFile);
		} catch (Exception e) {
			AppLogger.error(e);
		}

		return null;
	}


	/// NAME: setConfigDf
	/// DESC: write content of DF in settings
	///
	/// ARGS: data   (text to write)
	///
	/// RET : true   success
	///       false  failed  (error writing file)
	///
	public synchronized boolean setConfigDf(String data)
	{
		try {
			File encFile = new File(basePath + this.configDfName);

			// Null data throws inside the try and is reported as false.
			if (!writeEncrypted(encFile, data.getBytes(StandardCharsets.UTF_8))) {
				return false;
			}

			return true;
		} catch (Exception e) {
			AppLogger.error(e);
		}

		return false;
	}

	public synchronized boolean setConfigDf(String[] fields) {
		// Inverse of the ':' split in the card data classes; trailing empty fields dropped by that
		// split are not restored here.
		String data = TextUtils.join(":", fields);
		return setConfigDf(data);
	}

	public synchronized String getConfigEf()
	{
		try {
			File encFile = new File(basePath + this.configEfName);
			return readString(encFile);
		} catch (Exception e) {
			AppLogger.error(e);
		}

		return null;
	}

	public synchronized boolean setConfigEf(String[] fields) {
		String data = TextUtils.join(":", fields);
		return setConfigEf(data);
	}

	public synchronized boolean setConfigEf(String data)
	{
		try {
			File encFile = new File(basePath + this.configEfName);

			if (!writeEncrypted(encFile, data.getBytes(StandardCharsets.UTF_8))) {
				return false;
			}

			return true;
		} catch (Exception e) {
			AppLogger.error(e);
		}

		return false;
	}

	public synchronized String getCardDf()
	{
		try {
			File encFile = new File(basePath + this.cardDfName);
			return readString(encFile);
		} catch (Exception e) {
			AppLogger.error(e);
		}

		return null;
	}

	public synchronized boolean setCardDf(String data)
	{
		try {
			File encFile = new File(basePath + this.cardDfName);

			if (!writeEncrypted(encFile, data.getBytes(StandardCharsets.UTF_8))) {
				return false;
			}

			return true;
		} catch (Exception e) {
			AppLogger.error(e);
		}

		return false;
	}

	public synchronized boolean setCardDf(String[] fields) {
		String data = TextUtils.join(":", fields);
		return setCardDf(data);
	}

	public synchronized String getCardEf()
	{
		try {
			File encFile = new File(basePath + this.cardEfName);
			return readString(encFile);
		} catch (Exception e) {
			AppLogger.error(e);
		}

		return null;
	}

	public synchronized boolean setCardEf(String[] fields) {
		String data = TextUtils.join(":", fields);
		return setCardEf(data);
	}

	public synchronized boolean setCardEf(String data)
	{
		try {
			File encFile = new File(basePath + this.cardEfName);

			if (!writeEncrypted(encFile, data.getBytes(StandardCharsets.UTF_8))) {
				return false;
			}

			return true;
		} catch (Exception e) {
			AppLogger.error(e);
		}

		return false;
	}

	/**
	 * The newest record goes to index 0 and at most ten are kept, so each append past ten drops
	 * the oldest.
	 */
	public synchronized boolean appendRecordA(String newData) {
		try {
			// Null or empty input is rejected without touching the file.
			if (newData == null || newData.isEmpty()) return false;

			File fileObj = new File(basePath+this.recordFileName000A);
			ArrayList<String> list;
			if (fileObj.exists()) {
				list = readList(fileObj);
			} else {
				list = new ArrayList<>();
			}
			list.add(0, newData);

			// log area must have only 10 records
			if (list.size() > 10) {
				list.remove(10);
			}

			// The whole log is stored as one ':'-joined text.
			String data = TextUtils.join(":", list);
			if (!writeEncrypted(fileObj, data.getBytes(StandardCharsets.UTF_8))) {
				return false;
			}

			return true;
		} catch (Exception e) {
			AppLogger.error(e);
		}

		return false;
	}

	public synchronized boolean appendRecordAHex(byte[] newData) {

		if (newData == null) {
			return false;
		}

		String hex = ByteUtil.BytesToHexString(newData);
		return appendRecordA(hex);
	}

	protected final synchronized String getRecordA(int idx) throws Exception {

		File encFile = new File(basePath+this.recordFileName000A);
		if (!encFile.exists()) {
			throw new APDUException(APDUError.ERR_6A83);
		}

		ArrayList<String> list = readList(encFile);

		// idx is 1-based, 1 being the newest; idx above the count gives status 6A83. idx below 1
		// is not checked and fails in list.get with IndexOutOfBoundsException.
		if (list.size() < idx) {
			// there is no log at that position
			throw new APDUException(APDUError.ERR_6A83);
		}

		return list.get(idx-1);

	}

	public synchronized boolean appendTraceEntry(byte[] cSamplingUnit, int cLogCurrentTime, int cLogTimeUnit, int cLogUnitPrice, byte[] cLastBuyDate, byte[] cLastBuyValue, byte[] cLastUsedDate) {
		// Change to log's format
		String samplingUnit = ByteUtil.BytesToHexString(cSamplingUnit);
		String hCurrentTime = ByteUtil.intToHexString(cLogCurrentTime);
		String hLogTimeUnit = ByteUtil.intToHexString(cLogTimeUnit);
		String hLogUnitPrice = ByteUtil.intToHexString(cLogUnitPrice);
		String lastBuyDate = ByteUtil.BytesToHexString(cLastBuyDate);
		String lastBuyValue = ByteUtil.BytesToHexString(cLastBuyValue);
		String lastUsedDate = ByteUtil.BytesToHexString(cLastUsedDate);

		// Sampling unit, the literal "19", then the remaining fields in argument order,
		// concatenated without separators.
		String newData = samplingUnit + "19" + hCurrentTime +  hLogTimeUnit + hLogUnitPrice + lastBuyDate + lastBuyValue + lastUsedDate;

		return appendTraceEntry(newData);
	}

	public synchronized boolean appendTraceEntry(TransactionType cCmdType, String cLogCurrentTime, String cLogTimeUnit, String cLogUnitPrice, String cLastBuyDate, String cLastBuyValue, String cLastUsedDate) {
		// Change to log's format
		String newData = cCmdType.getCode()  + "19" + cLogCurrentTime + cLogTimeUnit + cLogUnitPrice + cLastBuyDate + cLastBuyValue + cLastUsedDate;

		return appendTraceEntry(newData);
	}

	public synchronized boolean appendTraceEntry(byte[] cSamplingUnit, int cLogCurrentTime, int cLogTimeUnit, int cLogUnitPrice, byte[] cLastBuyDate, byte[] cLastBuyValue) {
		// This overload stores a single zero byte as the last-used date.
		byte[] cLastUsedDate = new byte[] {0};

		return appendTraceEntry(cSamplingUnit, cLogCurrentTime, cLogTimeUnit, cLogUnitPrice, cLastBuyDate, cLastBuyValue, cLastUsedDate);
	}

	private synchronized boolean appendTraceEntry(String newData) {
		try {
			File fileObj = new File(basePath + this.recordFileName000E);
			ArrayList<String> list;
			if (fileObj.exists()) {
				list = readList(fileObj);
			} else {
				list = new ArrayList<>();
			}
			list.add(0, newData);

			// log area must have only 10 records
			if (list.size() > 10) {
				list.remove(10);
			}
			String data = TextUtils.join(":", list);
			if (!writeEncrypted(fileObj, data.getBytes(StandardCharsets.UTF_8))) {
				return false;
			}
			return true;
		} catch (Exception e) {
			AppLogger.error(e);
		}

		return false;
	}

	/**
	 * Same 1-based indexing and 6A83 rule as getRecordA, over file 000E.
	 */
	public synchronized String getTraceEntry(int idx) throws Exception {
		File encFile = new File(basePath + this.recordFileName000E);
		if (!encFile.exists()) {
			throw new APDUException(APDUError.ERR_6A83);
		}

		ArrayList<String> list = readList(encFile);

		if (list.size() < idx) {
			// there is no log at that position
			throw new APDUException(APDUError.ERR_6A83);
		}

		return list.get(idx-1);

	}

	public synchronized boolean appendTimedRecord(byte[] cSamplingUnit, byte[] cPmsId, byte[] cPmsValue, int cLogCurrentTime,
												  byte[] cLogUnitPrice, int cLogTimeUnit, int cLogUseTime) {
		// Change to log's format
		String samplingUnit = ByteUtil.BytesToHexString(cSamplingUnit);
		String pmsId = ByteUtil.BytesToHexString(cPmsId);
		String pmsValue = ByteUtil.BytesToHexString(cPmsValue);
		String hCurrentTime = ByteUtil.intToHexString(cLogCurrentTime);
		String hUnitPrice = ByteUtil.BytesToHexString(cLogUnitPrice);
		String hLogTimeUnit = ByteUtil.intToHexString(cLogTimeUnit);
		String hLogUseTime = ByteUtil.intToHexString(cLogUseTime);
		// Formatted with the device's default time zone and locale, fourteen characters for the
		// pattern.
		String dateTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());

		// "7027" leads, then the fields in the order written, then "00000000" and the timestamp,
		// with no separators.
		String newData = "7027" + samplingUnit + pmsId + pmsValue + hCurrentTime + hUnitPrice + hLogTimeUnit + hLogUseTime + "00000000" + dateTime;

		return appendRecordB(newData);
	}

	public synchronized boolean appendTimedRecord(TransactionType cCmdType, String cPmsId, String cPmsValue,
												  String cLogCurrentTime, String cLogUnitPrice, String cLogTimeUnit, String cLogUseTime) {
		String sDateTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
		// Same layout as the byte[] overload, with the command type code in the sampling-unit
		// position.
		String newData = "7027" + cCmdType.getCode() + cPmsId + cPmsValue + cLogCurrentTime + cLogUnitPrice + cLogTimeUnit + cLogUseTime + "00000000" + sDateTime;

		return appendRecordB(newData);
	}

	/**
	 * Same ten-entry, newest-first rule as appendRecordA, stored in file 0011.
	 */
	public synchronized boolean appendRecordB(String newData) {

		try {
			File fileObj = new File(basePath+this.recordFileName0011);
			ArrayList<String> list ;
	 		if (fileObj.exists()) {
				list = readList(fileObj);
			} else {
				list = new ArrayList<>();
			}

			list.add(0, newData);

			// log area must have only 10 records
			if (list.size() > 10) {
				list.remove(10);
			}

			String data = TextUtils.join(":", list);
			if (!writeEncrypted(fileObj, data.getBytes(StandardCharsets.UTF_8))) {
				return false;
			}

			return true;
		} catch (Exception e) {
			AppLogger.error(e);
		}

		return false;
	}

	public synchronized String getRecordB(int idx) throws Exception {

		File encFile = new File(basePath+this.recordFileName0011);
		if (!encFile.exists()) {
			throw new APDUException(APDUError.ERR_6A83);
		}

		ArrayList<String> list = readList(encFile);

		if (list.size() < idx) {
			// there is no log at that position
			throw new APDUException(APDUError.ERR_6A83);
		}

		return list.get(idx-1);

	}

}
