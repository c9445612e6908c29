package com.ralrozo.speech.sp;

import java.net.Socket;

/**
 * Creates the socket used by NetClient when SSL is enabled.
 */
public interface SSLSocketListener
{
    /**
     * Creates the SSL socket before connection of NetClient
     *
     * @return Socket
     */
    Socket onCreateSSLSocket() throws Exception;
}
