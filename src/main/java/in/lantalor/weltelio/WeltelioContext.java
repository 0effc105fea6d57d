package in.lantalor.weltelio;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import in.lantalor.weltelio.views.core.CryptoUtils;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

/**
 * The application. Holds the app context for static users and the secret key that encrypts the
 * secure preferences: the app PIN's key once the PIN screen sets it, before that (during
 * registration, when no PIN exists yet) a key derived from the device's id.
 */
public class WeltelioContext extends Application {

    private static Context appContext;
    private SecretKey secretKey;
    private long sessionStart;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public SecretKey getSecretKey() {
        if (secretKey == null) {
            try {
                String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                secretKey = CryptoUtils.deriveKey((getPackageName() + deviceId).toCharArray());
            } catch (GeneralSecurityException e) {
                Log.e("WELTELIO", "Key derivation failed", e);
            }
        }
        return secretKey;
    }

    public void setSecretKey(SecretKey secretKey) {
        this.secretKey = secretKey;
    }

    public void markSessionStart() {
        sessionStart = System.currentTimeMillis();
    }

    /** Whether the app PIN was given (or set) in this process; home sends links and notifications to the PIN first till then. */
    public boolean isSessionStarted() {
        return sessionStart != 0;
    }
}
