package kr.telvimex.hcecard.util;

import java.security.InvalidParameterException;

/**
 * String 관련 유틸리티
 *
 */
public final class StringUtils {
    /**
     * 문자열의 길이가 맞는지 검사 후 그대로 리턴
     * null 이거나 길이가 다르면 예외 발생
     * @param data 검사할 문자열
     * @param len 필요한 길이
     * @exception InvalidParameterException -> null, size diff
     * @return data
     */
    public static String requireLength(String data, int len) throws InvalidParameterException {
        // Null is checked first, so the length check never sees null.
        if ( data == null ) {
            throw new InvalidParameterException("Data is null, null is not allowed");
        }
        else if ( data.length() != len ) {
            // The message includes the full data, expected length and actual length.
            throw new InvalidParameterException("Data size is wrong (should be " + Integer.toString(len) + ", but it's" + Integer.toString(data.length()) + "\n\nData : [" + data + "]" );
        }
        else return data;
    }

    /**
     * Add Padding for String
     * @param original 원본 문자열
     * @param padding 맞출 길이
     * @param ch 뒤에 붙일 문자
     * @return resultString
     */
    public static String padRight(String original, int padding, char ch){
        // Never truncates. For example, ("AB", 5, '0') gives "AB000", and ("ABCDEF", 5, '0') stays
        // unchanged. A null original throws.
        StringBuilder sb = new StringBuilder();
        if(original.length() < padding) {
            int length = padding - original.length();
            sb.append(original);
            for (int i = 0; i < length; i++) {
                sb.append(ch);
            }
        } else {
            sb.append(original);
        }

        return sb.toString();
    }
}
