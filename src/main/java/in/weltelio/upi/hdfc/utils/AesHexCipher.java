/*
 * Converts between hex text and bytes, and uses those conversions to AES-encrypt a string into
 * uppercase hex and to decrypt hex back into a string, with the key also given as hex. Crypto and
 * hex errors are caught and printed. Encryption then returns "0", and decryption returns a
 * pipe-separated run of NA fields.
 */
package in.weltelio.upi.hdfc.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AesHexCipher {
    private static final char[] HEX_DIGITS =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
                    'D', 'E', 'F'};

    /**
     * Each pair of characters becomes one byte, high nibble first. For "ABC" the length is 3, so
     * the array gets 2 bytes: 'A' fills byte 0 as 0x0A and "BC" gives 0xBC. A non-hex character
     * makes hexDigitValue throw.
     */
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] result = new byte[(len + 1) / 2];
        int start = 0;
        int byteIndex = 0;
        // an odd-length string starts with a single low nibble
        if (len % 2 == 1) {
            result[byteIndex++] = (byte) hexDigitValue(hex.charAt(start++));
        }
        while (start < len) {
            int high = hexDigitValue(hex.charAt(start++));
            int low = hexDigitValue(hex.charAt(start++));
            result[byteIndex++] = (byte) (high << 4 | low);
        }
        return result;
    }

    private static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        int charIdx = 0;
        for (int i = 0, len = bytes.length + 0; i < len; ++i) {
            byte b = bytes[i];
            // The unsigned shift and the mask take the high nibble without sign extension.
            // (byte)0xF3 is -13, yet (b >>> 4) & 0xF is 15, so the pair written is "F3".
            chars[charIdx++] = HEX_DIGITS[(b >>> 4) & 0xF];
            chars[charIdx++] = HEX_DIGITS[b & 0xF];
        }
        return new String(chars);
    }

    private static int hexDigitValue(char c) {
        int rv;
        if (c >= '0' && c <= '9')
            rv = c - '0';
        else if (c >= 'A' && c <= 'F')
            rv = (c - 'A') + 10;
        else if (c >= 'a' && c <= 'f')
            rv = (c - 'a') + 10;
        else
            throw new IllegalArgumentException("Invalid hex digit: " + c);
        return rv;
    }

    public static String encryptToHex(String plainString, String keyHex) {
        String value = "0";
        try {
            SecretKeySpec key = new SecretKeySpec(hexToBytes(keyHex), "AES");
            // The bare "AES" transformation leaves mode and padding to the provider default, and
            // decryptFromHex asks for the same string, so the two must stay matched.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // getBytes() here and new String in decryptFromHex both use the platform default
            // charset.
            value = "" + bytesToHex(cipher.doFinal(plainString
                    .getBytes()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    public static String decryptFromHex(String cipheredHex, String keyHex) {
        String result;
        // a plain "MC06" response is passed through without decryption
        if (cipheredHex.equalsIgnoreCase("MC06")) {
            result = "MC06";
        } else {
            String value = "NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA";
            try {
                SecretKeySpec key = new SecretKeySpec(hexToBytes(keyHex), "AES");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, key);
                byte[] cp = cipher.doFinal(hexToBytes(cipheredHex));
                value = "" + new String(cp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            result = value;
        }
        return result;
    }
}
