package kr.telvimex.hcecard.CardStructure.cardData;

import android.text.TextUtils;

import kr.telvimex.hcecard.CardStructure.Common.CardStructureError;
import kr.telvimex.hcecard.CardStructure.Common.CardStructureException;
import kr.telvimex.hcecard.CardStructure.Common.model.TextSource;
import kr.telvimex.hcecard.CardStructure.card.CardDataStore;
import kr.telvimex.tcohce.Util.AppLogger;

/**
 * Config DF text split on ':' when constructed; getText reads only the second field.
 */
public final class ConfigDfData implements TextSource {

	private String[] fields = null;

	public ConfigDfData() throws CardStructureException {
		String data = CardDataStore.getInstance().getConfigDf();
		if (data == null) throw new CardStructureException(CardStructureError.NO_DATA);

		try {
			fields = data.split(":");
		} catch (Exception e) {
			AppLogger.error(e);
			throw e;
		}
	}

	@Override
	public String getText() {
		// Needs fields[1] to be at least 18 characters long, else StringIndexOutOfBoundsException;
		// returns the 14 characters after its first four.
		return fields[1].substring(4, 18);
	}

	@Override
	public String toString() {
		return TextUtils.join("", fields);
	}
}
