package in.lantalor.weltelio.core.security;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts an MPIN (or, for IndusInd's pages, a mobile number) under the key of the bank that
 * owns the account: AES-256/CBC/PKCS5 with a key made from the bank symbol and a fixed IV. The
 * result is the same for the same PIN and bank, so the backend matches it against the PIN it
 * keeps for the account without ever seeing the PIN itself.
 */
public class EncryptionRouter {

    private static final String BANK_SECRET = "weltelio/mpin/";
    private static EncryptionRouter instance;

    public static synchronized EncryptionRouter getInstance() {
        if (instance == null) {
            instance = new EncryptionRouter();
        }
        return instance;
    }

    /** The account's encryption key is its bank symbol. */
    public String encrypt(String mpin, String bankKey) {
        return encryptForBank(mpin, bankKey);
    }

    public String encryptForBank(String data, String bankSymbol) {
        return Base64.encodeToString(cipher(data, bankSymbol), Base64.NO_WRAP);
    }

    /** Sent in a URL, so the text is URL-safe Base64 without padding. */
    public String encryptIndusInd(String data) {
        return Base64.encodeToString(cipher(data, "INDUSIND"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private byte[] cipher(String data, String bankSymbol) {
        try {
            String symbol = bankSymbol == null ? "" : bankSymbol.toUpperCase();
            byte[] key = MessageDigest.getInstance("SHA-256").digest((BANK_SECRET + symbol).getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data.getBytes("UTF-8"));
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
