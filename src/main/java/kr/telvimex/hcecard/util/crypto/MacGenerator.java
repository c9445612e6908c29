/*
 * Builds 4-byte MACs by packing fixed-width fields into a buffer, adding 0x80 and zeros where the
 * fields don't fill whole 8-byte blocks, encrypting it with DesCipher in CBC mode and copying 4
 * bytes from one cipher block. Each method copies only the leading bytes of each argument, so
 * longer arrays are cut short. Any failure, including too-short inputs or the empty array
 * DesCipher returns on error, ends in the catch and returns null.
 */
package kr.telvimex.hcecard.util.crypto;

import kr.telvimex.tcohce.Util.AppLogger;

public final class MacGenerator {
    // 6바이트 데이터에 0x80 패딩을 붙여 16바이트로 조합한 뒤 암호화한다.
    // 결과 4바이트를 리턴한다.
    public static byte[] generateShortMac(final byte[]dynamicDesKey,
                                          final byte[]appliedCardNumber,
                                          final byte[]cmdCode,
                                          final byte[]controlCode) {
        try {
            byte[]buffer = new byte[16];

            System.arraycopy(appliedCardNumber, 0, buffer, 0, 1);

            System.arraycopy(cmdCode, 0, buffer, 1, 1);

            System.arraycopy(controlCode, 0, buffer, 2, 4);

            // 6 field bytes + 0x80 + 9 zeros = 16 bytes, two DES blocks.
            buffer[6] = (byte)0x80;

            for (int i = 7; i < 16; ++i)
                buffer[i] = (byte)0x00;

            DesCipher cipher = new DesCipher(dynamicDesKey);
            byte[] encrypted = cipher.encrypt(buffer);

            byte[] mac = new byte[4];

            // Takes the first cipher block, which under CBC depends only on buffer bytes 0 to 7.
            System.arraycopy(encrypted, 0, mac, 0, 4);

            return mac;
        }
        catch (Exception ex) {
            AppLogger.error(ex);

            return null;
        }
    }

    // extraData가 없으면 16바이트, 있으면 52바이트를 덧붙이고 0x80 패딩하여 72바이트로 조합한다.
    // 마지막 블록의 앞 4바이트를 리턴한다.
    public static byte[] generateDataMac(final byte[]dynamicDesKey,
                                         final byte[]headData,
                                         final byte[]bodyData,
                                         final byte[]tailData,
                                         final byte[]extraData) {
        try {
            byte[]buffer;

            // Without extraData the 16 field bytes fill two blocks exactly, so no 0x80 is added.
            if (extraData == null) {
                buffer = new byte[16];
                System.arraycopy(headData, 0, buffer, 0, 4);
                System.arraycopy(bodyData, 0, buffer, 4, 8);
                System.arraycopy(tailData, 0, buffer, 12, 4);
            }
            else {
                buffer = new byte[72];
                System.arraycopy(headData, 0, buffer, 0, 4);
                System.arraycopy(bodyData, 0, buffer, 4, 8);
                System.arraycopy(tailData, 0, buffer, 12, 4);
                System.arraycopy(extraData, 0, buffer, 16, 52);

                // 16 + 52 = 68 data bytes; 0x80 and 3 zeros bring the total to 72, a multiple of
                // 8.
                buffer[68] = (byte)0x80;

                for (int i = 69; i < 72; ++i)
                    buffer[i] = (byte)0x00;
            }

            DesCipher cipher = new DesCipher(dynamicDesKey);
            byte[] encrypted = cipher.encrypt(buffer);

            byte[] mac = new byte[4];

            // Offsets 8 and 64 start the last cipher block of the 16- and 72-byte buffers, the
            // block that chains in every input byte.
            if (extraData == null)
                System.arraycopy(encrypted, 8, mac, 0, 4);
            else
                System.arraycopy(encrypted, 64, mac, 0, 4);

            return mac;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // 결과 4바이트를 리턴한다.
    public static byte[] generateMidMac(final byte[]dynamicDesKey,
                                        final byte[]appliedCardNumber,
                                        final byte[]cmdCode,
                                        final byte[]controlCode) {
        try {
            byte[]buffer = new byte[16];

            // 8 + 4 + 4 = 16 bytes fill two blocks exactly, so no padding byte is written.
            System.arraycopy(appliedCardNumber, 0, buffer, 0, 8);

            System.arraycopy(cmdCode, 0, buffer, 8, 4);

            System.arraycopy(controlCode, 0, buffer, 12, 4);

            DesCipher cipher = new DesCipher(dynamicDesKey);
            byte[] encrypted = cipher.encrypt(buffer);

            byte[] mac = new byte[4];

            // Offset 8 is the last of the two cipher blocks.
            System.arraycopy(encrypted, 8, mac, 0, 4);

            return mac;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Long Mac값 생성
    // 22바이트 데이터에 0x80 패딩을 붙여 32바이트로 조합한 뒤 암호화한다.
    // 결과 4바이트를 리턴한다.
    public static byte[] generateLongMac(final byte[]dynamicDesKey,
                                         final byte[]cmdCode,
                                         final byte[]cardKindCode,
                                         final byte[]transTime,
                                         final byte[]transAmount,
                                         final byte[]merchantCode,
                                         final byte[]appliedCardNumber) {
        try {
            // 1 + 1 + 4 + 8 + 4 + 4 = 22 field bytes; 0x80 sits at index 22 and zeros run to 32,
            // four blocks.
            byte[]buffer = new byte[32];

            System.arraycopy(cmdCode, 0, buffer, 0, 1);

            System.arraycopy(cardKindCode, 0, buffer, 1, 1);

            System.arraycopy(transTime, 0, buffer, 2, 4);

            System.arraycopy(transAmount, 0, buffer, 6, 8);

            System.arraycopy(merchantCode, 0, buffer, 14, 4);

            System.arraycopy(appliedCardNumber, 0, buffer, 18, 4);

            buffer[22] = (byte)0x80;

            for (int i = 23; i < 32; ++i)
                buffer[i] = (byte)0x00;

            DesCipher cipher = new DesCipher(dynamicDesKey);
            byte[] encrypted = cipher.encrypt(buffer);

            byte[] mac = new byte[4];

            // Offset 16 is the third of the four cipher blocks, not the last one.
            System.arraycopy(encrypted, 16, mac, 0, 4);

            return mac;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
