/*
 * Holds one TCP connection, opened in the constructor, together with its line-based writer and
 * reader, which subclasses use directly. sendCommand sends one request line and returns one reply
 * line, logging both with their lengths. close shuts the writer, reader and socket in that order
 * and logs errors instead of throwing them.
 */
package kr.telvimex.hcecard.comm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import kr.telvimex.tcohce.Util.AppLogger;

public class SocketClient {
    protected Socket socket;
    protected PrintWriter writer;
    protected BufferedReader reader;

    /**
     * connect throws if the connection is not made within connectTimeoutMillis. setSoTimeout makes
     * each read throw after readTimeoutMillis without data; zero waits indefinitely.
     */
    public SocketClient(String ipAddress, int port, int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        this.socket = new Socket();
        this.socket.connect(new InetSocketAddress(ipAddress,port),connectTimeoutMillis);
        this.socket.setSoTimeout(readTimeoutMillis);
        this.socket.setTcpNoDelay(true);
        this.writer =  new PrintWriter(socket.getOutputStream(), true);
        this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }

    public String sendCommand(String request) throws IOException {
        AppLogger.debug("SND >>> [%s] [%d]", request, request.length());
        writer.println(request);
        writer.flush();
        // Returns null when the server closes the stream before sending a line.
        String rec = reader.readLine();
        if (rec != null) AppLogger.debug("REV <<< [%s] [%d]", rec, rec.length());
        return rec;
    }

    public void close() {
        try {
            writer.close();
            reader.close();
            socket.close();
        }catch (Exception e){
            AppLogger.error(e);
        }
    }

}
