package in.lantalor.weltelio.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A helper class to makes it easier to perform certain operations on locations.
 */
public class LocationUtils {

	/**
	 * The best fix seen across calls to getBestLastLocation. It is shared process-wide and
	 * replaced only by a fix that isBetterLocation accepts.
	 */
	private static Location lastBestLocation = null;

	/**
	 * A callback to fetch formatted address from given location.
	 */
	public interface LocationCallback {

		/**
		 * The callback to handle the address result.
		 * @param status 0 for success, non-zero for error.
		 * @param result The address fetched.
         */
		void onAddressResult(int status, String result);

		/**
		 * Used when lines are not merged. Status 1 is only ever sent through the String overload.
		 */
		void onAddressResult(int status, ArrayList<String> result);
	}

	/**
	 * Resolves the address of a location in the background and passes it to the callback,
	 * either joined into a single string or as a list of address lines.
	 * @param ctx The current context.
	 * @param loc The location to be looked for.
	 * @param callback The callback interface to handle the async result.
	 * @param mergeAddressLines Whether to join the first two address lines into one string.
     */
	public static void resolveAddressAsync(final Context ctx, final Location loc,
			final LocationCallback callback, final boolean mergeAddressLines) {
		// Geocoding blocks on I/O, so it runs in doInBackground, and the callback is invoked on
		// the main thread from onPostExecute.
		new AsyncTask<Location, Void, List<Address>>() {
			@Override
			protected List<Address> doInBackground(Location... params) {
				List<Address> addresses = null;
				if (ctx != null) {
					Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
					try {
						// Only one result is requested. A null context or a geocoder error yields
						// null, which is reported as status 1.
						addresses = geocoder.getFromLocation(params[0].getLatitude(),
								params[0].getLongitude(), 1);
					} catch (IOException e) {
						Log.e("PAYAPP", "Service unavailable", e);
					} catch (IllegalArgumentException e) {
						Log.e("PAYAPP", "Invalid latitude & longitude", e);
					}
				}
				return addresses;
			}

			@Override
			protected void onPostExecute(List<Address> addresses) {
				formatAddresses(addresses);
			}

			protected void formatAddresses(List<Address> addresses) {
				if (addresses != null && addresses.size() != 0) {
					Address add = addresses.get(0);
					ArrayList<String> addressLines = new ArrayList<>();

					// If the highest address line index is at most 2, add all lines up to it.
					if(add.getMaxAddressLineIndex() <= 2){
						for (int i = 0; i <= add.getMaxAddressLineIndex(); i++) {
							addressLines.add(add.getAddressLine(i));
						}
					} else {
						// Otherwise add only the first two lines when merging,
						// else all lines up to the highest index.
						int maxLine = mergeAddressLines ? 2 : add.getMaxAddressLineIndex() + 1;
						for (int i = 0; i < maxLine; i++) {
							addressLines.add(add.getAddressLine(i));
						}
					}
					if (mergeAddressLines) {
						callback.onAddressResult(0, TextUtils.join(", ", addressLines));
					} else {
						callback.onAddressResult(0, addressLines);
					}
				} else {
					// The cast selects the String overload, since a bare null would be ambiguous
					// between the two.
					callback.onAddressResult(1, (String) null);
				}
			}
		}.execute(loc);
	}

	private static boolean equalsNullSafe(String a, String b) {
		if (a == null) {
			return b == null;
		} else {
			return a.equals(b);
		}
	}

	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param bestLocation  The current Location fix, to which you want to compare the new one
	 */
	public static boolean isBetterLocation(Location location, Location bestLocation) {
		// A null bestLocation makes any new fix better.
		boolean isBetter  = true;
		if (bestLocation != null) {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - bestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location,
			// use the new location because the user has likely moved.
			if (isSignificantlyNewer) {
				isBetter = true;
				// If the new location is more than two minutes older, it must be worse
			} else if (isSignificantlyOlder) {
				isBetter = false;
			} else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - bestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				// A newer fix from the same provider is still accepted when it is up to 200 m less
				// accurate.
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = equalsNullSafe(location.getProvider(), bestLocation.getProvider());

				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate) {
					isBetter = true;
				} else if (isNewer && !isLessAccurate) {
					isBetter = true;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					isBetter = true;
				} else {
					isBetter = false;
				}
			}
		}
		return isBetter;
	}

	public static Location getBestLastLocation(Context ctx) {
		LocationManager locationManager = (LocationManager) ctx
				.getSystemService(Context.LOCATION_SERVICE);

		Location locGps = null;
		Location locNet = null;
		Location bestLast = null;

		// Only providers the device has are queried, since getLastKnownLocation throws for an
		// unknown provider.
		if (locationManager.getAllProviders().contains("network")) {
			locNet = locationManager.getLastKnownLocation("network");
		}

		if (locationManager.getAllProviders().contains("gps")) {
			locGps = locationManager.getLastKnownLocation("gps");
		}

		// GPS is preferred unless isBetterLocation rates the network fix above it.
		bestLast = ((locGps != null) ? locGps : locNet);
		if (locGps != null && locNet != null) {
			bestLast = (isBetterLocation(locNet, locGps) ? locNet : bestLast);
		}

		// The result may be an older fix from an earlier call, or null when no fix was ever known.
		lastBestLocation = (bestLast != null && isBetterLocation(bestLast, lastBestLocation)) ? bestLast : lastBestLocation;
		return lastBestLocation;
	}

	public static boolean isLocationEnabled(Context context) {
		// LOCATION_MODE exists from KitKat on. Older releases expose the list of allowed
		// providers, which is empty when all are off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int locationMode = 0;
			try {
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
				return false;
			}

			return locationMode != Settings.Secure.LOCATION_MODE_OFF;
		}else{
			String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(locationProviders);
		}
	}

}
