/*
 * Static helpers for building integer ranges and converting between numbers, hex text and byte
 * arrays.
 */
package tw.com.wellaria.lt20;

import java.math.BigInteger;

public class Utils {

    public static Integer[] getIntArray(int start, int end) {
        // The range is inclusive at both ends: start 2, end 5 gives {2, 3, 4, 5}, and end one
        // below start gives an empty array.
        Integer[] result = new Integer[end - start + 1];
        for (int i = start; i <= end; i++) {
            result[i - start] = i;
        }
        return result;
    }

    /**
     * Parses a decimal string; a negative value is turned into its unsigned
     * two's complement form of the given bit width.
     */
    public static BigInteger parseBigIntegerPositive(String v, int bits) {
        BigInteger bi = new BigInteger(v);
        // Example with bits 8: "-1" becomes -1 + 256 = 255; values of zero or more are returned
        // unchanged.
        if (bi.compareTo(BigInteger.ZERO) < 0)
            bi = bi.add(BigInteger.ONE.shiftLeft(bits));
        return bi;
    }

    public static String toHex(String arg) {
        // Signum 1 reads the bytes as unsigned, so "AB" gives "4142". The pad width is two
        // digits per byte.
        return String.format("%0" + arg.getBytes().length * 2 + "x", new BigInteger(1, arg.getBytes()));
    }

    public static String toHex(byte p) {
        final String HEXES = "0123456789ABCDEF";
        final StringBuilder hex = new StringBuilder(2);
        // The high and low nibbles index the digit table, so byte 0x3C gives "3C" and byte -1
        // gives "FF", since masking drops the sign extension.
        hex.append(HEXES.charAt((p & 0xF0) >> 4)).append(HEXES.charAt((p & 0x0F)));
        return hex.toString();

    }

    public static byte[] HexToByte(String hex) {
        return new BigInteger(hex, 16).toByteArray();
    }

    private static String hexToASCII(String hexValue) {
        StringBuilder output = new StringBuilder("");
        for (int i = 0; i < hexValue.length(); i += 2) {
            if ((i + 2) <= hexValue.length()) {
                String str = hexValue.substring(i, i + 2);
                output.append((char) Integer.parseInt(str, 16));
            }
        }
        return output.toString();
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of characters forms one byte, high digit first, so "1F" gives 0x1F; the
            // string is read two characters at a time.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
