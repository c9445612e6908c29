/*
 * Mutable holder whose package-private sizeOutput is passed to ClientFEProcRUN.
 */
package com.ralrozo.speech;

public class OutputInform {
    int sizeOutput;
}
