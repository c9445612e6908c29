/*
 * Wraps a partial result string as a StateMessage, storing and returning it unchanged, null
 * included.
 */
package com.ralrozo.speech.sp;

/**
 * Holds a partial result.
 *
 */
public class PartialResStateMessage implements StateMessage
{
    private String result = null;

    public PartialResStateMessage(String result)
    {
        this.result = result;
    }

    public String getResult()
    {
        return result;
    }
}
