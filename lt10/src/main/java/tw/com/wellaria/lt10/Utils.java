/*
 * Static helpers for integer ranges, reading signed decimal text as unsigned BigIntegers, and
 * converting between strings, bytes and hex text.
 */
package tw.com.wellaria.lt10;

import java.math.BigInteger;

public class Utils {
    /**
     * Both ends are included: (3, 5) gives [3, 4, 5], and (3, 2) gives an empty array.
     */
    public static Integer[] getIntArray(int from, int to) {
        Integer[] data = new Integer[to - from + 1];
        for (int i = from; i <= to ; i++) {
            data[i - from] = i;
        }
        return data;
    }

    /**
     * Reads a negative value as its two's-complement pattern of bitLength bits by adding
     * 2^bitLength: ("-1", 8) gives 255, and ("5", 8) stays 5.
     */
    public static BigInteger parseBigIntegerPositive(String number, int bitLength){
        BigInteger val = new BigInteger(number);
        if (val.compareTo(BigInteger.ZERO) < 0){
            val = val.add(BigInteger.ONE.shiftLeft(bitLength));
        }
        return val;
    }

    public static String toHex(String arg) {
        // Encodes the bytes of the platform default charset, two digits a byte: "AB" gives "4142",
        // and "" gives "".
        byte[] bytes = arg.getBytes();
        if (bytes.length == 0) return "";
        // The fixed width keeps leading zero digits that BigInteger drops: a newline, byte 10,
        // gives "0a" rather than "a".
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }

    /**
     * Uppercase, always two digits, high nibble first: 26 gives "1A". The & 0x0f masks away sign
     * extension, so -1 gives "FF".
     */
    public static String toHex(byte arg) {
       return  ""+(("0123456789ABCDEF").charAt((arg >> 4) & 0x0f))+("0123456789ABCDEF").charAt(arg & 0x0f);
    }

    /**
     * Leading zeros are dropped and a sign byte may be added: "0001" gives {1}, "7F" gives {127},
     * and "FF" gives {0, -1}.
     */
    public static byte[] HexToByte(String data) {
        return new BigInteger(data, 16).toByteArray();
    }

    //Convert hex value to ascii here
    private static String hexToASCII(String hexValue)
    {
        StringBuilder output = new StringBuilder("");
        for (int i = 0; i < hexValue.length(); i += 2)
        {
            if(i + 2 <= hexValue.length())
                output.append((char) Integer.parseInt(hexValue.substring(i, i + 2), 16));
        }
        return output.toString();
    }

    /**
     * Needs an even length of hex digits only; each pair becomes one byte, so "1A" gives (1 << 4)
     * + 10 = 26, and a length-4 string gives 2 bytes.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }


}
