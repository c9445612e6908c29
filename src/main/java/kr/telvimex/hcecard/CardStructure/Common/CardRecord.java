package kr.telvimex.hcecard.CardStructure.Common;

import android.text.TextUtils;

import kr.telvimex.hcecard.CardStructure.hanpay.SampleCardData;
import kr.telvimex.hcecard.util.FileStorage;
import kr.telvimex.tcohce.Util.AppLogger;

// Parse and persist card identity.
public final class CardRecord extends FileStorage {
    /**
     * Colon-split identity fields in getFieldLayout order: 0 is ID_EP and 7 is ID_CENTER.
     */
    private String[] fields = null;

    public CardRecord() throws CardStructureException {

        String line = loadIdentity();

        // With no stored identity line nothing is parsed and NO_DATA is thrown.
        if (line == null) {
            throw new CardStructureException(CardStructureError.NO_DATA);
        } else try {
            // split drops trailing empty fields, so "a:b::" gives two elements and later indexes
            // can be out of range.
            this.fields = line.split(":");
        } catch(Exception e) {
            AppLogger.error(e);
            throw e;
        }
    }

    /**
     * Returns the live array, so writes to it change this record.
     */
    public final String[] saveCardIdentity() {
        return fields;
    }

    public final String clearTransLog() {
        return fields[0];
    }

    public final void setIdEp(String value) {
        fields[0] = value;
    }

    public final void setCardHolder(String value) {
        fields[1] = value;
    }

    public final void setDiss(String value) {
        fields[2] = value;
    }

    public final void setDexp(String value) {
        fields[3] = value;
    }

    public final int getBalEp() {
        // Values with a sign or other non-digits read as 0; digit strings beyond int range throw
        // NumberFormatException.
        return TextUtils.isDigitsOnly(fields[4])? Integer.parseInt(fields[4]) : 0;
    }

    public final void setBalEp(int balEp) {
        fields[4] = Integer.toString(balEp);
    }

    public final int getNtEp() {
        return TextUtils.isDigitsOnly(fields[5])? Integer.parseInt(fields[5]) : 0;
    }

    public final void setNtEp(int ep) {
        fields[5] = Integer.toString(ep);
    }

    public final String getCardFlag() {
        return fields[6];
    }

    public final void setCardFlag(String value) {
        fields[6] = value;
    }

    public final String getIdCenter() {
        // A seven-field record has no center code and reads as SampleCardData's HanPay code "11".
        if (this.fields.length == 7) {
            return SampleCardData.getHanpayCenterId();
        } else {
            return this.fields[7];
        }
    }

    /**
     * Throws ArrayIndexOutOfBoundsException on a seven-field record.
     */
    public final void setIdCenter(String value) {
        fields[7] = value;
    }

    public final boolean isValid() {
        return saveIdentityParts(fields);
    }

    @Override
    public final String toString() {
        // Fields are joined with no separator, so the result cannot be split back into fields.
        return TextUtils.join("", fields);
    }
}
