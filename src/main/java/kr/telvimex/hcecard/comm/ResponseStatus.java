/*
 * Enumerates eight states a server exchange can be in, from INIT to UNKNOWN.
 */
package kr.telvimex.hcecard.comm;

public enum ResponseStatus {
    INIT,
    READY,
    SUCCESS,
    FAIL,
    DISCONNECT,
    TIMEOUT,
    ERROR,
    UNKNOWN;

    private int ERROR_CODE = -404;

    private String ERROR_DESCRIPTION = "";

    private String SUCCESS_DATA = "";




}
