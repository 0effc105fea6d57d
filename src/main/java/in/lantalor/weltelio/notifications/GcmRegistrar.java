package in.lantalor.weltelio.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.moengage.push.PushManager;

import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.b.AnalyticsTracker;
import in.lantalor.weltelio.views.core.SessionManager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmRegistrar {
    private Context context;
    private GoogleCloudMessaging gcm;
    private String registrationId;
    private String userId;
    private RegistrationListener listener;

    private GcmRegistrar() {

    }

    /**
     * Factory method for creating an instance of GcmRegistrar
     */
    public static GcmRegistrar create(Context context) {
        GcmRegistrar registrar = new GcmRegistrar();
        registrar.context = context;
        return registrar;
    }

    public void register(String userId, boolean forceRegister) {
        gcm = GoogleCloudMessaging.getInstance(context);

        SharedPreferences prefManager = context.getSharedPreferences("in.lantalor.weltelio", Context.MODE_PRIVATE);
        registrationId = prefManager.getString("WELTELIO_GCM_REG_ID","");

        int version = prefManager.getInt("__g_pp_l_r", 0);

        if(TextUtils.isEmpty(userId)) {
            this.userId = SessionManager.getInstance(context).getString("lsuqnkqnRG");
        } else {
            this.userId = userId;
        }

        if(registrationId.isEmpty() || version != getAppVersionCode() || forceRegister) {
            registerWithGcm();
        } else { // it's already registered all we need to do is to perform the post registration action
            Log.i("WELTELIO", "GCM registration id is obtained from cache.");
            refreshPushToken(registrationId);
            if (listener != null) {
                listener.onRegistrationComplete();
            }
            /** Helpshift Code Start  **/
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                com.helpshift.a_2.a(context, registrationId);
            }
            /** Helpshift Code End**/

        }

        initTrackers();
    }

    /* Passes stored session values to the tracking library */
    private void initTrackers() {
        com.c.a.a_2.a(SessionManager.getInstance(context).getString("pQbybbQ7ss"));
        com.c.a.a_2.b(SessionManager.getInstance(context).getString("UqlhZ6zMFv"));
    }

    private int getAppVersionCode() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            return packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public void setListener(RegistrationListener listener) {
        this.listener = listener;
    }

    public static interface RegistrationListener {
        public void onRegistrationComplete();
    }

    private void refreshPushToken(final String token) {
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... voids) {
                try{
                    PushManager.a().a(context,token);
                }catch(Exception e){
                    Log.e("WELTELIO","Error while refreshing GCM token for MoEngage",e);
                }
                return null;
            }
        }.execute();

    }

    private void registerWithGcm() {

        new AsyncTask<Void, Void, String>(){
            final JSONObject payload = new JSONObject();
            @Override
            protected String doInBackground(Void... voids) {
                return doRegister(voids);

            }

            @Override
            protected void onPostExecute(String s) {
                onTokenReceived(s);
            }

            protected String doRegister(Void... voids) {
                String regId = "";
                try {
                    regId = gcm.register("YOUR_GCM_SENDER_ID");
                    JSONObject deviceDetails = new JSONObject();
                    deviceDetails.put("id",Build.ID);
                    deviceDetails.put("manufacture",Build.MANUFACTURER);
                    deviceDetails.put("brand",Build.BRAND);
                    deviceDetails.put("device",Build.DEVICE);
                    deviceDetails.put("model",Build.MODEL);
                    deviceDetails.put("product",Build.PRODUCT);
                    deviceDetails.put("serial",Build.SERIAL);
                    deviceDetails.put("sdk",Build.VERSION.SDK_INT);
                    deviceDetails.put("hardware",Build.HARDWARE);
                    deviceDetails.put("board",Build.BOARD);
                    deviceDetails.put("fingerprint",Build.FINGERPRINT);
                    JSONObject userDevice = new JSONObject();
                    userDevice.put("registration_id",regId);
                    userDevice.put("platform","android");
                    userDevice.put("device_details",deviceDetails);
                    payload.put("user_device",userDevice);

                } catch (IOException e) {
                    AnalyticsTracker.getInstance(context).sendException(e);
                    Log.e("WELTELIO", "Error while registering with GCM", e);
                    return null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                boolean provisioned = true;
                try {
                    UserApi.provisionDevice(context, userId, payload);
                } catch (ApiException e) {
                    AnalyticsTracker.getInstance(context).sendException(e);
                    Log.e("WELTELIO","Could not register GCM",e);
                    provisioned = false;
                }
                PushManager.a().a(context, regId);

                if (!provisioned) {
                    return regId;
                }

                SharedPreferences prefs = context.getSharedPreferences("in.lantalor.weltelio", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("WELTELIO_GCM_REG_ID", regId);
                editor.putInt("__g_pp_l_r", getAppVersionCode());
                editor.apply();

                return regId;
            }

            protected void onTokenReceived(String regId) {

                registrationId = regId;
                /** Helpshift Code Start  **/
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    com.helpshift.a_2.a(context, registrationId);
                }
                /** Helpshift Code End**/

                if(listener != null) {
                    listener.onRegistrationComplete();
                }
            }
        }.execute();
    }
}
