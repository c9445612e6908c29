/*
 * Holds WeChat Pay prepay parameters (ids, nonce, timestamp, signature and package value) plus an
 * integer price.
 */
package com.garmetro.map.entity;

import java.io.Serializable;

public class WeChatPrepayEntity implements Serializable {
    public String timestamp;
    public String nonce_str;

    public String prepay_id;
    public String sign;

    public String package_value;
    public String app_id;

    public String partner_id;
    public int price;
}
