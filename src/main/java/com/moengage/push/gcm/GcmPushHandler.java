/*
 * Implements the push handler contract over Google Cloud Messaging: it registers for a token,
 * deletes it, and routes received intents and notification payloads. Registration uses InstanceID
 * when isInstanceIdSupported returns true, and GoogleCloudMessaging.register otherwise; either way
 * the token goes to PushManager's handler. Work that arrives on the main thread is moved to
 * MoEPushWorker, and notification display goes through a lazily created PushBaseHandler. Failed
 * registrations schedule AlarmManager alarms that start MoEPushWorker, with a delay that doubles
 * on each attempt.
 */
package com.moengage.push.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.google.android.gms.common.b_2;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.moe.pushlibrary.MoEHelper;
import com.moengage.config.MoEPrefs;
import com.moengage.core.CoreUtils;
import com.moengage.core.MoELogger;
import com.moengage.push.PushManager;
import com.moengage.pushbase.push.MoEPushWorker;
import com.moengage.pushbase.push.PushBaseHandler;

@SuppressWarnings("deprecation")
public class GcmPushHandler implements PushManager.PushHandler {

	/**
	 * Holds the most recently constructed handler, because the constructor assigns it.
	 */
	private static GcmPushHandler instance;
    private PushBaseHandler handler;

	@Override
	public Object getHandlerObject() {
		// Returns the PushBaseHandler, creating it on first use.
		return getHandler();
	}

	public GcmPushHandler() {
		instance = this;
	}

	/**
	 * Creates a handler only when none exists; the constructor stores itself, so the new object is
	 * what gets returned.
	 */
	public static GcmPushHandler getInstance() {
		if (instance == null) {
			new GcmPushHandler();
		}
		return instance;
	}

	/**
	 * Registers device with GCM push service. Schedules a registration retry in case of error
	 * 
	 * @param context
	 */
	@Override
	public String registerForPush(Context context) {
		// The required flag is cleared before the attempt, whether or not the registration then
		// succeeds.
		MoEPrefs.getInstance(context).setRegistrationRequired(false);
		return registerForGCM(context);
	}

	@Override
	public void handleNotification(Context context, Bundle payload) {
		if (payload != null) {
			/*
			 * In case we are handling notification on the main thread. Send this to a service.
			 * Do not run any long running tasks on the main thread
			 */
			if (Looper.myLooper() == Looper.getMainLooper()) {
				Intent intent = new Intent(context, MoEPushWorker.class);
				intent.setAction("SHOW_NOTIFICATION");
				intent.putExtras(payload);
				ComponentName comp = new ComponentName(context.getPackageName(), 
			               MoEPushWorker.class.getName());
				// startWakefulService keeps the device awake while the worker handles the
				// SHOW_NOTIFICATION intent, which carries the whole payload as extras.
				WakefulBroadcastReceiver.startWakefulService(context, intent.setComponent(comp));
			} else {
				getHandler().handleNotification(context, payload);
			}
		}
	}

