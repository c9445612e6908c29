package kr.telvimex.hcecard.CardStructure.Common;

/**
 * Reasons carried by CardStructureException; NO_DATA means no stored identity line.
 */
public enum CardStructureError {
    NO_DATA,
    UNKNOWN_ID_CENTER,
    INIT_FAIL,
    UNSUPPORTED
}
