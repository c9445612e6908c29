package kr.telvimex.hcecard.util.codec;

import kr.telvimex.hcecard.util.crypto.AesCipher;

/**
 * Push payloads of the card server arrive in the module's frame cipher, like its socket replies.
 */
public final class PushCodec {
    public static String decode(String payload) {
        return AesCipher.decrypt(payload);
    }
}
