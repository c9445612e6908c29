package kr.telvimex.tcohce.Util;

/**
 * Byte and hex helpers of the card module. Integers are 4 bytes, big-endian; hex is upper case.
 */
public final class ByteUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String BytesToHexString(byte[] data) {
        if (data == null) return null;
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[i * 2] = HEX[(data[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[data[i] & 0x0F];
        }
        return new String(out);
    }

    /** Null for null input or an odd length or a non-hex character. */
    public static byte[] HexStringtoBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) return null;
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) return null;
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    public static byte[] intToByteArray(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /** Eight hex characters. */
    public static String intToHexString(int value) {
        return BytesToHexString(intToByteArray(value));
    }

    /** Big-endian value of up to 4 bytes. */
    public static int ByteArrayToInt(byte[] data) {
        int value = 0;
        for (byte b : data) value = (value << 8) | (b & 0xFF);
        return value;
    }

    /** The first length bytes of data followed by the two bytes of status. */
    public static byte[] setShort(byte[] data, short length, short status) {
        byte[] out = new byte[length + 2];
        System.arraycopy(data, 0, out, 0, length);
        out[length] = (byte) (status >> 8);
        out[length + 1] = (byte) status;
        return out;
    }

    public static boolean arrayCompare(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        if (a == null || b == null || a.length < aOffset + length || b.length < bOffset + length) return false;
        for (int i = 0; i < length; i++) {
            if (a[aOffset + i] != b[bOffset + i]) return false;
        }
        return true;
    }

    public static byte[] addBytes(byte[] data, byte first, byte second) {
        byte[] out = new byte[data.length + 2];
        System.arraycopy(data, 0, out, 0, data.length);
        out[data.length] = first;
        out[data.length + 1] = second;
        return out;
    }
}
