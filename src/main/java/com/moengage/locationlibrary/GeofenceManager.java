/*
 * Keeps the device's Play services geofences in step with the server and reports fence transitions
 * back to it. Each public init method stores the context, its input and a pending action code,
 * then builds and connects a GoogleApiClient. onConnected dispatches on that code to one of three
 * actions: set fences from a JSON string, report the transitions carried by a geofencing intent,
 * or request fresh fences for the last known location. Server calls are queued as GeoTask objects
 * on TaskQueue rather than sent here. The actions normally finish by starting disconnectTask on a
 * new thread, so one connection serves one action.
 */
package com.moengage.locationlibrary;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.utils.PermissionUtils;
import com.moe.pushlibrary.models.GeoLocation;
import com.moengage.config.MoEPrefs;
import com.moengage.core.CoreUtils;
import com.moengage.core.GeoTask;
import com.moengage.core.MoELogger;
import com.moengage.core.TaskQueue;
import com.moengage.location.GeoManager.GeoListener;
import com.moengage.location.GeoManager.GeoRequestType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK class to handle geo fences
 * 
 */
public class GeofenceManager implements ConnectionCallbacks, OnConnectionFailedListener, ResultCallback<Status>,
		GeoListener {

	/**
	 * Static, so it serializes client creation across every GeofenceManager instance, not only
	 * within this one.
	 */
	private static final Object lock = new Object();
	Context context;
	GoogleApiClient apiClient;
	Intent intent;
	private String fencesInfo;
	/**
	 * Set by onResult when the asynchronous add of geofences reports a non-success status.
	 */
	boolean geofenceSetFailed = false;
	/**
	 * Set once fetchGeofences runs; isSyncRequired treats false as a reason to sync, so a new
	 * instance always syncs on its first initForSync.
	 */
	boolean geofencesFetched = false;
	// 1: set fences, 2: handle fence hit, 3: fetch fences
	private int pendingAction = -1;
	/**
	 * Each action starts this on its own thread when done; the isConnected check makes it a no-op
	 * if the client never connected or has already dropped.
	 */
	Runnable disconnectTask = new Runnable() {
		@Override
		public void run() {
			try {
				if (apiClient != null && apiClient.isConnected()) {
					apiClient.disconnect();
				}
			} catch (Exception e) {
				MoELogger.error("Location: disconnect: ", e);
			}
		}
	};

	/**
	 * Connects to the Google API client if a location permission is granted
	 */
	private void connect() {
		// Without fine or coarse location permission no client is built, so onConnected never
		// fires and the pending action is silently dropped.
		if (context == null) {
			MoELogger.warn("Context is null, cannot connect to api client");
		} else if (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
				|| PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			// A new client replaces any earlier one in apiClient on every call, with this instance
			// registered for both the connection and failure callbacks.
			synchronized (lock) {
				apiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
				apiClient.connect();
			}
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		try {
			// The code from the most recent init call decides the work; -1 or any other value does
			// nothing. Exceptions are logged so a failing action does not escape the Play services
			// callback.
			switch (pendingAction) {
			case 1:
				setGeofences();
				break;
			case 2:
				handleGeofenceHit();
				break;
			case 3:
				fetchGeofences();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			MoELogger.error("Location: onConnected: ", e);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	/**
	 * Reports the transition type to the server.
	 */
	private void handleGeofenceHit() {
		try {
			// Reads the intent stored by initWithIntent; an event that is null or carries an error
			// is logged and dropped before the disconnect step is reached.
			GeofencingEvent evt = GeofencingEvent.fromIntent(intent);
			if (evt == null) {
				MoELogger.warn("Location : Null geo fence transition event");
				return;
			}

			if (evt.hasError()) {
				String errorMsg = GeofenceStatusCodes.getStatusCodeString(evt.getErrorCode());
				MoELogger.warn("Location : Received geo fence transition intent with error" + errorMsg);
				return;
			}

			// The last location is optional: when it is null, the curr_lat and curr_long keys are
			// left out of every hit.
			Location currentLocation = null;
			if (apiClient != null) {
				currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
				if (currentLocation != null) {
					MoELogger.debug("Current Location : " + currentLocation.toString());
				}
			}

			int transitionType = evt.getGeofenceTransition();
			MoELogger.debug("Triggering Fence :" + evt.getTriggeringGeofences().toString());
			MoELogger.debug("Transition" + evt.getGeofenceTransition());

			MoELogger.debug("Location : Received geo fence transition intent");

			if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER
					|| transitionType == Geofence.GEOFENCE_TRANSITION_EXIT
					|| transitionType == Geofence.GEOFENCE_TRANSITION_DWELL) {

				List<Geofence> triggeredGeoFences = evt.getTriggeringGeofences();
				if (triggeredGeoFences != null && !triggeredGeoFences.isEmpty()) {
					MoELogger.debug("Location : Received geo fences count: " + triggeredGeoFences.size());
					// One GEOFENCE_HIT task is queued per triggering fence, so an event that fires
					// three fences sends three requests, each with a single id in geoIds.
					for (Geofence geofence : triggeredGeoFences) {
						MoELogger.debug("Location : Registering geo fencing hit for GeoId: " + geofence.getRequestId());
						HashMap<String, String> params = buildHitParams(transitionType, geofence, currentLocation);
						GeoTask task = new GeoTask(context, CoreUtils.getBaseUrl(context)
								+ "/v1/geoFenceHit", params, GeoRequestType.GEOFENCE_HIT);
						TaskQueue.getInstance(context).addTask(task);
					}
				}
			} else {
				MoELogger.warn("Location : Transition type was not in our interest: " + transitionType);
			}
			// Also reached for transition types that are not reported, so the client is released
			// in both branches.
			new Thread(disconnectTask).start();
		} catch (Exception e) {
			MoELogger.error("Location : geoFenceHit", e);
		}

	}

	/**
	 * Replaces the registered geo fences with the ones parsed from the fences info
	 */
	private void setGeofences() {
		// Old fences listed in preferences are removed before the new ids are saved and added, so
		// the device ends up holding only the new set. A parse result that is null or empty skips
		// both steps.
		boolean fencesToSet = true;
		ArrayList<Geofence> fences = parseFences();
		if (fences == null || fences.isEmpty()) {
			fencesToSet = false;
			MoELogger.debug("Location: setGeofence: no fences to set");
		} else {

			String existingFenceId = MoEPrefs.getInstance(context).getExistingFences();
			MoELogger.debug("Location: getGeoFences: Existing fences: " + existingFenceId);

			boolean fencesAlreadyExist = false;
			List<String> existingFences = null;

			// The stored value is the semicolon-joined id string written further down; 'a;b'
			// splits into two ids, while 'a' alone becomes a one-element list.
			if (!TextUtils.isEmpty(existingFenceId)) {
				fencesAlreadyExist = true;
				if (existingFenceId.contains(";")) {
					existingFences = Arrays.asList(existingFenceId.split(";"));
				} else {
					existingFences = new ArrayList<String>();
					existingFences.add(existingFenceId);
				}
			}

			if (fences.isEmpty()) {
				fencesToSet = false;
				MoELogger.debug("Location: getGeoFences: No new geo fences found");
			}
			if (!fencesAlreadyExist && !fencesToSet) {
				MoELogger.debug("Location: getGeoFences: Nothing needs to be done no existing or new geo fences found");
				return;
			}

			if (fencesAlreadyExist) {
				MoELogger.debug("Location: getGeoFences: Removing all existing geo fences");
				if (apiClient.isConnected()) {
					try {
						LocationServices.GeofencingApi.removeGeofences(apiClient, existingFences);
					} catch (SecurityException e) {
						MoELogger.error("Location: setGeofence: setGeoFencesAroundLatLng", e);
					} catch (Exception e) {
						MoELogger.error("Location: setGeofence: setGeoFencesAroundLatLng", e);
					}
				} else {
					MoELogger.debug("Location: setGeofence: Google api client not connected, could not remove geo fence");
				}
			}

			// Set fence here
			if (fencesToSet) {
				// Joins the request ids with ';' and no trailing separator; ids g1, g2 and g3
				// become 'g1;g2;g3', the format split apart above on the next call.
				StringBuilder fenceIdBuilder = new StringBuilder();
				int size = fences.size();
				for (int i = 0; i < size; i++) {
					fenceIdBuilder.append(fences.get(i).getRequestId());
					if (i < size - 1) {
						fenceIdBuilder.append(";");
					}
				}

				// Saved before addGeofences is called, so the stored ids are replaced even if the
				// add later fails or the client turns out to be disconnected.
				MoEPrefs.getInstance(context).setExistingFences(fenceIdBuilder.toString());

				// Transitions are delivered to GeofenceIntentService; FLAG_UPDATE_CURRENT with
				// request code 0 reuses the same PendingIntent across calls.
				Intent intent = new Intent(context, GeofenceIntentService.class);
				PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				GeofencingRequest.Builder triggerObj = new GeofencingRequest.Builder();
				triggerObj.addGeofences(fences);
				try {
					if (apiClient.isConnected()) {
						// The add completes asynchronously: reaching the log line only means the
						// request was sent, and the actual outcome arrives later in onResult.
						LocationServices.GeofencingApi.addGeofences(apiClient, triggerObj.build(), pendingIntent)
								.setResultCallback(this);
						MoELogger.debug("Location: setGeoFences: Successfully added geo fences");
					} else {
						MoELogger.warn("Location: setGeoFences: Strangely API client is disconnected");
					}
				} catch (SecurityException e) {
					MoELogger.error("Location: setGeofence: setGeoFencesAroundLatLng", e);
				} catch (Exception e) {
					MoELogger.error("Location: setGeofence: setGeoFencesAroundLatLng", e);
				}
			}
		}
		new Thread(disconnectTask).start();
	}

	/**
	 * Saves and reports the last known location of the device if it changed.
	 */
	private void reportLastLocation() {

		MoELogger.debug("Location:onConnected Google APi Client connected");
		// Uses the connected client's cached fix; a null fix leaves both the preference and the
		// user attribute untouched.
		Location lastLoc = LocationServices.FusedLocationApi.getLastLocation(apiClient);
		if (lastLoc != null) {
			GeoLocation loc = new GeoLocation(lastLoc.getLatitude(), lastLoc.getLongitude());
			GeoLocation prevLoc = MoEPrefs.getInstance(context).getGeoLocation();
			// Writes only when the location differs by GeoLocation.equals, so repeated connects at
			// the same coordinates do not resend last_known_location.
			if (!loc.equals(prevLoc)) {
				MoEPrefs.getInstance(context).setGeoLocation(loc);
				MoEHelper.getInstance(context).setAttribute("last_known_location", loc);
			}
		}

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onResult(Status result) {
		if (!result.isSuccess()) {
			MoELogger.warn("Location#onResult: geofence set fail : " + result.getStatusCode());
			geofenceSetFailed = true;
		}
	}

	@Override
	public void initWithFences(Context context, String fencesInfo) {
		this.context = context;
		// The action code and the fences string are stored before connect, so they are already in
		// place when onConnected reads them.
		pendingAction = 1;
		this.fencesInfo = fencesInfo;
		connect();
	}

	@Override
	public void initWithIntent(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
		pendingAction = 2;
		connect();
	}

	@Override
	public void initForSync(Context context) {
		// When no sync is due, nothing is stored and no client is built.
		if (isSyncRequired(context)) {
			this.context = context;
			pendingAction = 3;
			connect();
		}
	}

	/**
	 * Requests new geo fences from the server if they have not been fetched yet
	 */
	private void fetchGeofences() {
		HashMap<String, String> params = new HashMap<String, String>();
		// The location is saved first so that the lat and lng sent below can use it; with no
		// stored location, the request is sent with 0 and 0.
		if (!MoEPrefs.getInstance(context).isLastLocationReported()) {
			reportLastLocation();
		}
		if (!MoEPrefs.getInstance(context).isGeofenceFetched()) {
			GeoLocation lastLocation = MoEPrefs.getInstance(context).getGeoLocation();
			if (lastLocation == null) {
				lastLocation = new GeoLocation(0, 0);
			}
			params.put("lat", Double.toString(lastLocation.latitude));
			params.put("lng", Double.toString(lastLocation.longitude));
			GeoTask task = new GeoTask(context, CoreUtils.getBaseUrl(context)
					+ "/v1/geoFences", params, GeoRequestType.GET_GEOFENCE);
			TaskQueue.getInstance(context).addTask(task);
		}
		// Marked as fetched even when the preference already showed fences as fetched and no
		// request was queued.
		geofencesFetched = true;
		new Thread(disconnectTask).start();
	}

	/**
	 * Maps enter, dwell and exit to their strings; any other type adds no transitionType key,
	 * though handleGeofenceHit only ever passes those three.
	 */
	private HashMap<String, String> buildHitParams(int transitionType, Geofence geofence, Location currentLocation) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
			params.put("transitionType", "enter");
		} else if (transitionType == Geofence.GEOFENCE_TRANSITION_DWELL) {
			params.put("transitionType", "dwell");
		} else if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
			params.put("transitionType", "exit");
		}
		if (currentLocation != null) {
			params.put("curr_lat", String.valueOf(currentLocation.getLatitude()));
			params.put("curr_long", String.valueOf(currentLocation.getLongitude()));
		}
		params.put("geoIds", geofence.getRequestId());
		return params;
	}

	/**
	 * Parses the fences info to build geo fences
	 */
	private ArrayList<Geofence> parseFences() {
		// Expects an object whose 'fencesInfo' array holds entries with transitionType, geoId,
		// lat, lng and distance, plus optional ldelay, expiry and responsiveness. Returns null
		// when the string is empty or the root cannot be parsed, and otherwise a list that may be
		// empty.
		if (!TextUtils.isEmpty(fencesInfo)) {
			try {
				JSONObject root = new JSONObject(fencesInfo);
				JSONArray fencesArray = root.getJSONArray("fencesInfo");
				ArrayList<Geofence> fences;
				int size = fencesArray.length();
				fences = new ArrayList<Geofence>(size);
				for (int i = 0; i < size; i++) {
					try {
						// A bad entry, such as one missing geoId or holding a non-numeric ldelay,
						// is logged and skipped without discarding the remaining entries.
						JSONObject fenceObject = fencesArray.getJSONObject(i);
						String trasnsitionStr = fenceObject.getString("transitionType");
						// Any string other than exit or dwell falls back to enter, while an empty
						// transitionType skips the entry entirely.
						int transitions = Geofence.GEOFENCE_TRANSITION_ENTER;
						if (!TextUtils.isEmpty(trasnsitionStr)) {
							if (trasnsitionStr.equals("exit")) {
								transitions = Geofence.GEOFENCE_TRANSITION_EXIT;
							} else if (trasnsitionStr.equals("dwell")) {
								transitions = Geofence.GEOFENCE_TRANSITION_DWELL;
							}
							// Each fence is a circle whose radius in meters is the distance value;
							// it never expires unless an expiry value overrides that below.
							Geofence.Builder builder = new Geofence.Builder()
									.setRequestId(fenceObject.getString("geoId"))
									.setCircularRegion(fenceObject.getDouble("lat"), fenceObject.getDouble("lng"), (float) fenceObject.getDouble("distance"))
									.setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transitions);
							if (fenceObject.has("ldelay")) {
								builder.setLoiteringDelay(Integer.parseInt(fenceObject.getString("ldelay")));
							}
							if (fenceObject.has("expiry")) {
								builder.setExpirationDuration(Long.parseLong(fenceObject.getString("expiry")));
							}
							if (fenceObject.has("responsiveness")) {
								builder.setNotificationResponsiveness(Integer.parseInt(fenceObject.getString("responsiveness")));
							}
							fences.add(builder.build());
						}
					} catch (Exception e) {
						MoELogger.error("Location: parseFencesInfo - INNER", e);
					}
				}
				return fences;
			} catch (Exception e) {
				MoELogger.error("Location: parseFencesInfo", e);
			}
		}
		return null;
	}

	private boolean isSyncRequired(Context context) {
		// next sync is due 15 minutes after the last one
		long lastSyncTime = MoEPrefs.getInstance(context).getLastSyncTime()
				+ 900000L;
		long current = System.currentTimeMillis();
		MoELogger.debug("Location: isSyncRequired: Next server sync will happen in "
				+ ((lastSyncTime - current) / 1000) + " seconds");
		// lastSyncTime here holds the due time, not the last sync. Example: a last sync at
		// 1,000,000 ms gives a due time of 1,900,000; at a current time of 1,300,000 the log shows
		// 600 seconds and the result is false unless this instance has not fetched yet.
		return (!geofencesFetched || (lastSyncTime < current));
	}

}
