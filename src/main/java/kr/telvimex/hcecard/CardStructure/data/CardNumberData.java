/*
 * Loads the colon-separated config DF record from the shared CardFileStore, exposes and replaces
 * its third field, and stores the whole array back through setConfigDf.
 */
package kr.telvimex.hcecard.CardStructure.data;

import android.text.TextUtils;

import kr.telvimex.hcecard.CardStructure.Common.CardStructureError;
import kr.telvimex.hcecard.CardStructure.Common.CardStructureException;
import kr.telvimex.hcecard.CardStructure.Common.contract.TextSource;
import kr.telvimex.hcecard.CardStructure.defaults.CardFileStore;
import kr.telvimex.tcohce.Util.AppLogger;

public final class CardNumberData implements TextSource
{
    private String[] fields = null;

    public CardNumberData() throws CardStructureException
    {
        String getEf = CardFileStore.getInstance().getConfigDf();
        if ( getEf == null ){
            throw new CardStructureException( CardStructureError.NO_DATA );
        }
        try {
            // String.split drops trailing empty fields, so "a:b:c::" gives three elements; index 2
            // must exist for getText and setCardNumber.
            fields = getEf.split( ":" );
        } catch (Exception e) {
            AppLogger.error(e);

            throw e;
        }
    }


    @Override
    public final String getText()
    {
        return fields[2];
    }

    public final void setCardNumber( String cardNumber )
    {
        fields[2] = cardNumber;
    }


    public final boolean isValid()
    {
        return CardFileStore.getInstance().setConfigDf( fields );
    }


    @Override
    public final String toString()
    {
        // Joins without separators, so fields a, b, c print as "abc", not the stored colon form.
        return TextUtils.join( "", fields );
    }
}
