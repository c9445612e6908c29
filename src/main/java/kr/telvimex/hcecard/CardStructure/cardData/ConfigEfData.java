package kr.telvimex.hcecard.CardStructure.cardData;

import android.text.TextUtils;

import kr.telvimex.hcecard.CardStructure.Common.CardStructureError;
import kr.telvimex.hcecard.CardStructure.Common.CardStructureException;
import kr.telvimex.hcecard.CardStructure.Common.model.TextHolder;
import kr.telvimex.hcecard.CardStructure.card.CardDataStore;
import kr.telvimex.tcohce.Util.AppLogger;

public final class ConfigEfData implements TextHolder {

	private String[] fields = null;

	/**
	 * prefixes[i] is prepended by the setter that writes fields[i], so this order must match the
	 * field indexes.
	 */
	private String[] prefixes = { "5002", "4702", "4301", "1105", "4F07", "9F1003", "4501", "5F2402", "1208", "1308", "BF0C08" };

	public ConfigEfData() throws CardStructureException {
		String data = CardDataStore.getInstance().getConfigEf();
		if (data == null) throw new CardStructureException(CardStructureError.NO_DATA);

		try {
			fields = data.split(":");
		} catch (Exception e) {
			AppLogger.error(e);
			throw e;
		}
	}

	/**
	 * Slot 0 becomes prefixes[0], then s1, then s2, with no separator between them.
	 */
	public void setHeader(String s1, String s2) {
		fields[0] = prefixes[0] + s1 + s2;
	}
	public void setSegment1(String s) {
		fields[1] = prefixes[1] + s;
	}
	public void setSegment2(String s) {
		fields[2] = prefixes[2] + s;
	}
	public void setSegment3(String s) {
		fields[3] = prefixes[3] + s;
	}
	@Override
	public String getText() {
		// Skips the four characters of prefixes[4]: after setSegment4("ABCDEFGHIJKLMNOP") this
		// returns "ABCDEFGHIJKLMN".
		return fields[4].substring(4, 18);
	}
	public void setSegment4(String s) {
		fields[4] = prefixes[4] + s;
	}
	public void setSegment5(String s) {
		fields[5] = prefixes[5] + s;
	}
	public void setSegment6(String s) {
		fields[6] = prefixes[6] + s;
	}
	public void setSegment7(String s) {
		fields[7] = prefixes[7] + s;
	}
	public void setSegment8(String s) {
		fields[8] = prefixes[8] + s;
	}
	public void setSegment9(String s) {
		fields[9] = prefixes[9] + s;
	}
	public void setSegment10(String s) {
		fields[10] = prefixes[10] + s;
	}

	/**
	 * Setters change only memory; this writes all fields back through the store.
	 */
	public boolean save() {
		return CardDataStore.getInstance().setConfigEfArray(fields);
	}

	@Override
	public String toString() {
		return TextUtils.join("", fields);
	}
}
