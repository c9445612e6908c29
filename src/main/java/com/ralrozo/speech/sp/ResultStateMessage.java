/*
 * Wraps a result string as a StateMessage, storing and returning it unchanged, null included.
 */
package com.ralrozo.speech.sp;

/**
 * Holds a result.
 *
 */
public class ResultStateMessage implements StateMessage
{
    private String result = null;

    public ResultStateMessage(String result)
    {
        this.result = result;
    }

    public String getResult()
    {
        return result;
    }
}
