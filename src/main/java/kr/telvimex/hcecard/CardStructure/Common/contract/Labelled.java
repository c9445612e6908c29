package kr.telvimex.hcecard.CardStructure.Common.contract;

/**
 * Redeclaring toString adds no requirement, because Object already supplies it.
 */
public interface Labelled {

    @Override
    String toString();
}
