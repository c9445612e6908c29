/*
 * Declares two checked exceptions: one carrying an integer status code for a failed response, and
 * one with no data for an unavailable network.
 */
package com.garmetro.map.thirdPart.okhttp.exception;

public final class CustomNetworkException {

    public static class FailedStatusException extends Exception {
        public int code;

        public FailedStatusException(int code) {
            super();
            this.code = code;
        }
    }

    public static class NoNetworkException extends Exception {
    }
}
