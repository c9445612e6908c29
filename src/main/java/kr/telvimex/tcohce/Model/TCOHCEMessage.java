/*
 * Carries the outcome of handling one command APDU. It holds the stage reached as an APDU_Type and
 * the response bytes to send. For completed trades it also holds the amount, balance, ride kind,
 * transfer flag and any error text. TCOHostApduService reads these fields after each command to
 * decide whether to notify its subclass.
 */
package kr.telvimex.tcohce.Model;

public class TCOHCEMessage {
    /**
     * Started and Finished pairs mark the steps of each trade; only the Finished values make
     * TCOHostApduService run its transaction callback.
     */
    public enum APDU_Type {
        Pay_Started,
        Pay_Finished,
        Pay_Retry_Started,
        Pay_Retry_Finished,
        Pay_Cancle_Started,
        Pay_Cancle_Finished,
        Pay_Refund_Started,
        Pay_Refund_Finished,
        Charge_Started,
        Charge_Finished,
        Charge_Cancle_Started,
        Charge_Cancle_Finished,
        Read_Balance,

        Error,

        Working
    }

    /**
     * 승차 구문 코드
     */
    public static int RIDE_KIND_NONE = -1;
    public static int RIDE_KIND_GET_ON = 0;
    public static int RIDE_KIND_GET_OFF = 1;

    /**
     * Starts at -1, the same value as RIDE_KIND_NONE, until setRideKind is called.
     */
    private int rideKind = -1;

    /**
     * 환승 여부
     */
    private boolean transfer = false;

    private TCOHCEMessage.APDU_Type apdu_type = APDU_Type.Working;
    private int amount = 0;
    private int balance = 0;
    private String errorString = "";
    private byte[] sendAPDU = null;

    public TCOHCEMessage(TCOHCEMessage.APDU_Type apdu_type, byte[] sendAPDU) {
        this.apdu_type = apdu_type;
        this.sendAPDU = sendAPDU;
    }

    /**
     * Defaults to Working with an empty response array, so a default message answers the reader
     * with zero bytes.
     */
    public TCOHCEMessage() {
        this(APDU_Type.Working, new byte[]{});
    }

    public TCOHCEMessage(TCOHCEMessage.APDU_Type type) {
        this(type, new byte[]{});
    }

    public void setTransfer(boolean isTransfer) {
        this.transfer = isTransfer;
    }

    public void setRideKind(int rideKind) {
        this.rideKind = rideKind;
    }

    public void setType(TCOHCEMessage.APDU_Type type) {
        this.apdu_type = type;
    }

    public void setSendAPDU(byte[] sendAPDU) {
        this.sendAPDU = sendAPDU;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }


    /**
     * getType and getApdu_type read the same field, and setType and setApdu_type write it.
     */
    public TCOHCEMessage.APDU_Type getType() {
        return this.apdu_type;
    }

    public byte[] getSendAPDU() {
        return sendAPDU;
    }

    public String getErrorString() {
        return errorString;
    }

    public int getRideKind() {
        return rideKind;
    }

    public boolean isTransfer() {
        return transfer;
    }

    public TCOHCEMessage.APDU_Type getApdu_type() {
        return apdu_type;
    }

    public void setApdu_type(TCOHCEMessage.APDU_Type apdu_type) {
        this.apdu_type = apdu_type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }
}