    @SuppressWarnings("deprecation")
    @Override
    public void handleReceivedIntent(Context context, Intent intent) {
        if(intent == null){
            return;
        }
        final String action = intent.getAction();
        // Registration broadcasts carry the token in registration_id. On the main thread it is
        // handed to MoEPushWorker; otherwise it is passed straight to the push handler along with
        // "MoE".
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String regId = intent.getStringExtra("registration_id");
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Intent service = new Intent(context, MoEPushWorker.class);
                service.putExtra("registration_id", regId);
                context.startService(service);
            } else {
                PushManager.getHandler().onTokenReceived(context, regId, "MoE");
            }

        }else {
            // Other intents are shown only when they carry a non-empty extras bundle and GCM
            // classifies them as a regular message; deleted and send-error message types are
            // ignored.
            Bundle payload = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String msgType = gcm.getMessageType(intent);
            if (payload != null && !payload.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(msgType)) {
                	handleNotification(context, intent.getExtras());
            }
        }
    }

	@SuppressWarnings("deprecation")
	@Override
	public void deleteToken(Context context, String pushToken) {
		MoEPrefs prefs = MoEPrefs.getInstance(context);
		MoELogger.info("PushHandlerImpl(GCM):deleting token");
		if (isInstanceIdSupported()) {
			InstanceID instanceID = InstanceID.getInstance(context);
			try {
				// The sender id identifies the InstanceID token to delete.
				instanceID.deleteToken(prefs.getSenderId(), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
			} catch (Exception e) {
				MoELogger.error("PushHandlerImpl(GCM): delete GCM Token ", e);
			}
		} else {

			MoELogger.debug("PushHandlerImpl(GCM): delete token is not using instance ID");
			try {
				GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(context);
				googleCloudMessaging.unregister();
			} catch (Exception e) {
				MoELogger.error("PushHandlerImpl(GCM):unregister() for GCM ", e);
			}
		}
		// The stored token is cleared after either path, even if the delete or unregister call
		// threw.
		prefs.setPushToken(null);
	}

    @Override
    public void startPushWorker(Context context, String action) {
        if (context == null) {
            MoELogger.warn("PushHandlerImpl(GCM):Context is null cannot call MoEPushWorker");
            return;
        }

        Intent i = new Intent(context, MoEPushWorker.class);
        // Without an action, the worker is started with a plain intent.
        if (!TextUtils.isEmpty(action)) {
            i.setAction(action);
        }
        context.startService(i);
    }

    public static boolean isInstanceIdSupported() {
		return b_2.a >= 7500000;
	}

	public PushBaseHandler getHandler(){
		if(handler == null)
			handler = new PushBaseHandler();
		return handler;
	}

/***********************GCM SPECIFIC CODE ******************************/
	/**
	 * Registers device for GCM push
	 * 
	 * @param context
	 * @return the token, or null if registration failed
	 */
	@Override
	public String registerForGCM(Context context) {

		MoEPrefs prefs = MoEPrefs.getInstance(context);
		String senderId;

		// On the InstanceID path, an empty token falls through to return null without scheduling a
		// retry; only an exception schedules one and reports the error.
		if (isInstanceIdSupported()) {
			MoELogger.info("PushHandlerImpl : registerForGCM will use instance ID");
			InstanceID instanceID = InstanceID.getInstance(context);
			try {
				senderId = prefs.getSenderId();
				String token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
				if (!TextUtils.isEmpty(token)) {
					PushManager.getHandler().onTokenReceived(context, token, "MoE");
					return token;
				}
			} catch (Exception e) {
				scheduleRegistrationRetry(context);
				MoELogger.error("PushHandlerImpl(GCM):registerForGCM ", e);
				MoEHelper.getInstance(context).getPushHelper().onRegistrationError(context, e.getMessage());
			}
		} else {

			MoELogger.info("PushHandlerImpl(GCM):registerForGCM is not using instance ID");
			try {
				senderId = prefs.getSenderId();
				// Without a sender id, the older path returns null before calling GCM, so no retry
				// is scheduled.
				if (TextUtils.isEmpty(senderId)) {
					return null;
				}
				GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(context);
				String regId = googleCloudMessaging.register(senderId);
				PushManager.getHandler().onTokenReceived(context, regId, "MoE");
				return regId;
			} catch (Exception e) {
				scheduleRegistrationRetry(context);
				MoELogger.error("PushHandlerImpl(GCM):registerForGCM ", e);
				MoEHelper.getInstance(context).getPushHelper().onRegistrationError(context, e.getMessage());
			}
		}

		return null;
	}

	/**
	 * Schedules a fallback registration if it is enabled and no push token is stored.
	 * @param context
	 */
	@Override
	public void checkFallbackRegistration(Context context) {
		MoEPrefs prefs = MoEPrefs.getInstance(context);
		// Fallback is an alarm 2 seconds out with action PUSH_REG_FALLBACK, set only when fallback
		// is enabled and no token is stored.
		if (prefs.isFallbackEnabled()) {
			if (TextUtils.isEmpty(prefs.getPushToken())) {
				scheduleAlarm(context, 2, "PUSH_REG_FALLBACK");
			}
		}
	}

	/**
	 * Schedules a device registration retry, doubling the interval on each attempt
	 * 
	 * @param context
	 */
	private void scheduleRegistrationRetry(Context context) {
		if (context == null) {
			MoELogger.warn("PushHandlerImpl(GCM):Context is null device cannot register for push");
			return;
		} 
			
		MoELogger.debug("PushHandlerImpl(GCM):scheduleDeviceRegistrationCall: ");
		// Skips when push is disabled or a retry is already pending, so repeated failures do not
		// stack up alarms.
		if (MoEPrefs.getInstance(context).isPushDisabled() || CoreUtils.isRetryScheduled(context)) {
			// No need to schedule a retry again
			return;
		} 

		// The current count is both this delay in seconds and the base for the next one: a count
		// of 8 fires in 8 seconds and stores 16. Once the count reaches 512 it is reset to 1, the
		// scheduled flag is cleared and no alarm is set, so the next failure starts a new series.
		int retryCount = CoreUtils.getRetryCount(context);
		if (retryCount >= 512) {
			CoreUtils.setRetryCount(context, 1);
			MoELogger.warn("GCM registration failed miserably so skipping it for now");
			CoreUtils.setRetryScheduled(context, false);
		} else {
			CoreUtils.setRetryCount(context, retryCount * 2);
			scheduleAlarm(context, retryCount, "MOE_REG_REQ");
			CoreUtils.setRetryScheduled(context, true);
		}

	}

	private void scheduleAlarm(Context context, int interval, String action) {
		Intent alarmIntent = new Intent(context, MoEPushWorker.class);
		alarmIntent.setAction(action);
		// FLAG_CANCEL_CURRENT cancels any existing PendingIntent for the same action, so an
		// earlier alarm for that action does not fire alongside the new one.
		PendingIntent servicePendingIntent = PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// interval is given in seconds; RTC_WAKEUP wakes the device at that wall-clock time.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval * 1000L, servicePendingIntent);
	}

	@Override
	public void handleIntent(Context context, Intent intent) {
		// Passes raw intents to PushBaseHandler, unlike handleReceivedIntent, which handles the
		// GCM actions itself.
		getHandler().handleReceivedIntent(context,intent);
	}

}
