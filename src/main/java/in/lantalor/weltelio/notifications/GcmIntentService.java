package in.lantalor.weltelio.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import in.weltelio.R;
import in.lantalor.weltelio.api.SecureApiClient;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.b.AnalyticsTracker;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.db.ContactStore;
import in.lantalor.weltelio.db.NotificationModel;
import in.lantalor.weltelio.db.NotificationStore;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.bitmap.ContactPhotoLoader;
import in.lantalor.weltelio.views.contacts.ContactNameResolver;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.sdk.SdkActivity;
import in.lantalor.weltelio.views.utilities.UtilityCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("weltelio_gcm_intent_service");
    }

    public GcmIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(null == intent) {
            return;
        }
        try {
            NotificationModel model = parsePayload(intent.getExtras());
            if(null != model){
                handlePayload(model);
            }
        }catch(IllegalArgumentException ae){
            AnalyticsTracker.getInstance(this).sendException(ae);
            Log.e("WELTELIO", "Could not handle incoming notification.");
        }
        catch (NullPointerException ne) {
            Log.e("WELTELIO", "Null pointer exception",ne);
        }
    }

    private void handlePayload(NotificationModel message) {
        if(GeneralUtils.isSpecialUser(this)){
            if(message.isRead()){
                showNotification(message);
            }
            if(message.getType().equals("new_contact")) {
                addContact(message);
            }
            if(message.getType().equals("transaction_completed")){
                routeToActivity(message);
            }

            if(message.getType().equals("delete_contact")) {
                deleteContact(message);
            }

            if(message.getType().equals("util_clear_cache")) {
                clearCache();
            }
            if(message.getType().equals("chillrpay")){
                showPayNotification(message);
            }
        }
    }

    private void showPayNotification(NotificationModel message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

        builder.setContentText(message.getMessage(getResources()));
        builder.setContentTitle(message.getTitle(getResources()));
        builder.setSmallIcon(R.drawable.ic_notification_icon);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message.getMessage(getResources()));
        builder.setStyle(style);
        Bitmap bitmap = loadLargeIcon(message);
        builder.setLargeIcon(bitmap);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setAutoCancel(true);
        Intent resultIntent = new Intent(this, SdkActivity.class);
        String chillrpay_type = message.getExtra("chillrpay_type");
        String chillrpay_code = message.getExtra("chillrpay_code");
        resultIntent.putExtra("chillrpay_type", chillrpay_type);
        resultIntent.putExtra("chillrpay_code", chillrpay_code);
        resultIntent.setAction("intent_action_notification");
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Integer.valueOf(message.getExtra("notification_id_tag")), builder.build());
    }


    /* Send to activity via static routing */
    private void routeToActivity(NotificationModel model) {
        MessageHandler handler = MessageHandler.getInstance();

        if(null != handler.getActivity()) {
            Message msg = Message.obtain(handler);
            msg.obj = model;
            handler.sendMessage(msg);
        } else{  // fallback mechanism to send notification
            showNotification(model);
        }
    }

    private void showNotification(NotificationModel message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();


        if(!TextUtils.isEmpty(message.getSubtitle())) {
            builder.setContentText(message.getSubtitle());
            style.bigText(message.getSubtitle());
        } else {
            builder.setContentText(message.getMessage(getResources()));
            style.bigText(message.getMessage(getResources()));
        }


        if(!TextUtils.isEmpty(message.getCategory())) {
            builder.setContentTitle(message.getCategory());
            style.setBigContentTitle(message.getCategory());
        } else {
            builder.setContentTitle(message.getTitle(getResources()));
            style.setBigContentTitle(message.getTitle(getResources()));

        }
        builder.setSmallIcon(R.drawable.ic_notification_icon);

        builder.setStyle(style);
        Bitmap bitmap = loadLargeIcon(message);
        builder.setLargeIcon(bitmap);
        if(message.getType().equals("pay")) {
            builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/weltelio_receive_money"));
        } else {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        builder.setAutoCancel(true);
        if(null != message.getSound()) {
            bitmap = downloadBitmap(message.getSound());
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
        }
        Intent resultIntent = new Intent(this,CoreActivity.class);
        resultIntent.putExtra("notification_payload", message);
        resultIntent.setAction("intent_action_notification");
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, (int) System.currentTimeMillis(), resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Integer.valueOf(message.getExtra("notification_id_tag")), builder.build());

    }

    private Bitmap loadLargeIcon(NotificationModel notification) {
        Bitmap bitmap = null;
        if(notification.getType().equals("pay") || notification.getType().equals("request") | notification.getType().equals("upi_collect")) {
            String name = notification.getExtra("contact_name");
            String id  = notification.getExtra("requester");
            bitmap = downloadBitmap(UserApi.getPictureUrl(this,id,true));
            if(null == bitmap ){
                ContactPhotoLoader photoLoader = new ContactPhotoLoader(this);
                bitmap = photoLoader.getBitmap(id);
                if(null == bitmap){
                    bitmap = CoreUtils.createInitialsBitmap(name);
                }
            }
        } else {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.weltelio_badge);
        }
        return bitmap;
    }

    private NotificationModel parsePayload(Bundle extras) {
        NotificationModel model = new NotificationModel();
        for (String key: extras.keySet())
        {
            Object value = extras.get(key);
            Log.d("WELTELIO", String.format("%s %s (%s)", key,
                    value.toString(), value.getClass().getName()));
        }

        String type = extras.getString("request_type");
        String header = extras.getString("title");
        String bigText = extras.getString("message");

        if(null != type) {
            JSONObject payload = new JSONObject();
            boolean shouldHandle = true;
            try {
                payload.put("time", GeneralUtils.getCurrentTimestamp());
                payload.put("notification_id_tag",String.valueOf((int) System.currentTimeMillis()));
                switch (type) {
                    case "chillrpay":
                        payload.put("chillrpay_type",extras.getString("chillrpay_type"));
                        payload.put("chillrpay_code",extras.getString("chillrpay_code"));
                        payload.put("amount",extras.getString("amount"));
                        payload.put("title",extras.getString("msg"));
                        payload.put("message",extras.getString("msg"));
                        payload.put("merchant_name",extras.getString("merchant_name"));
                        break;
                    case "request":
                    case "upi_collect":
                    case "say_thanks":
                    case "pay":
                    case "recharge":
                    case "reminder":
                    case "split":
                    case "pay_status":
                        payload.put("amount", extras.getString("amount"));
                        payload.put("remarks", extras.getString("remarks"));
                        if(extras.containsKey("source")) {
                            payload.put("source", extras.getString("source"));
                        }
                        if(extras.containsKey("transaction_id")) {
                            payload.put("transaction_id", extras.getString("transaction_id"));
                        }
                        if(extras.containsKey("request_id")){
                            payload.put("request_id",extras.getString("request_id"));
                        }

                        if(payload.optString("source","").equals("near_me")) {
                            payload.put("contact_name", extras.getString("requester_name"));
                            payload.put("requester_uuid",extras.getString("requester_uuid"));
                        } else {
                            String msisdn = extras.getString("requester");
                            String name = ContactNameResolver.getInstance(this).resolveName(msisdn,msisdn);
                            payload.put("requester", msisdn);
                            payload.put("contact_name", name);
                        }

                        if("pay".equals(type)) {
                            model.setVisible(false);
                        }

                        if("pay_status".equals(type)) {
                            model.setVisible(false);
                            payload.put("trxn_status",extras.getString("trxn_status"));
                        }
                        if("recharge".equals(type)) {
                            model.setVisible(false);
                            payload.put("status",extras.getString("status"));
                        }
                        payload.put("action_data", extras.getString("action_data"));
                        model.setRead(true);
                        break;
                    case "info":
                        payload.put("message",extras.getString("message"));
                        payload.put("url",extras.getString("url"));
                        payload.put("action_data",extras.getString("action_data"));
                        payload.put("title",extras.getString("title"));
                        if(!TextUtils.isEmpty(extras.getString("big_picture")))
                          model.setSound(extras.getString("big_picture"));
                        model.setRead(true);
                        break;
                    case "transaction_completed":
                        payload.put("json_data",extras.getString("json_data"));
                        payload.put("notification_for",extras.getString("notification_for"));
                        payload.put("uuid",extras.getString("uuid"));
                        model.setRead(false);
                        break;
                    case "delete_contact":
                        payload.put("sanitized_msisdn",extras.getString("sanitized_msisdn"));
                        model.setRead(false);
                        shouldHandle = false;
                        break;
                    case "new_contact":
                        payload.put("msisdn", extras.getString("msisdn"));
                        String msisdn = extras.getString("msisdn");
                        String name = ContactNameResolver.getInstance(this).resolveName(msisdn,msisdn);
                        payload.put("contact_name", name);
                        model.setRead(true);
                        break;
                    case "merchant_payment_req":
                        payload.put("code",extras.getString("code"));
                        model.setRead(true);
                        break;
                    case "MOENGAGE":
                        payload.put("gcm_title", extras.getString("gcm_title"));
                        payload.put("gcm_alert", extras.getString("gcm_alert"));
                        payload.put("gcm_campaign_id", extras.getString("gcm_campaign_id"));
                        break;
                    case "util_clear_cache":
                        shouldHandle = false;
                        break;
                    case "device.nuke":
                        deleteDatabase("weltelio.db");
                        SessionManager.getInstance(this).clearAll();
                        getCacheDir().delete();
                        stopSelf();
                        return model;
                    default:
                        break;
                }
            } catch (JSONException js) {
                AnalyticsTracker.getInstance(this).sendException(js);
                Log.e("WELTELIO", "Received notification caused JSON exception.", js);
                throw new IllegalArgumentException(js);
            }
            model.setType(type);
            model.setData(payload.toString());
            model.setStatus(0);
            model.setCategory(header);
            model.setSubtitle(bigText);
            if(shouldHandle) {
                NotificationStore store = new NotificationStore(this);
                store.open();
                model = store.insertNotification(model);
                store.close();
            }
            return model;
        }
        return null;
    }

    private void addContact(NotificationModel message) {
        ContactModel model = new ContactModel();
        String phoneNumber = message.getExtra("msisdn");

        ContactStore store = new ContactStore(this);
        store.open();

        ContactModel existingModel = store.getContactByPhone(phoneNumber);

        if(null == existingModel) {
            int contactId = GeneralUtils.getContactIdByNumber(phoneNumber,this);
            if(contactId != -1) {
                model.setAndroidId(contactId);
                model.setName(message.getExtra("contact_name"));
                model.setSanitizedPhoneNumber(GeneralUtils.toE164Number(phoneNumber));
                model.setPhoneNumber(phoneNumber);

                store.insertModel(model);
                Log.i("WELTELIO", "Added new contact (via GCM) " + phoneNumber);
            } else {
                Log.w("WELTELIO", "Could not add contact " + phoneNumber + " because no such contact exists on the phone.");
            }
        } else {
            Log.i("WELTELIO","Contact not added. Already exists in local DB - " + existingModel.getName());
        }
        store.close();
    }

    private void deleteContact(NotificationModel message) {
        Log.i("WELTELIO","Deleting contact " + message.getExtra("sanitized_msisdn"));

        ContactStore store = new ContactStore(this);
        store.open();
        store.deleteContactByPhone(message.getExtra("sanitized_msisdn"));

        store.close();
    }


    public Bitmap downloadBitmap(String bitmapUrl) {
        Bitmap bitmap = null;
        try {
            while(true) {
                URL url = new URL(bitmapUrl);
                HttpURLConnection connection;
                if(bitmapUrl.startsWith("https://apps.walletapp.example/api/v10/users/")) {
                    connection = SecureApiClient.openSecureConnection(this, url);
                } else if(bitmapUrl.startsWith("https://")){
                    connection = (HttpsURLConnection) url.openConnection();
                } else {
                    connection = (HttpURLConnection) url.openConnection();
                }

                connection.setConnectTimeout(25000);
                connection.setReadTimeout(50000);

                connection.setInstanceFollowRedirects(false);
                connection.setDoInput(true);
                connection.connect();

                switch (connection.getResponseCode())
                {
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                        String redirectKey = "Location";
                        String redirectUrl = connection.getHeaderField(redirectKey);
                        if ("https".equals(url.getProtocol())
                                && (null == redirectUrl || !redirectUrl.regionMatches(true, 0, "https://", 0, 8))) {
                            Log.w("WELTELIO", "Redirect from HTTPS to non-HTTPS location not followed");
                            return null;
                        }
                        bitmapUrl = redirectUrl;
                        Log.i("WELTELIO", "Redirect to [" + bitmapUrl + "] due to " + connection.getResponseCode());
                        break;
                    default:
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            return null;
                        }
                        // If we did not receive a redirect, assume success
                        InputStream image_stream = connection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(image_stream);
                        return bitmap;
                }
            }
        } catch (IOException e) {
            Log.e("WELTELIO", "Exception while decoding notification big image", e);
            return null;
        } catch (Exception ex) {
            Log.e("WELTELIO", "Exception while decoding notification big image", ex);
            return null;
        }
    }


    private void clearCache(){
      new UtilityCache(getApplicationContext()).clearCache();

    }
}
