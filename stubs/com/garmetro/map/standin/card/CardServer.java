// Stand-in for the transit-card vendor's socket server (kr/telvimex/hcecard/Const/ServerConfig),
// which can't be reached here: a small line server on 127.0.0.1 that speaks the card module's frame
// protocol (one AesCipher-encrypted line each way; code, "0392", "0200", 4 spaces, hex payload;
// replies carry the response code at 12..16). It keeps the cards it issued (number, balance,
// counter, active) and answers perso (T008), balance (T010), session keys (T042), online charge
// (T004) and refund (T005), and takes the pay frames (P001/P002) uploaded after taps.
package com.garmetro.map.standin.card;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kr.telvimex.hcecard.util.crypto.AesCipher;

public final class CardServer {

    /** A card as the server holds it. */
    public static final class Card {
        public final String number;
        public final String cid;
        public int balance;
        public int counter;
        public boolean active = true;
        public final List<String> uploads = new ArrayList<>();

        Card(String number, String cid) {
            this.number = number;
            this.cid = cid;
        }
    }

    private static CardServer instance;

    private final ServerSocket socket;
    private final Map<String, Card> cards = Collections.synchronizedMap(new LinkedHashMap<String, Card>());
    private final Map<String, String> numbersByCid = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private CardServer(int port) throws Exception {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "card-standin-server");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Starts the server once (per class loader) on a free port of 127.0.0.1 and points the card
     * module's setting (System property tco.server.port, read when ServerConfig loads) at it.
     */
    public static synchronized CardServer start() {
        if (instance == null) {
            try {
                instance = new CardServer(0);
                System.setProperty("tco.server.host", "127.0.0.1");
                System.setProperty("tco.server.port", String.valueOf(instance.socket.getLocalPort()));
            } catch (Exception e) {
                throw new IllegalStateException("card stand-in server can't start", e);
            }
        }
        return instance;
    }

    public Card card(String number) {
        return cards.get(number == null ? null : number.toUpperCase(Locale.US));
    }

    /**
     * The session key of a card for one transaction counter, as the terminals' security module and
     * this server derive it: the first 16 bytes of SHA-256 over the card number and counter.
     */
    public static byte[] sessionKey(String cardNumber, int counter) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(
                    ("tco-standin:" + cardNumber.toUpperCase(Locale.US) + ":" + counter).getBytes(StandardCharsets.UTF_8));
            byte[] key = new byte[16];
            System.arraycopy(d, 0, key, 0, 16);
            return key;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                final Socket s = socket.accept();
                Thread t = new Thread(() -> serve(s), "card-standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
            PrintWriter out = new PrintWriter(c.getOutputStream(), true);
            String line = in.readLine();
            if (line == null) return;
            String plain = AesCipher.decrypt(line.trim());
            String code = plain.substring(0, 4);
            String body = plain.substring(16);
            String reply = handle(code, body);
            out.println(AesCipher.encrypt(reply));
            out.flush();
        } catch (Exception e) {
            // a broken request closes its connection
        }
    }

    private static String hex8(int v) {
        return String.format(Locale.US, "%08X", v);
    }

    private static String frame(String code, String rc, String payload) {
        return code + "0001" + "0000" + rc + payload;
    }

    private static String pad(String s, int len, char c) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < len) sb.append(c);
        return sb.substring(0, len);
    }

    private static String now() {
        return new SimpleDateFormat("ddHHmmss", Locale.US).format(new Date());
    }

    private static String terminal() {
        return "5354414E44494E31"; // this server's id as a terminal, 8 bytes
    }

    synchronized String handle(String code, String body) throws Exception {
        switch (code) {
            case "T008": { // personalise: a23 (128 bytes, the server card id) + a21 (8, device) + 4
                String a23 = body.substring(0, 256);
                String cid = new String(hexToBytes(a23), StandardCharsets.UTF_8).trim().replace("\u0000", "");
                String number = numbersByCid.get(cid);
                if (number == null) {
                    byte[] d = MessageDigest.getInstance("SHA-256").digest(("card:" + cid + ":" + cards.size()).getBytes(StandardCharsets.UTF_8));
                    number = "1010" + bytesToHex(d).substring(0, 12);
                    numbersByCid.put(cid, number);
                    cards.put(number, new Card(number, cid));
                }
                Card card = cards.get(number);
                card.active = true; // a card issued again (recovery) keeps the balance the server holds
                StringBuilder p = new StringBuilder(a23);
                p.append(number);              // 256..272 card number
                p.append("00");                // 272..274
                p.append("11");                // 274..276 center (HanPay)
                p.append(pad(cid.length() > 8 ? cid.substring(0, 8) : cid, 8, '0')); // 276..284
                p.append(hex8(card.counter));  // 284..292
                p.append("00      ");          // 292..300 holder
                p.append("1");                 // 300 lock: active
                p.append(pad("", 16, '0'));    // 301..317
                p.append(number);              // 317..333 sequence
                p.append(hex8(card.counter));  // 333..341 counter
                p.append("01");                // 341..343 protocol
                return frame(code, "0000", p.toString());
            }
            case "T010":
            case "T210": { // balance: card number (8 bytes)
                Card card = card(body.substring(0, 16));
                if (card == null) return frame(code, "1111", "");
                if (!card.active) return frame(code, "PE03", "");
                return frame(code, "0000", card.number + hex8(card.balance) + hex8(card.counter));
            }
            case "T042": { // session keys: card number (8) + first key index (4) + balance (4)
                Card card = card(body.substring(0, 16));
                if (card == null) return frame(code, "1111", "");
                if (!card.active) return frame(code, "PE03", "");
                int first = Integer.parseInt(body.substring(16, 24), 16);
                StringBuilder p = new StringBuilder(card.number).append(hex8(first)).append("0000000000");
                for (int i = 0; i < 4; i++) p.append(bytesToHex(sessionKey(card.number, first + i)));
                return frame(code, "0000", p.toString());
            }
            case "T004":   // online charge: number (16), next counter (8), balance (8), amount (8)
            case "T005": { // online refund, the same fields
                Card card = card(body.substring(0, 16));
                if (card == null || !card.active) return frame(code, "1111", "");
                int balance = Integer.parseInt(body.substring(24, 32), 16);
                int amount = Integer.parseInt(body.substring(32, 40), 16);
                boolean charge = code.equals("T004");
                int newBalance = charge ? balance + amount : balance - amount;
                if (amount <= 0 || newBalance < 0 || newBalance > 500000) return frame(code, "2222", "");
                card.balance = newBalance;
                card.counter = Integer.parseInt(body.substring(16, 24), 16);
                String fields = hex8(balance) + hex8(amount) + (charge ? "02" : "03") + terminal() + now() + hex8(newBalance);
                return frame(code, "0000", (charge ? "00" : "000") + fields);
            }
            case "P001":
            case "P002": { // a tap's pay frame: card (8), counter (4), balance (4), amount (4), ...
                Card card = card(body.substring(0, 16));
                if (card == null) return frame(code, "1111", "");
                card.counter = Integer.parseInt(body.substring(16, 24), 16);
                card.balance = Integer.parseInt(body.substring(24, 32), 16);
                card.uploads.add(body);
                return frame(code, "0000", "");
            }
            default:
                return frame(code, "1111", "");
        }
    }

    private static String bytesToHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.US, "%02X", x));
        return sb.toString();
    }

    private static byte[] hexToBytes(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        return out;
    }
}
