/*
 * Holds the config EF record from the shared CardFileStore as colon-split fields, lets callers
 * replace fields 4, 6, 8, 11, 13, 15, 17 and 19, and writes the array back through setConfigEf.
 * Field 8 is both the text returned by getText and the one setSlot8 replaces.
 */
package kr.telvimex.hcecard.CardStructure.data;

import android.text.TextUtils;

import kr.telvimex.hcecard.CardStructure.Common.CardStructureError;
import kr.telvimex.hcecard.CardStructure.Common.CardStructureException;
import kr.telvimex.hcecard.CardStructure.Common.contract.TextHolder;
import kr.telvimex.hcecard.CardStructure.defaults.CardFileStore;
import kr.telvimex.tcohce.Util.AppLogger;

public final class ExtendedCardData implements TextHolder
{
    private String[] fields = null;

    public ExtendedCardData() throws CardStructureException
    {
        String configEf = CardFileStore.getInstance().getConfigEf();
        if ( configEf == null ){
            throw new CardStructureException( CardStructureError.NO_DATA );
        }
        try {
            // The setters index up to 19, so the record must split into at least twenty elements;
            // trailing empty fields are dropped by split and do not count.
            fields = configEf.split( ":" );
        } catch (Exception e) {
            AppLogger.error(e);

            throw e;
        }
    }


    public final void setSlot4( String slot4 )
    {
        fields[4] = slot4;
    }

    public final void setSlot6( String slot6 )
    {
        fields[6] = slot6;
    }


    @Override
    public final String getText()
    {
        return fields[8];
    }

    public final void setSlot8( String nfc )
    {
        fields[8] = nfc;
    }


    public final void setSlot11( String slot11 )
    {
        fields[11] = slot11;
    }

    public final void setSlot13( String slot13 )
    {
        fields[13] = slot13;
    }

    public final void setSlot15( String slot15 )
    {
        fields[15] = slot15;
    }

    public final void setSlot17( String slot17 )
    {
        fields[17] = slot17;
    }

    public final void setSlot19( String slot19 )
    {
        fields[19] = slot19;
    }


    public final boolean isValid()
    {
        // Returns whatever setConfigEf reports after being handed the possibly modified fields
        // array.
        return CardFileStore.getInstance().setConfigEf( fields );
    }


    @Override
    public final String toString()
    {
        return TextUtils.join( "", fields );
    }
}
