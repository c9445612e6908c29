/*
 * Holds one card transaction record and converts it to and from a compact string. The constructors
 * either stamp the current date and time or take them as given. toData joins the fields in a fixed
 * order and parse reads them back by position, so the two must keep the same layout.
 */
package kr.telvimex.tcohce.Model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.telvimex.tcohce.Util.ByteUtil;

public class TCOAppCardLog {
    /**
     * Two-character codes stored in tradeType, which is the first field written by toData.
     */
    public static final String TRADE_TYPE_PAY = "01";
    public static final String TRADE_TYPE_LOAD = "02";
    public static final String TRADE_TYPE_REFUND = "03";
    public static final String TRADE_TYPE_LOAD_CANCEL = "04";
    public static final String TRADE_TYPE_UPDATE = "99";
    public static final String TRADE_TYPE_PAY_CANCEL = "40";

    /**
     * Every constructor overwrites these defaults, so they never survive construction.
     */
    private String tradeType = "00";
    private int amount = 0;
    private int balance = 0;
    private String date = "YYYYMMDD";
    private String time = "HHMMSS";
    private boolean isTransfer = false;
    private int rideKind = 0;

    public TCOAppCardLog(String tradeType, int amount, int balance) {
        this.tradeType = tradeType;
        this.amount = amount;
        this.balance = balance;

        // New formatters are made on each call because SimpleDateFormat keeps internal state. Time
        // is taken in the device's default time zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        DateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.KOREA);
        Date date = new Date();
        this.date = dateFormat.format(date);
        this.time = timeFormat.format(date);

        this.isTransfer = false;
        // -1 matches TCOHCEMessage.RIDE_KIND_NONE, and toData writes it as the two characters -1.
        this.rideKind = -1;
    }

    public TCOAppCardLog(
            String tradeType,
            int amount,
            int balance,
            String date, String time,
            boolean isTransfer,
            int rideKind) {

        this.tradeType = tradeType;
        this.amount = amount;
        this.balance = balance;
        this.date = date;
        this.time = time;
        this.isTransfer = isTransfer;
        this.rideKind = rideKind;
    }

    public TCOAppCardLog(String tradeType, int amount, int balance, boolean isTransfer, int rideKind) {
        this.tradeType = tradeType;
        this.amount = amount;
        this.balance = balance;
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        DateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.KOREA);
        Date date = new Date();
        this.date = dateFormat.format(date);
        this.time = timeFormat.format(date);
        this.isTransfer = isTransfer;
        this.rideKind = rideKind;
    }

    public String getTradeType() {
        return tradeType;
    }

    public int getAmount() {
        return amount;
    }

    public int getBalance() {
        return balance;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public boolean isTransfer() {
        return isTransfer;
    }

    public int getRideKind() {
        return rideKind;
    }

    public String toData() {
        StringBuffer sb = new StringBuffer();
        // Example: tradeType 02 with amount 1000 and balance 5000 gives 02, then 000003E8 and
        // 00001388 if intToHexString yields eight hex digits. Then come eight date digits, six
        // time digits, 0 for no transfer and -1 as the ride kind.
        sb.append(tradeType).append(ByteUtil.intToHexString(amount)).append(ByteUtil.intToHexString(balance)).append(date).append(time).append(isTransfer ? 1 : 0).append(getRideKind());
        // Spaces are stripped here and in parse, so any spaces from intToHexString don't shift
        // parse's fixed offsets.
        return sb.toString().replace(" ", "");
    }

    public static TCOAppCardLog parse(String data) {
        if (data == null || data.isEmpty())
            return null;

        String tmpData = data.replace(" ", "");
        // Offsets are 0-2 type, 2-10 amount, 10-18 balance, 18-26 date, 26-32 time, 32 transfer
        // flag, and the rest ride kind. Shorter input throws StringIndexOutOfBoundsException.
        String tradeType = tmpData.substring(0, 2);
        // Radix-16 parseInt throws NumberFormatException for values above 7FFFFFFF, so an
        // eight-digit two's-complement negative value cannot be read back.
        int amount = Integer.parseInt(tmpData.substring(2, 10), 16);
        int balance = Integer.parseInt(tmpData.substring(10, 18), 16);
        String date = tmpData.substring(18, 26);
        String time = tmpData.substring(26, 32);
        boolean istransfer = tmpData.substring(32, 33).equals("1");
        // Takes all remaining characters, so a multi-character ride kind such as -1 parses
        // correctly.
        int rideType = Integer.parseInt(tmpData.substring(33));

        return new TCOAppCardLog(tradeType, amount, balance, date, time, istransfer, rideType);
    }
}
