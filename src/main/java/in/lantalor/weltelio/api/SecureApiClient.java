/*
 * Sends JSON requests over HTTPS to a backend and returns the response bodies as strings, with
 * most routes encrypting the payload and decrypting the reply. The main path runs from
 * postWithDefaults or postWithAccount, which add an account id and an optional funnel query, into
 * securePost. securePost wraps the payload in a signed envelope from buildSignedEncryptedParams,
 * posts it, decrypts the reply and, when asked, checks the server's auth_hash header against
 * computeSecureHash. The image uploads go through OkHttp with the same bundled trust store, and
 * postUnverified uses the platform's default trust. No state is held between calls apart from
 * values read from and written to SessionManager.
 */
package in.lantalor.weltelio.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import in.weltelio.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.ErrorMessages;
import in.lantalor.weltelio.b.AnalyticsTracker;
import in.lantalor.weltelio.core.security.AesHelper;
import in.lantalor.weltelio.views.core.SessionManager;

/**
 * Every member is static and keeps no fields, so each request opens a new connection and builds a
 * new SSL socket factory. Failures reach callers as ApiException, with code 1 for no network or
 * connection errors, 2 for timeouts and SSL errors, and 3 for server, decoding and security
 * errors.
 */
public class SecureApiClient {

    /**
     * Returns false for a null context instead of throwing, so callers without a context are
     * treated as offline.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isAvailable = false;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo can return null when no network is active, which the null check
            // below handles.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                isAvailable = true;
            }
        }
        return isAvailable;
    }

    public static HttpsURLConnection openSecureConnection(Context context, URL url)
            throws ApiException, IOException, KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {

        // The connectivity check runs before any socket is opened, so an offline device fails fast
        // with code 1 instead of waiting out the 25-second connect timeout.
        if (!isNetworkAvailable(context)) {
            throw new ApiException(ErrorMessages.networkErrorMessage, 1);
        }

        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // Pins trust to the bundled store, so server certificates are validated against its
        // entries rather than the system store.
        connection.setSSLSocketFactory(createTrustStoreSocketFactory(context));
        // Timeouts are in milliseconds: 25 seconds to connect and 150 seconds to wait for data on
        // each read.
        connection.setConnectTimeout(25000);
        connection.setReadTimeout(150000);
        return connection;
    }

    private static SSLSocketFactory createDefaultSocketFactory(Context context)
            throws KeyManagementException, NoSuchAlgorithmException {

        // Null trust managers leave certificate validation to the platform defaults
        SSLContext sc = SSLContext.getInstance("TLS");
        // A null SecureRandom in the other factory below means the provider's default is used, so
        // the only real difference between the two factories is the trust source.
        sc.init(null, null, new SecureRandom());
        return sc.getSocketFactory();
    }

    private static SSLSocketFactory createTrustStoreSocketFactory(Context context)
            throws IOException, KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {

        // The store is reloaded from resources on every call, so each connection pays for parsing
        // it again.
        KeyStore keyStore = loadTrustStore(context);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // The context is fixed to TLSv1.2, and null key managers mean no client certificate is
        // presented.
        SSLContext sc = SSLContext.getInstance("TLSv1.2");
        sc.init(null, trustManagers, null);
        return sc.getSocketFactory();
    }

    private static KeyStore loadTrustStore(Context context)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        InputStream inputStream = context.getResources().openRawResource(R.raw.weltelio_trust_store);
        // BKS is the Bouncy Castle keystore format that Android supports for raw-resource trust
        // stores, and the password passed to load must match the one the store was built with.
        KeyStore keyStore = KeyStore.getInstance("BKS");
        keyStore.load(inputStream, "longwindnorth".toCharArray());
        inputStream.close();
        return keyStore;
    }

    public static String encrypt(Context context, String data) {
        // The string is turned into bytes with the platform default charset and Base64-encoded
        // before it reaches AesHelper, so the cipher always sees ASCII text.
        return AesHelper.encrypt(context, Base64.encodeToString(data.getBytes(), Base64.NO_WRAP));
    }

    public static String decrypt(Context context, String data) throws UnsupportedEncodingException {

        // Reverses encrypt's layering: the outer Base64 is decoded to cipher bytes, AesHelper
        // decrypts them to a Base64 string, and the inner Base64 is decoded and read as UTF-8.
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which the callers
        // turn into internalServerErrorMessage.
        String decryptedData = AesHelper.decrypt(context, Base64.decode(data.getBytes(), Base64.NO_WRAP));
        return new String(Base64.decode(decryptedData.getBytes(), Base64.NO_WRAP), "UTF-8");
    }

    public static String postWithDefaults(final Context context, final String apiPath) throws ApiException {

        // Passing null lets postWithAccount create an empty JSON object, so the request body
        // carries only the account id.
        return postWithAccount(context, apiPath, null);
    }

    public static String postWithAccount(final Context context, final String apiPath, JSONObject jsonObject) throws ApiException {

        if (jsonObject == null)
            jsonObject = new JSONObject();

        // When a stored funnel value exists it is appended as a query string, so an apiPath of P
        // with value abc becomes P?funnel=abc, and the appended value is not URL-encoded.
        String referralCode = SessionManager.getInstance(context).getString("h4RlGkE623");
        String apiString = apiPath;

        if (!TextUtils.isEmpty(referralCode)) {
            apiString = apiString + "?funnel=" + referralCode;
        }

        try {
            // An account_id already set by the caller is kept; the session values are used only
            // when the field is missing or empty.
            if (TextUtils.isEmpty(jsonObject.optString("account_id", ""))) {
                // A stored one-shot value is used once and then cleared
                if (!TextUtils.isEmpty(SessionManager.getInstance(context).getString("^8wgp80$192gtrw!"))) {
                    jsonObject.put("account_id", SessionManager.getInstance(context).getString("^8wgp80$192gtrw!"));
                    SessionManager.getInstance(context).putString("^8wgp80$192gtrw!", "");
                } else {
                    // The fallback key is read without an emptiness check, so account_id may be
                    // sent empty when neither session value is set.
                    jsonObject.put("account_id", SessionManager.getInstance(context).getString("@894wjhbfwbjh!"));
                }
            }
        } catch (JSONException e) {
            // A JSON failure here is only printed, and the request still goes out with whatever
            // the object holds.
            e.printStackTrace();
        }

        String apiParams = jsonObject.toString();
        // Always asks securePost to verify the response hash when the server sends one.
        return securePost(context, apiString, apiParams, true);
    }

    public static String securePost(final Context context, final String apiPath,
                                    String apiParams, boolean checkResponseHash) throws ApiException {
        String response;

        try {
            URL url = new URL(apiPath);
            HttpsURLConnection connection = openSecureConnection(context, url);

            // The plaintext params are encrypted for the body, but the plaintext is also what gets
            // hashed into secure_hash, so the server can check the signature only after
            // decrypting.
            String encryptedApiParams = encrypt(context, apiParams);

            String requestBody = buildSignedEncryptedParams(context, apiParams, encryptedApiParams);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-type", "application/json");
            // Content-Length is taken from the default-charset byte count, while the body is
            // written as UTF-8. The two agree because the envelope holds only ASCII characters
            // (Base64, a hex UUID and digits) plus whatever the version tag contains.
            connection.setRequestProperty("Content-Length", Integer.toString(requestBody.getBytes().length));
            connection.setDoInput(true);
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            new StringEntity(requestBody, "UTF-8").writeTo(os);

            StringBuffer buffer = new StringBuffer();
            BufferedReader reader;
            String line;
            String newLine = System.getProperty("line.separator");

            // Reading the status first decides whether the body comes from the input stream or the
            // error stream, since getInputStream throws for error statuses.
            int status = connection.getResponseCode();

            if (status == 200) {

                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // Lines are joined with no separator, so a Base64 body that the server wraps over
                // several lines becomes one string before decoding.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                reader.close();
                String encryptedResponse = buffer.toString();
                response = decrypt(context, encryptedResponse);

                // Verification is skipped when checkResponseHash is false or the header is absent,
                // so only responses that carry auth_hash are checked.
                if (checkResponseHash && (connection.getHeaderField("auth_hash") != null)) {
                    // The response hash uses an empty nonce, so it is Base64(SHA-256(deviceHash +
                    // decrypted response)) and must match the server's computation byte for byte.
                    String localHash = computeSecureHash(context, "", response);
                    String serverHash = connection.getHeaderField("auth_hash");

                    if (!TextUtils.equals(serverHash, localHash)) {
                        Log.i("PAYAPP", "Server hash mismatch.");
                        EventLogger.getInstance(context).logEvent("auth_hash_mismatch");
                        // A mismatch is logged as an event and rejected even though the body
                        // decrypted successfully.
                        throw new ApiException(ErrorMessages.serverHashMismatchMessage, 3);
                    }
                }
            } else {
                // getErrorStream returns null when the server sent no body, and that case is
                // reported as a plain server error.
                InputStream errorStream = connection.getErrorStream();
                if (errorStream == null) {
                    throw new ApiException(ErrorMessages.serverErrorMessage, 3);
                }
                reader = new BufferedReader(new InputStreamReader(errorStream));
                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append(newLine);
                }
                // Error bodies are expected to be encrypted too, and the decrypted text is only
                // logged, never returned.
                Log.e("PAYAPP", decrypt(context, buffer.toString()));
                reader.close();
                throw new ApiException(ErrorMessages.serverErrorMessage, 3);
            }
        } catch (GeneralSecurityException e) {
            Log.e("PAYAPP", "Security exception during secure post", e);
            AnalyticsTracker.getInstance(context).sendException(e);
            throw new ApiException(ErrorMessages.serverErrorMessage, 3);
        } catch (SocketTimeoutException e) {
            Log.e("PAYAPP", "Timed out", e);
            AnalyticsTracker.getInstance(context).sendException(e);
            throw new ApiException(ErrorMessages.serverTimedOutMessage, 2);
        } catch (SSLException e) {
            Log.e("PAYAPP", "Interrupted.", e);
            AnalyticsTracker.getInstance(context).sendException(e);
            throw new ApiException(ErrorMessages.serverTimedOutMessage, 2);
        } catch (ConnectException e) {
            Log.e("PAYAPP", "IOException during secure post.", e);
            AnalyticsTracker.getInstance(context).sendException(e);
            throw new ApiException(ErrorMessages.networkErrorMessage, 1);
        } catch (IOException e) {
            Log.e("PAYAPP", "IOException during secure post.", e);
            AnalyticsTracker.getInstance(context).sendException(e);
            throw new ApiException(ErrorMessages.networkErrorMessage, 1);
        } catch (IllegalArgumentException e) {
            Log.e("PAYAPP", "Error while decoding response!" + e);
            throw new ApiException(ErrorMessages.internalServerErrorMessage, 3);
        }

        return response;
    }

    /**
     * The request body is sent as given, without encryption or a signed envelope, but a 200
     * response is still decrypted. Only GeneralSecurityException is caught here, so IOExceptions
     * from the connection or stream reach the caller directly.
     */
    public static String postPlain(Context context, String url, List<NameValuePair> nameValuePairs, String requestBody)
            throws ApiException, IOException {
        try {
            URL urlObject = new URL(url);
            HttpsURLConnection connection = openSecureConnection(context, urlObject);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-type", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            new StringEntity(requestBody, "UTF-8").writeTo(os);

            StringBuffer buffer = new StringBuffer();
            // The body is read before the status code, and getInputStream throws IOException for
            // error statuses, so the non-200 branch below is reached only by success-class
            // statuses other than 200.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            String newLine = System.getProperty("line.separator");

            while ((line = reader.readLine()) != null) {
                // Each line gets the platform line separator appended, so the decoded text must
                // tolerate trailing newlines.
                buffer.append(line).append(newLine);
            }
            reader.close();

            int status = connection.getResponseCode();
            String response;

            if (status == 200) {
                try {
                    response = decrypt(context, buffer.toString());
                } catch (IllegalArgumentException e) {
                    Log.e("PAYAPP", "Error while decoding response!" + e);
                    throw new ApiException(ErrorMessages.internalServerErrorMessage, 3);
                } catch (UnsupportedEncodingException e) {
                    Log.e("PAYAPP", "Error while decoding response!" + e);
                    throw new ApiException(ErrorMessages.internalServerErrorMessage, 3);
                }
                return response;
            } else {
                Log.e("PAYAPP", buffer.toString());
                throw new ApiException(ErrorMessages.serverErrorMessage, 3);
            }
        } catch (GeneralSecurityException e) {
            throw new ApiException(ErrorMessages.serverErrorMessage, 3);
        }
    }

