package kr.telvimex.hcecard.CardStructure.Common.contract;

import kr.telvimex.tcohce.Model.TCOHCEMessage;

/**
 * Implemented by types that can be turned into a TCOHCEMessage.
 */
public interface MessageProvider {

    TCOHCEMessage toMessage();
}
