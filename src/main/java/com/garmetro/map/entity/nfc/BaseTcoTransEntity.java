/*
 * Base transaction record with a timestamp, an amount and a new balance, plus display strings
 * built lazily through NfcUtil. Each string getter computes its value once and caches it. Each is
 * excluded from fastjson serialization, so only the raw fields are written.
 */
package com.garmetro.map.entity.nfc;

import com.alibaba.fastjson.annotation.JSONField;
import com.garmetro.map.utils.nfc.NfcUtil;

import java.io.Serializable;

public class BaseTcoTransEntity implements Serializable {
    public long ts;
    public int amount;
    public int new_balance;
    private String dateStr;
    private String dateTimeStr;
    private String balanceStr;
    private String amountStr;

    /**
     * The cache is filled on the first call and never recomputed, so changing ts afterwards leaves
     * the old string in place.
     */
    @JSONField(serialize = false)
    public String getDateStr() {
        if (dateStr == null) {
            dateStr = NfcUtil.getDateStr(ts);
        }
        return dateStr;
    }

    @JSONField(serialize = false)
    public String getDateTimeStr() {
        if (dateTimeStr == null) {
            dateTimeStr = NfcUtil.getDateTimeStr(ts);
        }
        return dateTimeStr;
    }

    @JSONField(serialize = false)
    public String getBalanceStr() {
        if (balanceStr == null) {
            // Prefixes the formatted new_balance with a fixed balance label.
            balanceStr = "余额: " + NfcUtil.getCurrencyString(new_balance);
        }
        return balanceStr;
    }

    @JSONField(serialize = false)
    public String getAmountStr() {
        if (amountStr == null) {
            amountStr = NfcUtil.getCurrencyString(amount);
        }
        return amountStr;
    }

    @JSONField(serialize = false)
    public boolean isSameDate(BaseTcoTransEntity another) {
        if (another == null) {
            return false;
        }
        return getDateStr().equals(another.getDateStr());
    }

}
