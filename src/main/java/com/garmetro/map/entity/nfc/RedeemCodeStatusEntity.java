/*
 * Data holder for redeem-code status: products with amount and price, nested lists of description
 * strings, and codes with their type and expiry.
 */
package com.garmetro.map.entity.nfc;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

public class RedeemCodeStatusEntity implements Serializable {
    public List<RedeemCodeProductEntity> products;
    public List<List<String>> desc;
    public List<RedeemCodeEntity> codes;

    public static class RedeemCodeProductEntity implements Serializable {
        public String pid;
        public int amount;
        public int price;
    }

    public static class RedeemCodeEntity implements Serializable {
        public String code;
        public String name;
        public String type;
        public long expire_ts;
        public int amount;

        @JSONField(serialize = false)
        public boolean isGiftCode() {
            return "gift".equals(type);
        }

        @JSONField(serialize = false)
        public boolean isNormalCode() {
            return "normal".equals(type);
        }
    }
}
