/*
 * Maps each transaction kind to a two-character hex code, given as text by getCode or converted to
 * bytes by getCodeBytes.
 */
package kr.telvimex.hcecard.CardStructure.data;

import kr.telvimex.tcohce.Util.ByteUtil;

public enum TransactionType
{
    Pay("01"), PayCancel("40"), Load("02"), LoadCancel("04"), Refund("03");

    private String code;
    private TransactionType(String code) { this.code = code; }

    public final String getCode() { return code; }
    public final byte[] getCodeBytes() { return ByteUtil.HexStringtoBytes( this.code ); }
}
