/*
 * Byte-level helpers: SHA-256 of a UTF-8 string, AES/CBC/PKCS5Padding encryption with a
 * caller-supplied key, and hex-to-byte parsing. Unlike CryptoHelper, these methods throw their
 * checked exceptions instead of returning a marker. The 32-byte digest from sha256 is a valid
 * AES-256 key length for aesEncrypt.
 */
package com.pritafen.indussdk.utils;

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

public class EncryptionHelper {

    /**
     * sha256 hashing function
     */
    public byte[] sha256(String passstr) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The text is encoded as UTF-8 explicitly, so the same string hashes to the same 32-byte
        // digest on any device.
        md.update(passstr.getBytes("UTF-8"));
        byte[] digest = md.digest();
        return digest;
    }

    /**
     * aes encrypt algorithm (CBC with an all-zero IV)
     */
    public byte[] aesEncrypt(byte[] data, byte[] key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

        byte[] newIv = new byte[16];

        IvParameterSpec iv = new IvParameterSpec(newIv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);
        // PKCS5 padding always adds 1 to 16 bytes, so 20 bytes in gives 32 out, and exactly 16 in
        // also gives 32.
        byte[] pass_enc_bytes = cipher.doFinal(data);//encryption
        return pass_enc_bytes;
    }

    /**
     * hex to bytes
     */
    public byte[] hexToBytes(String s) {
        int len = s.length();
        // len / 2 rounds down, so an odd-length string loses its last character: "ABC" gives
        // {0xAB}.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < data.length; i++) {
            int index = i * 2;
            // Integer.parseInt with radix 16 accepts both letter cases and throws
            // NumberFormatException on a non-hex pair. The byte cast keeps the low 8 bits, so "FF"
            // becomes 255 and then -1.
            data[i] = (byte) Integer.parseInt(s.substring(index, index + 2), 16);
        }
        return data;
    }
}
