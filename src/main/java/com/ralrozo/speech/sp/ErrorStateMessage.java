package com.ralrozo.speech.sp;

/**
 * Error message carrying an error code.
 *
 */
public class ErrorStateMessage implements StateMessage
{
    /**
     * Stored as given; no range check is made on the code.
     */
    private int errorCode;

    public ErrorStateMessage(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
