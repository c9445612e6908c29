// Stand-in for the speech-recognition server that com.ralrozo.speech streams to (given by the
// caller as "host:port"; no such server can be had here): a WebSocket server on 127.0.0.1 that
// speaks the library's protocol (a JSON START message answered with {"result":1}, then binary
// frames of [last-flag byte][16-bit PCM]) and answers partial results while audio arrives and a
// final result at the last frame. Its "text" is computed from the audio it received: the length
// of the speech, its level and its voiced stretches, e.g. "1.60s speech, 2 voiced parts, level -18.2 dBFS".
package com.garmetro.map.standin.speech;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class SpeechServer extends WebSocketServer {

    /** What one connection has received so far. */
    static final class Session {
        boolean started;
        long samples;
        double sumSquares;
        int voicedParts;
        boolean inVoice;
        int framesSincePartial;
    }

    private final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    private SpeechServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
    }

    /** Starts a server on a free port of 127.0.0.1; address() gives the "host:port" for setAddress. */
    public static SpeechServer startServer() throws InterruptedException {
        SpeechServer server = new SpeechServer();
        server.setReuseAddr(true);
        server.start();
        server.started.await(10, TimeUnit.SECONDS);
        return server;
    }

    public String address() {
        return "127.0.0.1:" + getPort();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        sessions.put(conn, new Session());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sessions.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn != null) sessions.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Session s = sessions.get(conn);
        JSONObject json = JSON.parseObject(message);
        JSONObject reply = new JSONObject();
        if (s != null && "START".equals(json.getString("cmd")) && json.getString("productcode") != null) {
            s.started = true;
            reply.put("result", 1);
        } else {
            reply.put("result", -1);
        }
        conn.send(reply.toJSONString());
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer frame) {
        Session s = sessions.get(conn);
        if (s == null || !s.started || !frame.hasRemaining()) return;
        boolean last = frame.get() == 1;
        int frameSamples = 0;
        double frameSquares = 0;
        while (frame.remaining() >= 2) {
            int lo = frame.get() & 0xFF;
            int hi = frame.get();
            short v = (short) ((hi << 8) | lo);
            double d = v / 32768.0;
            frameSquares += d * d;
            frameSamples++;
        }
        s.samples += frameSamples;
        s.sumSquares += frameSquares;
        boolean voiced = frameSamples > 0 && 10 * Math.log10(frameSquares / frameSamples + 1e-12) > -40;
        if (voiced && !s.inVoice) s.voicedParts++;
        s.inVoice = voiced;
        s.framesSincePartial++;
        JSONObject reply = new JSONObject();
        if (last) {
            reply.put("rcode", 1);
            reply.put("result", describe(s));
            conn.send(reply.toJSONString());
        } else if (s.framesSincePartial >= 3 && s.samples > 0) {
            s.framesSincePartial = 0;
            reply.put("rcode", 2);
            reply.put("result", describe(s));
            conn.send(reply.toJSONString());
        }
    }

    static String describe(Session s) {
        double seconds = s.samples / 16000.0;
        double level = s.samples == 0 ? -120 : 10 * Math.log10(s.sumSquares / s.samples + 1e-12);
        return String.format(Locale.US, "%.2fs speech, %d voiced part%s, level %.1f dBFS",
                seconds, s.voicedParts, s.voicedParts == 1 ? "" : "s", level);
    }
}
