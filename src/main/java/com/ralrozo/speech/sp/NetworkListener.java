package com.ralrozo.speech.sp;

/**
 * Interface for the {@link com.ralrozo.speech.sp.NetClient} class.
 * <p/>
 *
 */
public interface NetworkListener
{
    /**
     * Occurs when the connection to the server is open and communication can start.
     */
    void onOpen();

    /**
     * Occurs when the server has accepted the start message and speech data can be sent.
     */
    void onSpeechReady();

    /**
     * For messages received from the server
     */
    void onMessage(int code, String message);

    /**
     * For connection close
     */
    void onClose(int code, String reason, boolean remote);

    /**
     * Receives a rejected start reply's result code, or -9998 when the connection reports an
     * exception.
     */
    void onError(int code);
}
