/*
 * Holds the server's JSON envelope, made up of a status code, a message and a data object, with
 * checks on the code.
 */
package com.garmetro.map.network;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class CKHTTPJsonResponse implements Serializable {

    public String code;
    public String msg;
    public JSONObject data;

    public CKHTTPJsonResponse() {
    }

    /**
     * code must be set, and success is exactly the string "0".
     */
    public boolean isRespOK() {
        return this.code.equals("0");
    }

    public boolean needLogin() {
        return this.code.equals("002103");
    }

    @Override
    public String toString() {
        return "[CKHTTPJsonResponse code: " + this.code + " msg: " + this.msg + "]";
    }
}
