/*
 * Lists server response codes, each with a description; getCode derives the code string from the
 * constant name and toString shows name and description together.
 */
package kr.telvimex.hcecard.Const;

public enum TCOResponseCode
{
	C0000("정상 처리"),
	C1111("오류 발생 (알 수 없는 오류)"),
	C2222("알 수 없는 전문"),
	CH01("충전 오류 (LSAM 잔액 부족)"),
	CH02("최대 충전 금액 초과"),
	CH03("충전 금액이 적절하지 않음 (0원, 자릿수 등)"),
	PE01("잔여 카드가 없음"),
	PE02("이미 발급된 카드가 있음 (재 활성화 요구)"),
	C0001("이미 발급된 카드가 있음 (재 활성화 요구)"),
	PE03("해당 카드는 정지되어있음"),
	PE04("해당 카드 번호는 발급되어있지 않음"),
	PE05("해당 CI_HASH는 발급되어있지 않음"),
	PR01("잔액이 부족함"),
	SI01("SIGN 값 불일치"),
	FA01("DB 관련 오류 발생"),
	FA02("HSM 서버/장비 관련 오류 발생"),
	FA03("LSAM 서버 관련 오류 발생"),
	FA04("ACME 서버 관련 오류 발생"),
	FA05("GLOBEX 서버 관련 오류 발생"),
	;

	private String info = "";

	/**
	 * ENUM 텍스트 설명
	 */
	private TCOResponseCode(String info) {
		this.info = info;
	}

	/**
	 * 텍스트 설명 가져오기
	 */
	public final String getInfo() {
		return this.info;
	}
	
	/**
	 * 에러 코드 가져오기
	 */
	public final String getCode() {
		String errorCode;
		// Five-character names drop their leading letter, so C0000 gives "0000" and C1111 gives
		// "1111", while four-character names such as CH01 stay whole.
		if ( name().length() > 4 ) {
			errorCode = name().substring(1);
		} else {
			errorCode = name();
		}
		
		return errorCode;
	}

	@Override
	public final String toString() {
		return name() + " : " + info;
	}


}
