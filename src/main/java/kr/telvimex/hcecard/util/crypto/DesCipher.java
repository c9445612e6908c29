/*
 * Wraps Triple DES in CBC mode without padding: the constructor expands the given key into a
 * DESede key and encrypt runs one CBC pass starting from the zero IV. Errors in either step go to
 * ErrorReporter instead of being thrown.
 */
package kr.telvimex.hcecard.util.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.telvimex.hcecard.util.ErrorReporter;

/*
    Triple DES (CBC, NoPadding) 암호화
*/
public final class DesCipher {
    private SecretKey key = null;
    private Cipher cipher = null;

    byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0};

    public DesCipher(byte[] skey) {
        try {
            byte[] btTk = new byte[24];

            if (skey.length == 24) {
                System.arraycopy(skey, 0, btTk, 0, 16);
                System.arraycopy(skey, 16, btTk, 16, 8);
            }
            else if (skey.length == 8) {
                btTk = new byte[8];
                System.arraycopy(skey, 0, btTk, 0, 8);
            }
            else {
                //triple DES에서는 24바이트를 사용하지만 16바이트 만으로도 triple DES가 수행됨
                System.arraycopy(skey, 0, btTk, 0, 16);
                // The first 8 bytes are copied into the third slot, so a 16-byte key K1K2 becomes
                // K1K2K1; a key shorter than 16 bytes throws here, leaving key and cipher null.
                System.arraycopy(skey, 0, btTk, 16, 8);
            }

            key = new SecretKeySpec(btTk, "DESede");

            cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        }
        catch (Exception e) {
            ErrorReporter.report(e, "DES");
        }
    }

    public final byte[] encrypt(byte[] inbuf) {
        byte[] bt = new byte[0];
        try {
            // 이 암호기는 CBC 모드를 사용함
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            // Calling init before each doFinal restarts the chain from the IV, so calls are
            // independent; with NoPadding, input that is not a multiple of 8 bytes makes this
            // throw and the empty array is returned.
            bt = cipher.doFinal(inbuf);
        }
        catch (Exception e) {
            ErrorReporter.report(e, "DES");
        }
        return bt;
    }
}
