/*
 * Serializable card record with identifiers, type, flag and an integer balance, plus the time the
 * balance was last set. Only setBalance touches lastBalanceUpdateTs, so both constructors leave it
 * at 0 until a balance goes through the setter.
 */
package com.garmetro.map.entity.nfc;

import java.io.Serializable;
import java.util.Calendar;

public class TCOCard implements Serializable {
    private String cid;
    private String number;
    private String flag;
    private String type;
    private int balance;
    private long lastBalanceUpdateTs; // 单位：毫秒
    private String ckid;

    public TCOCard() {}

    /**
     * The balance given here does not stamp lastBalanceUpdateTs.
     */
    public TCOCard(String ckid, String cid, String number, String flag, String type, int balance) {
        this.ckid = ckid;
        this.cid = cid;
        this.number = number;
        this.flag = flag;
        this.type = type;
        this.balance = balance;
    }

    public String getCid() {
        return cid;
    }

    public String getNumber() {
        return number;
    }

    public String getFlag() {
        return flag;
    }

    public String getType() {
        return type;
    }

    public int getBalance() {
        return balance;
    }

    public long getLastBalanceUpdateTs() {
        return lastBalanceUpdateTs;
    }

    public String getCkid() {
        return ckid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCkid(String ckid) {
        this.ckid = ckid;
    }

    /**
     * Stamps the current wall-clock time on every call, even when the balance value is unchanged.
     */
    public void setBalance(int balance) {
        this.balance = balance;
        lastBalanceUpdateTs = Calendar.getInstance().getTimeInMillis();
    }
}
