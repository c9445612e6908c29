/*
 * Serializable record of a chat customer-service agent: id, name, portrait and a time value.
 */
package com.garmetro.map.entity.chat;

import java.io.Serializable;

public class ChatCustomServiceEntity implements Serializable {
    public String csId;
    public String csName;
    public String csPortrait;
    public long time;

}
