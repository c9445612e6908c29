/*
 * Lists card service failures, each pairing a numeric code with a Korean user-facing message that
 * getErrorCode and getErrorMessage return.
 */
package kr.telvimex.tcohce.Model;

public enum CardServiceError {
    FAIL(0, "실패하였습니다."),
    TIMEOUT(1, "서버와 통신이 불가능합니다."),
    OVER_AMOUNT(2, "최대 충전 금액을 초과하였습니다."),
    NO_CARD(3, "등록된 앱 교통카드를 찾을 수 없습니다."),
    UNEXCPETION(-404, "알 수 없는 오류"),
    UNKNOWN_RESPONSE(5, "서버로 부터 알 수 없는 데이터"),
    NO_RESPONSE(6, "서버로 부터 응답이 없습니다."),
    NO_INTERNET(7, "인터넷이 연결되어있지 않습니다."),
    ALREADY_HAS_CARD(8, "이미 카드가 발급된 상태 입니다."),
    CARD_DISABLED(9, "교통카드가 비활성화 된 상태 입니다."),
    BELOW_AMOUNT(10, "최대 충전 금액을 초과하였습니다."),
    ;

    private int errorcode = 0;
    private String errormessage = null;

    /**
     * Leaves the message null.
     */
    CardServiceError(int errorCode) {
        this(errorCode, null);
    }

    CardServiceError(int errorCode, String errorMessage) {
        setErrorcode(errorCode);
        setErrorMessage(errorMessage);
    }

    public final int getErrorCode() {
        return errorcode;
    }

    public final void setErrorcode(int errorcode) {
        this.errorcode = errorcode;
    }

    public final String getErrorMessage() {
        return errormessage;
    }

    /**
     * Enum constants are single shared instances, so this setter changes the message for every
     * later user of the constant in the process. Returning this allows calls to be chained.
     */
    public final CardServiceError setErrorMessage(String errormessage) {
        this.errormessage = errormessage;
        return this;
    }

}
