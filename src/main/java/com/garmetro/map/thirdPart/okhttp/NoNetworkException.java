/*
 * Checked exception that carries no message and no cause.
 */
package com.garmetro.map.thirdPart.okhttp;

public class NoNetworkException extends Exception {
    public NoNetworkException() {
        super();
    }
}
