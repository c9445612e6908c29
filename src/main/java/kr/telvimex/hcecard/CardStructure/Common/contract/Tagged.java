package kr.telvimex.hcecard.CardStructure.Common.contract;

/**
 * Redeclaring toString adds no requirement, because Object already supplies it.
 */
public interface Tagged {

    @Override
    String toString();
}
