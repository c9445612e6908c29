package kr.telvimex.hcecard.CardStructure.hanpay;

import kr.telvimex.hcecard.CardStructure.Common.CardStructureDefaults;

/**
 * Default record strings that CardFileStore writes on reset; the fields inside each string are
 * colon-separated.
 */
public final class SampleCardData extends CardStructureDefaults {


    public static String getEfConfig() {

        return
            "50020100:47020007:430111:1105905C000004:4F07D4100000230302:9F1003E30034:4501type:5F2402DEXP:1208ID_EP:1308plCardNum:BF0C081000000000000000";
    }

    public static String getDfConfig() {

        return
                "6F53:8407A0000004520001:A548";
    }

    public static String getInitRecord() {

        return
            "01:11:ID_EP:10:type:DISS:DEXP:0007A120:0007A120:000007D0:00004E20:000000000000";
    }

    public static String getSelectResponse() {

        return
            "6F38:8407D4100000230302:A52D:BF0C2A";
    }

    public static String getAidHanpay() {
        return "D4100000230302";
    }

    public static String getCardSerial() {
        return "905C000004";
    }

    /**
     * CardRecord also returns this when an identity has only seven fields.
     */
    public static String getHanpayCenterId() {
        return "11";
    }

    public static String getCardTypeCode() {
        return "01";
    }
    public static String getCenterCode() {
        return "10";
    }

    public static String getStatusCode() {
        return "01";
    }
}
