/*
 * Encrypts text under a fresh random AES key per call and returns that key and the ciphertext
 * together as one uppercase hex string, which decrypt splits apart again. Both directions use
 * AES/CBC/PKCS5Padding with an IV that getIv builds identically every time, so only the key
 * travels with the data. Any failure, except a null input to decrypt, is rethrown wrapped in a
 * RuntimeException.
 */
package kr.telvimex.hcecard.util.crypto;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.telvimex.tcohce.Util.ByteUtil;

/**
 * AES Encoding
 *
 * 데이터에 랜덤 토큰을 생성하여 이를 키로 다시 암호화하는 시스템
 * 실제 저장된 데이터 ( 랜덤 토큰 + AES 랜덤 토큰으로 암호화된 데이터 )
 *
 */
public final class AesCipher {
    public static String encrypt(String plainText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // 랜덤 바이트를 생성한다.
            byte[] randomBytesBuffer = generateRandomBytes();

            // AesCipher에 대한 동적 키를 생성한다.
            Key randomKey = buildKey(randomBytesBuffer);

            AlgorithmParameterSpec ivSpec = getIv();

            cipher.init(Cipher.ENCRYPT_MODE, randomKey, ivSpec);

            // getBytes() here and new String in decrypt both use the platform default charset, so
            // a round trip relies on both sides having the same default.
            byte[] textToRead = plainText.getBytes();
            byte[] encrypted = cipher.doFinal(textToRead);

            // Layout is 32 hex characters of key followed by the ciphertext; e.g. a 3-byte text
            // pads to one 16-byte block, giving 32 + 32 = 64 characters.
            String encryptText = ByteUtil.BytesToHexString(randomBytesBuffer)
                    + ByteUtil.BytesToHexString(encrypted);

            return encryptText.toUpperCase();
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String decrypt(String encryptText) {
        // Null yields an empty string; input shorter than 32 characters makes substring throw,
        // which surfaces as a RuntimeException.
        if(encryptText == null) return "";

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // 원본 바이트중 32자는 AesCipher에 대한 키 정보이다.
            String encryptHeader = encryptText.substring(0, 32);
            String encryptBody = encryptText.substring(32);

            // AesCipher에 대한 동적 키를 생성한다.
            Key aesDynamicKey = buildKey(ByteUtil.HexStringtoBytes(encryptHeader));

            AlgorithmParameterSpec ivSpec = getIv();

            cipher.init(Cipher.DECRYPT_MODE, aesDynamicKey, ivSpec);

            return new String(cipher.doFinal(ByteUtil.HexStringtoBytes(encryptBody)));
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static AlgorithmParameterSpec getIv() throws UnsupportedEncodingException {
        return new IvParameterSpec("ForAppCardEncryp".getBytes("UTF-8"));
    }

    private static Key buildKey(byte[] keyBin) {
        try {
            return new SecretKeySpec(keyBin, "AES");
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static byte[] generateRandomBytes() {
        SecureRandom secureRandom = new SecureRandom();

        // 16 bytes gives an AES-128 key and exactly the 32 hex characters that decrypt strips off.
        byte[] bytes = new byte[16];
        secureRandom.nextBytes(bytes);

        return bytes;
    }
}
