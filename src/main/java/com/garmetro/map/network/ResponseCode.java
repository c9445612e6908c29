/*
 * String constants for the result codes a response can carry, meant to be compared with a
 * response's code text. The values are strings, not numbers, so leading zeros count: "003003"
 * matches CODE_003003 but "3003" does not. Three shapes appear: six-digit codes, three-digit codes
 * and the single "0". Declaration order is not numeric (020010 comes before 020005, and the 0021xx
 * codes before 002007), so look constants up by name, not by position. Because they are static
 * final String constants, they are inlined into calling classes at compile time, so a changed
 * value reaches callers only when those are recompiled.
 */
package com.garmetro.map.network;

public final class ResponseCode {
    public static final String CODE_003003 = "003003";
    public static final String CODE_003101 = "003101";
    public static final String CODE_003102 = "003102";
    public static final String CODE_003103 = "003103";
    public static final String CODE_003104 = "003104";
    public static final String CODE_003105 = "003105";
    public static final String CODE_004404 = "004404";
    public static final String CODE_006001 = "006001";
    public static final String CODE_006002 = "006002";
    public static final String CODE_007001 = "007001";
    public static final String CODE_007002 = "007002";
    public static final String CODE_007003 = "007003";
    public static final String CODE_008000 = "008000";
    public static final String CODE_008003 = "008003";
    public static final String CODE_008005 = "008005";
    public static final String CODE_008007 = "008007";
    public static final String CODE_008010 = "008010";
    public static final String CODE_010001 = "010001";
    public static final String CODE_011001 = "011001";
    public static final String CODE_011002 = "011002";
    public static final String CODE_011006 = "011006";
    public static final String CODE_012001 = "012001";
    public static final String CODE_012002 = "012002";
    public static final String CODE_012003 = "012003";
    public static final String CODE_014001 = "014001";
    public static final String CODE_016001 = "016001";
    public static final String CODE_0 = "0";
    public static final String CODE_016002 = "016002";
    public static final String CODE_016003 = "016003";
    public static final String CODE_016004 = "016004";
    public static final String CODE_016404 = "016404";
    public static final String CODE_017001 = "017001";
    public static final String CODE_017002 = "017002";
    public static final String CODE_017003 = "017003";
    public static final String CODE_017004 = "017004";
    public static final String CODE_017005 = "017005";
    public static final String CODE_017006 = "017006";
    public static final String CODE_017007 = "017007";
    public static final String CODE_017008 = "017008";
    public static final String CODE_018001 = "018001";
    public static final String CODE_019001 = "019001";
    public static final String CODE_019002 = "019002";
    public static final String CODE_020001 = "020001";
    public static final String CODE_020002 = "020002";
    public static final String CODE_020003 = "020003";
    public static final String CODE_020004 = "020004";
    public static final String CODE_020010 = "020010";
    public static final String CODE_020005 = "020005";
    public static final String CODE_020500 = "020500";
    public static final String CODE_021001 = "021001";
    /**
     * The three-digit codes are different strings from any six-digit code ending in the same
     * digits, e.g. "404" is not equal to "004404".
     */
    public static final String CODE_400 = "400";
    public static final String CODE_404 = "404";
    public static final String CODE_410 = "410";
    public static final String CODE_420 = "420";
    public static final String CODE_444 = "444";
    public static final String CODE_450 = "450";
    public static final String CODE_500 = "500";
    public static final String CODE_503 = "503";
    public static final String CODE_700 = "700";
    public static final String CODE_800 = "800";
    public static final String CODE_900 = "900";
    public static final String CODE_001304 = "001304";
    public static final String CODE_001500 = "001500";
    public static final String CODE_002001 = "002001";
    public static final String CODE_002002 = "002002";
    public static final String CODE_002003 = "002003";
    public static final String CODE_002004 = "002004";
    public static final String CODE_002005 = "002005";
    public static final String CODE_002006 = "002006";
    public static final String CODE_002101 = "002101";
    public static final String CODE_002102 = "002102";
    public static final String CODE_002103 = "002103";
    public static final String CODE_002007 = "002007";
    public static final String CODE_002008 = "002008";
    public static final String CODE_003002 = "003002";
}
