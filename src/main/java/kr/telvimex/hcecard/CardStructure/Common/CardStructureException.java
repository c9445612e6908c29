package kr.telvimex.hcecard.CardStructure.Common;

/**
 * The superclass message is "ERROR : detail", but getMessage returns the separate message field,
 * which only setMessage fills.
 */
public class CardStructureException extends Exception {
    private CardStructureError error;

    private String message;

    public CardStructureException(CardStructureError error) {
        super(error.toString());
        this.error = error;
    }

    public CardStructureException(CardStructureError error, String message) {
        super(error.toString() + " : " + message);
        this.error = error;
    }

    public CardStructureError getError() {
        return error;
    }

    public void setError(CardStructureError error) {
        this.error = error;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
