package com.ralrozo.speech.sp;

/**
 * End point detection notification message.
 */
public class EPDStateMessage implements StateMessage
{

}
