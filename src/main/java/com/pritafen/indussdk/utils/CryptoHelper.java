/*
 * Converts between byte arrays and uppercase hex text, and uses that to AES-encrypt and decrypt
 * strings with a hex-encoded key. encrypt turns the text into bytes, encrypts them with the
 * provider's default mode and padding for plain "AES", and returns the ciphertext as hex; decrypt
 * reverses the steps. Both turn the listed crypto exceptions and NullPointerException into a
 * return value of "0" instead of throwing. A bad hex digit in the key or the data still throws
 * IllegalArgumentException.
 */
package com.pritafen.indussdk.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {



    /**
     * The table is uppercase, so toHex always emits 'A' to 'F', while hexDigitValue also accepts
     * lowercase when parsing back.
     */
    private static final char[] hexDigits =
            {'0', '1', '2', '3', '4', '5', '6', '7',
                    '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Converts a hex digit into its integer value.
     */
    public static int hexDigitValue(char hex) {
        int value;

        if (hex >= '0' && hex <= '9') {
            // Each branch offsets from the start of its range. For example, 'C' gives 'C' - 'A' +
            // 10 = 12, and 'c' gives the same value.
            value = hex - '0';
        } else if (hex >= 'A' && hex <= 'F') {
            value = hex - 'A' + 10;
        } else if (hex >= 'a' && hex <= 'f') {
            value = hex - 'a' + 10;
        } else {
            throw new IllegalArgumentException(
                    "invalid hex digit '" + hex + "'");
        }
        return value;
    }

    /**
     * Serializes the given byte array into a hex string.
     */
    public static String toHex(byte[] data) {
        return toHexRange(data, 0, data.length);
    }

    /**
     * Serializes the given range of bytes into a hex string.
     */
    public static String toHexRange(byte[] bytes, int start, int len) {
        // Two output characters per input byte. The range start to start+len-1 must lie inside the
        // array, or indexing throws ArrayIndexOutOfBoundsException.
        char[] hexChars = new char[len * 2];
        for (int i = start, j = 0; i < start + len; i++) {
            byte b = bytes[i];
            // The unsigned shift plus the mask picks the high nibble even for negative bytes. For
            // example, (byte) 0xF3 gives index 15 and then 3, producing "F3".
            hexChars[j++] = hexDigits[(b >>> 4) & 0x0f];
            hexChars[j++] = hexDigits[b & 0x0f];
        }
        return new String(hexChars);
    }

    /**
     * Deserializes the given hex string to a byte array.
     */
    public static byte[] fromHex(String str) {
        int srcLen = str.length();
        // Odd lengths round up: "ABC" gets a 2-byte array.
        byte destLen[] = new byte[(srcLen + 1) / 2];

        int nibbleIndex = 0;
        // For an odd length, the first character alone becomes the first byte, as if a leading
        // zero were present: "ABC" gives 0x0A and then 0xBC. nibbleIndex then equals both the next
        // output index and the first unread character index.
        if ((srcLen % 2) == 1) {
            destLen[nibbleIndex++] =
                    (byte) hexDigitValue(str.charAt(0));
        }

        // i advances twice per pass, once in charAt(i++) and once in the loop update, so each pass
        // consumes two characters and fills one byte.
        for (int i = nibbleIndex; i < srcLen; i++) {
            int byteValue = hexDigitValue(str.charAt(i++)) << 4;
            byteValue |= hexDigitValue(str.charAt(i));
            destLen[nibbleIndex++] = (byte) byteValue;
        }
        return destLen;
    }

    public String encrypt(String data, String key) {
        String ret = "";
        try {
            // The key hex must decode to 16, 24 or 32 bytes. Any other length makes init throw
            // InvalidKeyException, and the method returns "0".
            SecretKeySpec aesKey = new SecretKeySpec(fromHex(key), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            // getBytes uses the platform default charset, as does new String in decrypt. A round
            // trip therefore only restores non-ASCII text when both ends share that charset.
            ret += toHex(cipher.doFinal(data.getBytes()));
            return ret + "";
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Real output always has an even number of hex characters (32 per AES block), so the
        // single character "0" cannot be mistaken for ciphertext.
        return "0";
    }

    public String decrypt(String encryptedData, String key) {
        String ret = "";
        // Any case of "MC06" is returned as uppercase "MC06" without decrypting; TxnStatusTask
        // treats that value as a timeout. A null input throws NullPointerException here, outside
        // the try, so it propagates to the caller.
        if (!encryptedData.equalsIgnoreCase("MC06")) {

        try {
            SecretKeySpec aesKey = new SecretKeySpec(fromHex(key), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, aesKey);
            // The ciphertext hex must decode to a whole number of 16-byte blocks, or
            // IllegalBlockSizeException occurs. A wrong key normally fails with
            // BadPaddingException. Both cases end in "0".
            ret += new String(cipher.doFinal(fromHex(encryptedData)));
            return ret + "";
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return "0";
        }
        else {
            ret = "MC06";

            return ret;
        }
    }
}
