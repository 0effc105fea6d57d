/*
 * Turns a password into an AES key, uses that key to encrypt and decrypt strings as Base64 text,
 * and hashes strings with SHA-256. The key from deriveKey is the one encrypt and decrypt expect.
 * Both cipher methods build the same fixed IV, so text from encrypt comes back through decrypt
 * under the same key. Failures are printed and reported as null for the cipher methods, or as an
 * empty string for the hash.
 */
package in.lantalor.weltelio.views.core;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

	public static SecretKey deriveKey(char[] passwordChars) throws NoSuchAlgorithmException,
			InvalidKeySpecException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] salt = "xlEU4qv}x';`[UnQ#e/5-@?kebTlrT>6$Q2.x)O(mt.dsf*ts-O*/5=RuXjldi*".getBytes();
		// The salt is a fixed literal, so a given password always yields the same key: 10 PBKDF2
		// iterations with a 256-bit output, which makes an AES-256 key.
		KeySpec spec = new PBEKeySpec(passwordChars, salt, 10, 256);
		return factory.generateSecret(spec);
	}

	/* Encrypt the plain text using the secret key */
	public static String encrypt(String plainText, SecretKey secretKey) {
		try {
			// The factory's key is rewrapped under the name AES so the cipher accepts its encoded
			// bytes.
			SecretKeySpec keySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV is the first 16 bytes (one AES block) of the literal's default-charset bytes;
			// decrypt must build the identical IV.
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(
					".dB[Z+-C4jGw[VQFgmN5)kuK}~Me{Z_#Bte499jH[E+#mHC5h2Zeqhu?8cl$ci'X"
							.getBytes(), 0, 16));
			cipher.getParameters();
			byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF8"));
			// NO_WRAP keeps the output on one line and matches the flag decrypt decodes with.
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/* Decrypt the encrypted text to plain text */
	public static String decrypt(String encrypted, SecretKey secretKey) {
		try {
			String asciiIV = ".dB[Z+-C4jGw[VQFgmN5)kuK}~Me{Z_#Bte499jH[E+#mHC5h2Zeqhu?8cl$ci'X";
			IvParameterSpec ivSpec = new IvParameterSpec(asciiIV.getBytes(), 0, 16);
			SecretKeySpec keySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			byte[] cipherText = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
			return new String(cipherText, "UTF8");
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Null stands for any cipher or padding failure, such as a different key or altered text;
		// callers see no exception.
		return null;
	}

	public static String sha256Base64(String input) {
		String hashedText = "";
		try {
			// The same literal deriveKey uses as salt is appended before hashing.
			input += "xlEU4qv}x';`[UnQ#e/5-@?kebTlrT>6$Q2.x)O(mt.dsf*ts-O*/5=RuXjldi*";
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			messageDigest.reset();
			hashedText = Base64.encodeToString(messageDigest.digest(input.getBytes("UTF8")),
					Base64.NO_WRAP);
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// This is empty when the digest or encoding failed.
		return hashedText;
	}
}
