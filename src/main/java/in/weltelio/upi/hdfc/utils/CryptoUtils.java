/*
 * Static helpers that hash a string with SHA-256, encrypt bytes with AES in CBC mode, and turn hex
 * text into bytes.
 */
package in.weltelio.upi.hdfc.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {
    /**
     * Hashes the UTF-8 bytes of s and returns the 32-byte digest; checked exceptions go to the
     * caller.
     */
    public static byte[] sha256(String s) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(s.getBytes("UTF-8"));
        return md.digest();
    }

    /**
     * PKCS5 padding always adds 1 to 16 bytes, so 20 plaintext bytes give 32 ciphertext bytes and
     * 32 give 48. The key must be 16, 24 or 32 bytes long, or init throws InvalidKeyException.
     */
    public static byte[] aesCbcEncrypt(byte[] plaintext, byte[] key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        // all-zero IV
        byte[] iv = new byte[16];
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(plaintext);
    }

    public static byte[] hexToBytes(String hexString) {
        // Integer division drops an odd trailing character, so "ABC" yields the single byte 0xAB.
        // A non-hex pair makes parseInt throw NumberFormatException.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int index = i * 2;
            bytes[i] = (byte) Integer.parseInt(hexString.substring(index, index + 2), 16);
        }
        return bytes;
    }
}
