package kr.telvimex.hcecard.CardStructure.Common;

public enum CardIdCenter {
    Unknown(""),
    HanPay("11"),
    Korail("21");

    private String IDcenter;

    CardIdCenter(String value) {
        this.IDcenter = value;
    }

    /**
     * A null code throws NullPointerException and unmatched codes give Unknown. Keep the literals
     * equal to the constants' codes.
     */
    public static CardIdCenter fromCode(String value) {
        if (value.equals("11")) {
            return HanPay;
        } else if (value.equals("21")) {
            return Korail;
        } else {
            return Unknown;
        }
    }
}
