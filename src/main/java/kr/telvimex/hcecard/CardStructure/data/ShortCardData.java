/*
 * Reads the card DF record through the inherited getCardDf of this CardFileStore subclass, lets
 * the issuer code in field 2 be replaced, and writes the fields back with setCardDf.
 */
package kr.telvimex.hcecard.CardStructure.data;

import android.text.TextUtils;

import kr.telvimex.hcecard.CardStructure.Common.CardStructureError;
import kr.telvimex.hcecard.CardStructure.Common.CardStructureException;
import kr.telvimex.hcecard.CardStructure.Common.contract.Labelled;
import kr.telvimex.hcecard.CardStructure.defaults.CardFileStore;
import kr.telvimex.tcohce.Util.AppLogger;

public final class ShortCardData extends CardFileStore implements Labelled
{
    private String[] fields = null;

    public ShortCardData() throws CardStructureException
    {
        // Called on this object itself, not on CardFileStore.getInstance() as the sibling data
        // classes do.
        String getDf = getCardDf();
        if ( getDf == null ){
            throw new CardStructureException( CardStructureError.NO_DATA );
        }
        try {
            fields = getDf.split( ":" );
        } catch (Exception e) {
            AppLogger.error(e);

            throw e;
        }
    }

    public final void setIssuerCode( String issuerCode )
    {
        fields[2] = issuerCode;
    }


    public final boolean writeDefaultConfigEf() {
        // Returns setCardDf's result for the current fields array.
        return setCardDf( fields );
    }


    @Override
    public final String toString()
    {
        return TextUtils.join( "", fields );
    }
}
