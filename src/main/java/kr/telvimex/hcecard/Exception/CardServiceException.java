/*
 * Wraps a CardServiceError in a checked exception whose message reads "code : message" from that
 * error, keeping the error itself available through getError.
 */
package kr.telvimex.hcecard.Exception;

import kr.telvimex.tcohce.Model.CardServiceError;

/**
 * 결제를 위한 서비스 사용중 발생하는 에러들과 연관된 예외
 *
 */
public class CardServiceException extends Exception {

    private CardServiceError error;
    private String message;

    public CardServiceException(CardServiceError error) {
        super(error.getErrorCode() + " : " + error.getErrorMessage());
        this.error = error;
        this.message = error.getErrorMessage();
    }

    public CardServiceError getError() {
        return error;
    }

}
