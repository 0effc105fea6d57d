package in.lantalor.weltelio.core.security;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC/PKCS5 for the API transport and for values kept at rest.
 * The transport key is shared with the backend: a request's encrypted_api_params and a response
 * body are Base64 of (16-byte random IV followed by the cipher text). The alternate key encrypts
 * local columns with a fixed IV, so the same text always gives the same cipher text and stored
 * values can be matched by their encrypted form.
 */
public class AesHelper {

    private static final String TRANSPORT_SECRET = "weltelio/api/v10/transport";
    private static final String ALT_SECRET = "weltelio/local/beneficiaries";

    private static SecretKeySpec key(String secret) throws GeneralSecurityException {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.getBytes()), "AES");
    }

    public static String encrypt(Context context, String plainText) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(TRANSPORT_SECRET), new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A body that is not our cipher text (too short, wrong key, bad padding) raises
     * IllegalArgumentException, which the client reports as a server error.
     */
    public static String decrypt(Context context, byte[] data) throws UnsupportedEncodingException {
        if (data == null || data.length < 32) {
            throw new IllegalArgumentException("Not an encrypted message");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key(TRANSPORT_SECRET), new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot decrypt message", e);
        }
    }

    public static String encryptWithAltKey(String plainText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(ALT_SECRET), new IvParameterSpec(new byte[16]));
            return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns null when the value was not written by encryptWithAltKey. */
    public static String decryptWithAltKey(String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key(ALT_SECRET), new IvParameterSpec(new byte[16]));
            return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), "UTF-8");
        } catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
    }
}
