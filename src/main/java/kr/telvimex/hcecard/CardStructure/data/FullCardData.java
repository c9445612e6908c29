/*
 * Reads the card EF record from the shared CardFileStore, splits it on colons, and lets callers
 * overwrite any of fields 0 through 13 before storing the array back with setCardEf. Nothing is
 * written back until isValid is called, and toString shows the fields joined with no separator.
 */
package kr.telvimex.hcecard.CardStructure.data;

import android.text.TextUtils;

import kr.telvimex.hcecard.CardStructure.Common.CardStructureError;
import kr.telvimex.hcecard.CardStructure.Common.CardStructureException;
import kr.telvimex.hcecard.CardStructure.Common.contract.Tagged;
import kr.telvimex.hcecard.CardStructure.defaults.CardFileStore;
import kr.telvimex.tcohce.Util.AppLogger;

public final class FullCardData implements Tagged
{
    private String[] fields = null;

    public FullCardData() throws CardStructureException
    {
        String getEf = CardFileStore.getInstance().getCardEf();
        // A missing record is reported as NO_DATA instead of leaving fields null for later
        // setters.
        if ( getEf == null ){
            throw new CardStructureException( CardStructureError.NO_DATA );
        }
        try {
            // setSlot13 needs at least fourteen elements here; a record like "a:b" yields two, and
            // any setter past index 1 would then throw ArrayIndexOutOfBoundsException.
            fields = getEf.split( ":" );
        } catch (Exception e) {
            AppLogger.error(e);

            throw e;
        }
    }


    public final void setSlot0(String value) { fields[0] = value; }

    public final void setSlot1(String value) { fields[1] = value; }

    public final void setSlot2(String value) { fields[2] = value; }

    public final void setSlot3(String value) { fields[3] = value; }

    public final void setSlot4(String value) { fields[4] = value; }

    public final void setSlot5(String value) { fields[5] = value; }

    public final void setSlot6(String value) { fields[6] = value; }

    public final void setSlot7(String value) { fields[7] = value; }

    public final void setSlot8(String value) { fields[8] = value; }

    public final void setSlot9(String value) { fields[9] = value; }

    public final void setSlot10(String value) { fields[10] = value; }

    public final void setSlot11(String value) { fields[11] = value; }

    public final void setSlot12(String value) { fields[12] = value; }

    public final void setSlot13(String value) { fields[13] = value; }


    public final boolean isValid()
    {
        // Passes the array itself to setCardEf and returns its result.
        return CardFileStore.getInstance().setCardEf( fields );
    }


    @Override
    public final String toString()
    {
        return TextUtils.join( "", fields );
    }
}
