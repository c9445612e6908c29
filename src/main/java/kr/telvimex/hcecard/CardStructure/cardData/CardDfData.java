package kr.telvimex.hcecard.CardStructure.cardData;

import android.text.TextUtils;

import kr.telvimex.hcecard.CardStructure.Common.CardStructureError;
import kr.telvimex.hcecard.CardStructure.Common.CardStructureException;
import kr.telvimex.hcecard.CardStructure.Common.model.Labelled;
import kr.telvimex.hcecard.CardStructure.card.CardDataStore;
import kr.telvimex.tcohce.Util.AppLogger;

/**
 * Read-only view of the stored card DF text, split on ':' into fields when constructed.
 */
public final class CardDfData implements Labelled {

	private String[] fields = null;

	public CardDfData() throws CardStructureException {
		String data = CardDataStore.getInstance().getCardDf();
		if (data == null) throw new CardStructureException(CardStructureError.NO_DATA);

		try {
			// String.split drops trailing empty fields, so text ending in ':' loses them.
			fields = data.split(":");
		} catch (Exception e) {
			AppLogger.error(e);
			throw e;
		}
	}

	@Override
	public String toString() {
		// Joins with no separator, so the ':' marks are absent from the result.
		return TextUtils.join("", fields);
	}
}
