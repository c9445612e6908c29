package kr.telvimex.hcecard.CardStructure.cardData;

import android.text.TextUtils;

import kr.telvimex.hcecard.CardStructure.Common.CardStructureError;
import kr.telvimex.hcecard.CardStructure.Common.CardStructureException;
import kr.telvimex.hcecard.CardStructure.Common.model.Tagged;
import kr.telvimex.hcecard.CardStructure.card.CardDataStore;
import kr.telvimex.tcohce.Util.AppLogger;

/**
 * Card EF text split on ':'; setters change single fields and only save writes them back.
 */
public final class CardEfData implements Tagged {

	private String[] fields = null;

	public CardEfData() throws CardStructureException {
		String data = CardDataStore.getInstance().getCardEf();
		if (data == null) throw new CardStructureException(CardStructureError.NO_DATA);

		try {
			fields = data.split(":");
		} catch (Exception e) {
			AppLogger.error(e);
			throw e;
		}
	}

	/**
	 * Setters index directly; stored text with fewer than seven fields throws
	 * ArrayIndexOutOfBoundsException here.
	 */
	public void setSegment2(String s) {
		fields[2] = s;
	}
	public void setSegment4(String s) {
		fields[4] = s;
	}
	public void setSegment5(String s) {
		fields[5] = s;
	}
	public void setSegment6(String s) {
		fields[6] = s;
	}

	/**
	 * Nothing is persisted before this call; the flag is the store's result.
	 */
	public boolean save() {
		return CardDataStore.getInstance().setCardEfArray(fields);
	}

	@Override
	public String toString() {
		return TextUtils.join("", fields);
	}
}
