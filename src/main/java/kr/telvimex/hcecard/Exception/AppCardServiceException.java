/*
 * Checked exception that carries no message, cause or fields of its own.
 */
package kr.telvimex.hcecard.Exception;

public class AppCardServiceException extends Exception {

}
