package kr.telvimex.hcecard.CardStructure.Common.contract;

/**
 * getText plus a toString redeclaration that Object already satisfies.
 */
public interface TextHolder {

    String getText();

    @Override
    String toString();
}