    /**
     * Unlike the other routes this one relies on the platform's default trust (see
     * createDefaultSocketFactory) instead of the bundled store, and returns the body as received
     * without decrypting.
     */
    public static String postUnverified(Context context, URL url, String requestBody) throws ApiException, IOException {
        try {
            // The same fast offline check as openSecureConnection, repeated here because this
            // method opens its connection directly.
            if (!isNetworkAvailable(context)) {
                throw new ApiException(ErrorMessages.networkErrorMessage, 1);
            }

            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(createDefaultSocketFactory(context));
            connection.setConnectTimeout(25000);
            connection.setReadTimeout(150000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-type", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            new StringEntity(requestBody, "UTF-8").writeTo(os);

            StringBuffer buffer = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            String newLine = System.getProperty("line.separator");

            while ((line = reader.readLine()) != null) {
                buffer.append(line).append(newLine);
            }
            reader.close();

            int status = connection.getResponseCode();
            String response;

            if (status == 200) {
                try {
                    // buffer.toString cannot throw, so this branch simply returns the raw text,
                    // including the appended line separators.
                    response = buffer.toString();
                } catch (Exception e) {
                    Log.e("PAYAPP", "Error while delivering response!" + e);
                    throw new ApiException(ErrorMessages.internalServerErrorMessage, 3);
                }
                return response;
            } else {
                Log.e("PAYAPP", buffer.toString());
                throw new ApiException(ErrorMessages.serverErrorMessage, 3);
            }
        } catch (GeneralSecurityException e) {
            throw new ApiException(ErrorMessages.serverErrorMessage, 3);
        }
    }

    /**
     * Builds a two-part multipart form: the file as image/png under the name image, and a signed
     * envelope under the name data. In that envelope api_params holds the plaintext params, which
     * are also what gets hashed.
     */
    public static String uploadImage(Context context, String url, String apiParams, File imageFile) throws ApiException {

        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addPart(Headers.of("Content-Disposition", "form-data; name=\"image\"; filename=\"" + imageFile.getName() + "\""),
                        RequestBody.create(MediaType.parse("image/png"), imageFile))
                .addPart(Headers.of("Content-Disposition", "form-data; name=\"data\""),
                        RequestBody.create(MediaType.parse("application/json"), buildSignedParams(context, apiParams, apiParams)))
                .build();

        Request request = new Request.Builder().url(url).post(requestBody).build();
        String response;

        try {
            // A new OkHttpClient is built for each upload, using the socket factory built from the
            // bundled trust store. The body is read whatever the HTTP status, so an error page
            // reaches decrypt and usually fails there.
            response = new OkHttpClient.Builder().sslSocketFactory(createTrustStoreSocketFactory(context)).build().newCall(request).execute().body().string();
        } catch (IOException | GeneralSecurityException e) {
            Log.e("PAYAPP", "Security exception during secure post", e);
            AnalyticsTracker.getInstance(context).sendException(e);
            throw new ApiException(ErrorMessages.serverErrorMessage, 3);
        }

        try {
            // The reply is expected in the same encrypted format as securePost responses.
            return decrypt(context, response);
        } catch (IllegalArgumentException e) {
            Log.e("PAYAPP", "Error while decoding response!" + e);
            throw new ApiException(ErrorMessages.internalServerErrorMessage, 3);
        } catch (UnsupportedEncodingException e) {
            Log.e("PAYAPP", "Error while decoding response!" + e);
            throw new ApiException(ErrorMessages.internalServerErrorMessage, 3);
        }
    }

    /**
     * Identical to uploadImage apart from an extra doc_type form field that carries the given
     * string, labelled application/json.
     */
    public static String uploadImageWithDocType(Context context, String url, String apiParams, File imageFile, String docType) throws ApiException {

        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addPart(Headers.of("Content-Disposition", "form-data; name=\"image\"; filename=\"" + imageFile.getName() + "\""),
                        RequestBody.create(MediaType.parse("image/png"), imageFile))
                .addPart(Headers.of("Content-Disposition", "form-data; name=\"doc_type\""),
                        RequestBody.create(MediaType.parse("application/json"), docType))
                .addPart(Headers.of("Content-Disposition", "form-data; name=\"data\""),
                        RequestBody.create(MediaType.parse("application/json"), buildSignedParams(context, apiParams, apiParams)))
                .build();

        Request request = new Request.Builder().url(url).post(requestBody).build();
        String response;

        try {
            response = new OkHttpClient.Builder().sslSocketFactory(createTrustStoreSocketFactory(context)).build().newCall(request).execute().body().string();
        } catch (IOException | GeneralSecurityException e) {
            Log.e("PAYAPP", "Security exception during secure post", e);
            AnalyticsTracker.getInstance(context).sendException(e);
            throw new ApiException(ErrorMessages.serverErrorMessage, 3);
        }

        try {
            return decrypt(context, response);
        } catch (IllegalArgumentException e) {
            Log.e("PAYAPP", "Error while decoding response!" + e);
            throw new ApiException(ErrorMessages.internalServerErrorMessage, 3);
        } catch (UnsupportedEncodingException e) {
            Log.e("PAYAPP", "Error while decoding response!" + e);
            throw new ApiException(ErrorMessages.internalServerErrorMessage, 3);
        }
    }

    // UTC date and hour followed by a random UUID
    private static String generateNonce() {
        // yyyyMMddHH gives 10 digits in UTC, and the UUID adds 36 characters, so every nonce is 46
        // characters long, starts with the hour it was made and is unique per request.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHH", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String dateTime = dateFormat.format(new Date());
        UUID uuid = UUID.randomUUID();
        return dateTime + uuid.toString();
    }

    private static String buildSignedParams(Context context, String hashDataParams, String apiParams) throws ApiException {

        JSONObject jsonObject = new JSONObject();
        String requestNonce = generateNonce();

        try {
            jsonObject.put("nonce", requestNonce);
            jsonObject.put("api_params", apiParams);
            jsonObject.put("version", getVersionTag(context));
            // The hash covers the nonce and hashDataParams, not the api_params value as stored, so
            // callers pass the text the server will recompute the hash over.
            jsonObject.put("secure_hash", computeSecureHash(context, requestNonce, hashDataParams));
        } catch (JSONException e) {
            AnalyticsTracker.getInstance(context).sendException(e);
            Log.e("PAYAPP", "Exception raised", e);
            throw new ApiException(ErrorMessages.jsonFormatErrorMessage, 3);
        }

        String buildAPIParam = jsonObject.toString();
        return buildAPIParam;
    }

    private static String buildSignedEncryptedParams(Context context, String hashDataParams, String encryptedApiParams) throws ApiException {
        JSONObject jsonObject = new JSONObject();
        String requestNonce = generateNonce();

        try {
            jsonObject.put("nonce", requestNonce);
            // The same envelope as buildSignedParams, except that the payload goes under
            // encrypted_api_params and the hash still covers the plaintext hashDataParams.
            jsonObject.put("encrypted_api_params", encryptedApiParams);
            jsonObject.put("version", getVersionTag(context));
            jsonObject.put("secure_hash", computeSecureHash(context, requestNonce, hashDataParams));
        } catch (JSONException e) {
            AnalyticsTracker.getInstance(context).sendException(e);
            Log.e("PAYAPP", "Exception raised", e);
            throw new ApiException(ErrorMessages.jsonFormatErrorMessage, 3);
        }

        String buildAPIParam = jsonObject.toString();
        return buildAPIParam;
    }

    public static String getVersionTag(Context context) {
        String version = "a";

        if (context != null) {
            try {
                // The tag is "a" followed by the integer versionCode, for example "a57" for
                // versionCode 57. It stays just "a" when the context is null or the package lookup
                // fails.
                version = version + context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                /* ignore */
            }
        }

        return version;
    }

    // Base64 of SHA-256 over device hash, nonce and data
    public static String computeSecureHash(Context context, String nonce, String data) {
        // The device hash is always the first part of the string, so a request signature is tied
        // to this device. Requests use nonce then params, and responses use an empty nonce
        // followed by the body.
        String hashString = UserApi.deviceHash(context) + nonce + data;
        byte[] hash = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Encoding as UTF-8 makes the digest independent of the device's default charset, so
            // the server can reproduce it.
            digest.update(hashString.getBytes("UTF-8"));
            hash = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            AnalyticsTracker.getInstance(context).sendException(e);
            Log.e("PAYAPP", "Exception raised", e);
        } catch (UnsupportedEncodingException e) {
            AnalyticsTracker.getInstance(context).sendException(e);
            Log.e("PAYAPP", "Exception raised", e);
        }

        // SHA-256 yields 32 bytes, which Base64 without wrapping turns into a 44-character string.
        String secureHash = Base64.encodeToString(hash, Base64.NO_WRAP);
        return secureHash;
    }
}
