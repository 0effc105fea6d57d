/*
 * Sends HTTP requests with the stored access token added to the query, reads the reply as text,
 * and recovers from token errors. sendRequest saves the target URL and body, posts or gets, and
 * when the reply is a JSON object carrying "error" it hands off to refreshAccessToken or
 * fetchAccessToken. Those methods post to token URLs from AppUtils, store the new access and
 * refresh tokens in SharedPreferences, and call sendRequest again on the saved URL and body. I/O
 * failures return "MC06" and failures while reading return an empty string. All three methods
 * share the instance fields, so calls running at once on one instance overwrite each other's
 * state.
 */
package com.pritafen.indussdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApiClient {
    /**
     * Supplies the preferences file. In fetchAccessToken it must also be an Activity, because it
     * is cast for runOnUiThread and SessionExpiredRunnable finishes it; any other context makes
     * that cast throw, and the outer catch turns that into an empty result.
     */
    Context context;
    /**
     * Each instance keeps its own last response stream. A failed request that skips assignment
     * leaves the previous stream here.
     */
    InputStream responseStream = null;
    /**
     * Shared by all three methods and rebuilt on every read, so a nested call replaces the
     * caller's copy.
     */
    StringBuilder responseBody;
    /**
     * Replaced on every call; nothing carries over from one request to the next.
     */
    HttpClient httpClient;


    /**
     * Each request method reloads this in private mode (0). refreshAccessToken reads it before
     * reloading, so a sendRequest must already have run on this instance.
     */
    SharedPreferences prefs;
    /**
     * Name of the preferences file and the keys for the current tokens; a missing token reads as
     * an empty string.
     */
    public static String PREFS_NAME = "TOKEN_API";
    public static String ACCESS_TOKEN_KEY = "ACCESS_TOKEN";
    public static String REFRESH_TOKEN_KEY = "REFERESH_TOKEN";

    String url;
    /**
     * Body of the last sendRequest. The token methods pass "T" as their own body and never write
     * this field, so a retry re-sends the original body.
     */
    String body;
    /**
     * True only while sendRequest handles an error other than invalid_token or invalid_grant. A
     * nested sendRequest that meets such an error again returns the body instead of refreshing a
     * second time.
     */
    private boolean repeating;

    /**
     * Leaves context null, and the request methods then throw NullPointerException.
     */
    public ApiClient() {
    }

    public ApiClient(Context context){
        this.context = context;
    }

    /**
     * processType is matched against POST and GET without regard to case; any other value sends
     * nothing, and the read below uses whatever responseStream already holds. bodyData and
     * processType must be non-null, because the first try does not catch NullPointerException.
     */
    public String sendRequest(String url, String processType, String bodyData) {

        try {
            prefs = context.getSharedPreferences(PREFS_NAME, 0);


            httpClient = new DefaultHttpClient();

            // Installs this TLS context's factory and a hostname verifier as process-wide
            // HttpsURLConnection defaults. DefaultHttpClient does not read those defaults and is
            // configured separately below.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{new PlatformDelegatingTrustManager()}, new SecureRandom());


            // Create a HostnameVerifier that checks the server hostname

            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
                    .getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new BrowserCompatibleRequestHostnameVerifier(this));


            // Create HttpParams
            HttpParams HttpParams = new BasicHttpParams();
            // Connect and read timeouts of 60000 ms (60 s). A timeout raises an IOException and so
            // yields "MC06".
            HttpConnectionParams.setConnectionTimeout(HttpParams, 60000);
            HttpConnectionParams.setSoTimeout(HttpParams, 60000);

            // This client, not the earlier one, sends POST requests, and its https socket factory
            // gets the X509 verifier.
            httpClient = new DefaultHttpClient(HttpParams);
            ((SSLSocketFactory) httpClient.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory())
                    .setHostnameVerifier(new BrowserCompatibleRequestX509HostnameVerifier(this));


            this.url = url;
            this.body = bodyData;
            // "T" marks a token request that goes out without an access token
            if(!bodyData.equalsIgnoreCase("T"))
                url = url+"?access_token="+prefs.getString(ACCESS_TOKEN_KEY, "");
            if (processType.equalsIgnoreCase("POST")) {

                HttpPost httpPost2 = new HttpPost(url);
                httpPost2.setEntity(new StringEntity(bodyData));
                httpPost2.setHeader("Content-type",
                        "application/json");


                HttpResponse reps = httpClient.execute(httpPost2);
                HttpEntity entity = reps.getEntity();
                // The stream stays open until the read loop after the try has consumed it.
                responseStream = entity.getContent();

            } else if (processType.equalsIgnoreCase("GET")) {
                // The GET branch replaces the client with a fresh one, so it runs without the
                // timeouts and verifier set above.
                httpClient = new DefaultHttpClient();

                HttpGet httpGet3 = new HttpGet(url);
                HttpResponse reps1 = httpClient.execute(httpGet3);
                HttpEntity entity = reps1.getEntity();
                responseStream = entity.getContent();

            }
        } catch (UnsupportedEncodingException e1) {
            // Encoding, protocol and TLS setup failures are only printed. Control then falls
            // through to the read, which uses a null or earlier stream.
            e1.printStackTrace();
        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
            // Only I/O failures return a code without reading a body.
            return "MC06";
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }


        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    responseStream, "UTF-8"), 8);
            responseBody = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                // Lines are joined back with "\n", so a non-empty body always ends in a newline.
                // The plain returns keep that form; the last return strips every newline.
                responseBody.append(line + "\n");
            }

            responseStream.close();
            try {

                // Looks at the first JSON value only to decide whether the body is an object.
                // Arrays and other values take the plain return, and text that fails to parse goes
                // to the catch.
                Object json = new JSONTokener(responseBody.toString()).nextValue();
                if (json instanceof JSONObject) {
                    JSONObject response = new JSONObject(responseBody.toString().replace("\n", ""));
                    // Picks a recovery step: invalid_token refreshes unless its description names
                    // an invalid refresh token, invalid_grant fetches a new token, and any other
                    // error refreshes once. getString throws when error_description is missing,
                    // which skips recovery and ends at the last return.
                    if(response.has("error")){
                        String error = response.getString("error");
                        String errorDescription = response.getString("error_description");
                        if(error.equalsIgnoreCase("invalid_token")){
                            if(!errorDescription.contains("Invalid refresh token")) {
                                return refreshAccessToken(AppUtils.refreshTokenUrl, "POST", "T", this.url);
                            }else{

                                // The result of this fetch is returned.
                                return fetchAccessToken(AppUtils.tokenUrl, "POST", "T", this.url);
                            }
                        }else if(error.equalsIgnoreCase("invalid_grant")){
                            return fetchAccessToken(AppUtils.tokenUrl,"POST","T",this.url);
                        }else if(!repeating){
                            // Example: a reply {"error":"server_error"} sets the flag and
                            // refreshes. If the re-sent request gets server_error again, the flag
                            // is still true, so that body is returned as text. The finally clears
                            // the flag even if the refresh throws.
                            repeating = true;
                            try {
                                return refreshAccessToken(AppUtils.refreshTokenUrl,"POST","T", this.url);
                            } finally {
                                repeating = false;
                            }
                        }
                    } else {

                        return responseBody.toString();
                    }


                } else {

                    return responseBody.toString();
                }
            } catch (JSONException e) {
                // Reached when parsing fails or a field read with getString is missing.
                e.printStackTrace();
            }

            return responseBody.toString().replace("\n", "");

        } catch (Exception e) {
            // Read failures, including the throw from a null stream, are logged and end in the
            // empty-string result.
            Log.e("Buffer Error", "Error converting result " + e.toString());
        }

        return "";
    }



    /**
     * Posts to the refresh URL with the stored refresh token attached. On success it stores the
     * new pair and re-sends the saved request. An error reply, a reply without access_token, or a
     * reply that is not an object falls back to fetchAccessToken. Transport failures and reading
     * work as in sendRequest.
     */
    public String refreshAccessToken(String url, String processType, String bodyData, String returnurl) {

        try {
            // Runs before prefs is reloaded below. For example, refresh URL U and stored token R
            // give U&refresh_token=R, and R is empty when no token is stored.
            url = url+"&refresh_token="+prefs.getString(REFRESH_TOKEN_KEY, "");

            prefs = context.getSharedPreferences(PREFS_NAME, 0);


            httpClient = new DefaultHttpClient();

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{new PlatformDelegatingTrustManager()}, new SecureRandom());


            // Create a HostnameVerifier that checks the server hostname

            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
                    .getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new BrowserCompatibleRefreshHostnameVerifier(this));

            HttpParams HttpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(HttpParams, 60000);
            HttpConnectionParams.setSoTimeout(HttpParams, 60000);

            httpClient = new DefaultHttpClient(HttpParams);
            ((SSLSocketFactory) httpClient.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory())
                    .setHostnameVerifier(new BrowserCompatibleRefreshX509HostnameVerifier(this));


            if (processType.equalsIgnoreCase("POST")) {

                HttpPost httpPost2 = new HttpPost(url);
                httpPost2.setEntity(new StringEntity(bodyData));
                httpPost2.setHeader("Content-type",
                        "application/json");


                HttpResponse reps = httpClient.execute(httpPost2);
                HttpEntity entity = reps.getEntity();
                responseStream = entity.getContent();

            } else if (processType.equalsIgnoreCase("GET")) {
                httpClient = new DefaultHttpClient();

                HttpGet httpGet3 = new HttpGet(url);
                HttpResponse reps1 = httpClient.execute(httpGet3);
                HttpEntity entity = reps1.getEntity();
                responseStream = entity.getContent();

            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
            return "MC06";
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }


        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    responseStream, "UTF-8"), 8);
            responseBody = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                responseBody.append(line + "\n");
            }

            responseStream.close();
            try {

                Object json = new JSONTokener(responseBody.toString()).nextValue();
                if (json instanceof JSONObject) {
                    JSONObject response = new JSONObject(responseBody.toString());

                    if(response.has("error")){
                        // The fetch result is returned here.
                        return fetchAccessToken(AppUtils.tokenUrl, "POST", "T", returnurl);

                    }else if(response.has("access_token")){
                        String accessToken = response.getString("access_token");
                        // getString throws when refresh_token is absent. That happens before
                        // anything is stored, so the raw reply is returned at the end.
                        String refereshToken = response.getString("refresh_token");

                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so the sendRequest below already reads the new access token. That
                        // re-send always uses POST, whatever method the original call used.
                        prefs.edit().putString(ACCESS_TOKEN_KEY, accessToken).apply();
                        prefs.edit().putString(REFRESH_TOKEN_KEY, refereshToken).apply();

                        // Repeat the original request with the new tokens
                        return sendRequest(returnurl, "POST", this.body);
                    }else{

                        return fetchAccessToken(AppUtils.tokenUrl, "POST", "T", returnurl);
                    }

                } else {

                    return fetchAccessToken(AppUtils.tokenUrl, "POST", "T", returnurl);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached after a JSON error. The raw refresh response is returned
            // with its newlines.
            return responseBody.toString();

        } catch (Exception e) {
            Log.e("Buffer Error", "Error converting result " + e.toString());
        }

        return "";
    }


    /**
     * Posts bodyData to the token URL. A reply with access_token stores both tokens and re-sends
     * the saved request to returnurl as POST. An error reply schedules SessionExpiredRunnable on
     * the UI thread and returns the raw error body. Any other object, or a reply that is not an
     * object, returns an empty string.
     */
    public String fetchAccessToken(String url, String processType, String bodyData, String returnurl) {


        try {
            prefs = context.getSharedPreferences(PREFS_NAME, 0);


            httpClient = new DefaultHttpClient();

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{new PlatformDelegatingTrustManager()}, new SecureRandom());


            // Create a HostnameVerifier that checks the server hostname

            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
                    .getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new BrowserCompatibleHostnameVerifier(this));

            HttpParams HttpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(HttpParams, 60000);
            HttpConnectionParams.setSoTimeout(HttpParams, 60000);
            httpClient = new DefaultHttpClient(HttpParams);
            ((SSLSocketFactory) httpClient.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory())
                    .setHostnameVerifier(new BrowserCompatibleX509HostnameVerifier(this));


            if (processType.equalsIgnoreCase("POST")) {

                HttpPost httpPost2 = new HttpPost(url);
                httpPost2.setEntity(new StringEntity(bodyData));
                httpPost2.setHeader("Content-type",
                        "application/json");


                HttpResponse reps = httpClient.execute(httpPost2);
                HttpEntity entity = reps.getEntity();
                responseStream = entity.getContent();

            } else if (processType.equalsIgnoreCase("GET")) {
                httpClient = new DefaultHttpClient();

                HttpGet httpGet3 = new HttpGet(url);
                HttpResponse reps1 = httpClient.execute(httpGet3);
                HttpEntity entity = reps1.getEntity();
                responseStream = entity.getContent();

            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
            return "MC06";
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }


        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    responseStream, "UTF-8"), 8);
            responseBody = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                responseBody.append(line + "\n");
            }

            responseStream.close();
            try {

                Object json = new JSONTokener(responseBody.toString()).nextValue();
                if (json instanceof JSONObject) {
                    JSONObject response = new JSONObject(responseBody.toString());
                    // After the runnable is scheduled, nothing returns here, so control falls
                    // through to the raw-body return.
                    if(response.has("error")){
                        ((Activity)context).runOnUiThread(new SessionExpiredRunnable(this));
                    }else if(response.has("access_token")){
                        String accessToken = response.getString("access_token");
                        // A missing refresh_token throws before either token is stored.
                        String refereshToken = response.getString("refresh_token");

                        // The tokens are stored before the re-send so that sendRequest adds the
                        // new access token.
                        prefs.edit().putString(ACCESS_TOKEN_KEY, accessToken).apply();
                        prefs.edit().putString(REFRESH_TOKEN_KEY, refereshToken).apply();

                        // Repeat the original request with the new tokens
                        return sendRequest(returnurl, "POST", this.body);
                    }else{

                        return "";
                    }

                } else {

                    return "";

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // Reached after a session-expired reply or a JSON error; the body keeps its newlines.
            return responseBody.toString();

        } catch (Exception e) {
            Log.e("Buffer Error", "Error converting result " + e.toString());
        }

        return "";
    }
}
