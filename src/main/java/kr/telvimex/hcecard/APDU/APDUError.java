package kr.telvimex.hcecard.APDU;

/**
 * APDU 요청 응답 오류 코드를 관리하는 Enum 클래스
 */
public enum APDUError {
    /**카드가 존재 하지 않음*/
    ERR_0000("0000", "카드가 존재 하지 않음"),

    /**명령어 길이*/
    ERR_6700("6700", "명령어 길이 오류"),

    /**파일 구조화 호환되지 않는 명령어*/
    ERR_6981("6981", "파일 구조화 호환되지 않는 명령어"),

    /**인증이 봉쇄됨*/
    ERR_6984("6984", "인증이 봉쇄됨"),

    /**명령어 데이터 오류*/
    ERR_6A80("6A80", "명령어 데이터 오류"),

    /**지원하지 않는 기능*/
    ERR_6A81("6A81", "지원하지 않는 기능"),

    /**파일이 존재하지 않음*/
    ERR_6A82("6A82", "파일이 존재하지 않음"),

    /**레코드가 존재하지 않음*/
    ERR_6A83("6A83", "레코드가 존재하지 않음"),

    /**p1,p2가 틀림*/
    ERR_6A86("6A86", "p1,p2가 틀림"),

    /**
     * Its message is empty, so getMessage() returns an empty string for this error.
     */
    ERR_6B00("6B00",""),

    /**존재하지 않는 CLA*/
    ERR_6E00("6E00", "존재하지 않는 CLA"),

    /**잘못된 데이터*/
    ERR_9101("9101", "잘못된 데이터"),

    /**
     * Shares its message text with ERR_9101 but carries a different code.
     */
    ERR_9103("9103", "잘못된 데이터"),

    /**명령어의 순서 오류*/
    ERR_910B("910B", "명령어의 순서 오류"),

    /**서명 오류*/
    ERR_910F("910F", "서명 오류"),

    /**거래 상태 오류*/
    ERR_9120("9120", "거래 상태 오류"),

    /**서버와 통신 오류*/
    ERR_91FF("91FF", "서버와 통신 오류");

    /**
     * code is four hex characters. ApduDispatcher turns it into response bytes, while message is
     * text for display.
     */
    private String code;
    private String message;

    APDUError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public final String getErrorCode() { return code; }
    public final String getMessage() { return message; }
}
