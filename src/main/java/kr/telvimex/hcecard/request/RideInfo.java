/*
 * Parses one ride record, given as hex text or bytes, into fields read at fixed character offsets.
 * If parsing throws, the error is reported and every field not yet assigned keeps its default.
 */
package kr.telvimex.hcecard.request;

import kr.telvimex.hcecard.util.ErrorReporter;
import kr.telvimex.tcohce.Util.ByteUtil;

/**
 * 승/하차 정보
 */
public final class RideInfo {

    private String rawData = ""; // 원본 데이터

    /**
     * 승차 여부
     * 1: 승차 0: 하차
     */
    private boolean rideKind = false;
    /**
     * 환승 횟수
     */
    private int transferCount = -1;
    /**
     * 역번호
     */
    private String stationCode = "00000000";
    /**
     * 수단 코드
     */
    private String rideType = "0000";
    /**
     * 승차일자 (YYMMdd)
     */
    private String rideDay = "000000";
    /**
     * 승차시간 (HHmmss)
     */
    private String rideTime = "000000";
    /**
     * 요금
     */
    private int payAmount = 0;

    /**
     * The bytes are converted to hex text, and that text is parsed by the String constructor.
     */
    public RideInfo(byte[] rawData){
        this(ByteUtil.BytesToHexString(rawData));
    }

    public RideInfo(String rawData){
        try {
            this.rawData = rawData;
            // Two hex digits at indices 4 and 5: for example "03" is 3, which is odd, so rideKind
            // is false.
            this.rideKind = Integer.parseInt(rawData.substring(4, 6), 16) % 2 == 0; // 짝수면 승차, 홀수면 하차

            // Parses the single hex digit at index 7: for example "A" gives a transfer count of
            // 10.
            this.transferCount = Integer.parseInt("0" + rawData.substring(7, 8), 16);

            this.stationCode = rawData.substring(10, 18);
            this.rideType = rawData.substring(18, 22);

            // 일시 비트열: 연(7) 월(4) 일(5) 시(5) 분(6) 초(6)
            String bitData = Long.toBinaryString(Long.parseLong(rawData.substring(22, 32), 16));
            // Long.toBinaryString drops leading zeros, and the two added zeros restore alignment
            // only when the 40-bit value read from ten hex digits has exactly two leading zero
            // bits. Only the first 33 digits are read.
            bitData = "00" + bitData;

            // Each bit field is read as a base-2 number: for example year bits "0011000" give 24,
            // which is printed as "24" in rideDay.
            String yy = bitData.substring(0, 7);
            String MM = bitData.substring(7, 11);
            String dd = bitData.substring(11, 16);
            String HH = bitData.substring(16, 21);
            String mm = bitData.substring(21, 27);
            String ss = bitData.substring(27, 33);

            this.rideDay = String.format("%02d%02d%02d",
                    Integer.parseInt(yy, 2),
                    Integer.parseInt(MM, 2),
                    Integer.parseInt(dd, 2));

            this.rideTime = String.format("%02d%02d%02d",
                    Integer.parseInt(HH, 2),
                    Integer.parseInt(mm, 2),
                    Integer.parseInt(ss, 2));

            // Requires at least 72 characters, otherwise the exception leaves payAmount at 0. For
            // example "0096" gives 150 * 10 = 1500.
            this.payAmount = Integer.parseInt("0000" + rawData.substring(68, 72), 16) * 10;
        } catch (Exception ex) {
            // 범위 초과같은 오류가 발생할 수 있음
            ErrorReporter.report(ex, "환승 정보 파싱 중 오류 발생");
        }
    }

    public final boolean isRideKind(){ return this.rideKind; }
    public final int getTransferCount() {return this.transferCount; }

    @Override
    public final String toString() {
        return "rawData : " + rawData + "\nrideKind : " + rideKind + "\ntransferCount : " + transferCount + "\n" +
                "stationCode : " + stationCode + "\nrideType : " + rideType + "\n" +
                "rideDay : " + rideDay + "\nrideTime : " + rideTime + "\n" +
                "payamount : " + payAmount
                ;
    }
}
