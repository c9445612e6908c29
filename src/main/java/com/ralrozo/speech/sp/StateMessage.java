package com.ralrozo.speech.sp;

/**
 * Interface marker for the different state messages.
 */
public interface StateMessage
{

}
