/*
 * Unchecked exception with a fixed message, thrown to report that the called method's service is
 * not supported.
 */
package kr.telvimex.tcohce.Model;

public class UnsupportedServiceException extends RuntimeException {
    public UnsupportedServiceException() {
        super("Your module version is not support this method's service. Please contact to developer.");
    }
}
