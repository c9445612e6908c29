package com.garmetro.map.entity;

import java.io.Serializable;

/**
 * The plain answer of the server to a request that returns no data: a code (0 is success) and a
 * message.
 */
public class BaseEntity implements Serializable {
    public int code;
    public String msg;
}
