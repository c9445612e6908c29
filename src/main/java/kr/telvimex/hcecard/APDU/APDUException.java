/*
 * Checked exception that carries an APDUError and the APDU that caused it, stored as a hex string.
 * Byte-array constructors and setters convert with ByteUtil, and getAPDUByte converts back.
 * getMessage and getErrorCode delegate to the error. The setters return this so details can be
 * chained onto a new exception before it is thrown.
 */
package kr.telvimex.hcecard.APDU;

import kr.telvimex.tcohce.Util.ByteUtil;

public class APDUException extends Exception{
    private APDUError error;
    /**
     * Null unless setAdditionMessage is called, in which case toString prints "null".
     */
    private String additionMessage;
    private String APDU;

    public APDUException(APDUError error)
    {
        this.error = error;
        this.APDU = "";
    }

    public APDUException(APDUError error, String APDU)
    {
        this.error = error;
        this.APDU = APDU;
    }

    public APDUException(APDUError error, byte[] APDU)
    {
        this.error = error;
        this.APDU = ByteUtil.BytesToHexString(APDU);
    }

    public APDUError getError() { return error; }

    @Override
    public String getMessage(){ return error.getMessage(); }

    public String getErrorCode(){ return error.getErrorCode(); }

    public String getAdditionMessage(){ return this.additionMessage; }
    public APDUException setAdditionMessage(String message) {
        this.additionMessage = message; return this;}

    public String getAPDU() { return this.APDU; }
    public byte[] getAPDUByte(){ return ByteUtil.HexStringtoBytes(this.APDU); }
    public APDUException setAPDU(String value) {this.APDU = value; return this;}
    public APDUException setAPDU(byte[] value){
        this.APDU = ByteUtil.BytesToHexString(value);
        return this;}

    @Override
    public String toString(){
        return "APDUError : " + this.error.toString() + "\n"
                +this.error.getMessage()
                +"\nReceived APDU :" + this.getAPDU()
                +"\nAdditional Message : " + this.additionMessage;
    }
}
