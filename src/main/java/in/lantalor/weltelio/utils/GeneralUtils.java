/*
 * Gathers static helpers for contact and phone-number lookups, device and network identifiers with
 * fixed fallbacks, hashing and AES encryption, small files under the app's data directory, and the
 * referral lookup. The class holds no fields; persistent state lives in SessionManager, which
 * isPartnerAccount, isSpecialUser, buildSignedToken, updateContactCount and fetchReferralInfo read
 * or write. Some helpers chain: getDeviceIdOrDefault and getSimSerialOrDefault run sanitizeValue
 * first and fall back to a device lookup, buildSignedToken goes through sha1Hex and toHexString,
 * and fetchReferralInfo stores the API reply so later calls answer from SessionManager without a
 * network call.
 */
package in.lantalor.weltelio.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import in.weltelio.R;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.referral.ReferralInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralUtils {

    /**
     * Receives the asynchronous result of fetchReferralInfo; that method calls it once on the
     * cached path, on a failed API call or on unparsable JSON.
     */
    public interface ResultCallback<T> {
        void onResult(T result);
    }

	/**
	 * Looks the number up through the PhoneLookup filter URI, which matches stored numbers by
	 * phone-number rules rather than exact text, and returns -1 when no row matches.
	 */
	public static int getContactIdByNumber(String number,
                                           Context context) {
		Uri uri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
		String[] projection = new String[] {
				ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup._ID };

		Uri baseUri = Uri.withAppendedPath(uri, Uri.encode(number));
		Cursor c = context.getContentResolver().query(baseUri, projection,
				null, null, null);

		int personId = -1;

		// Every row overwrites personId, so with several matching contacts the id of the last row
		// returned wins.
		while (c.moveToNext()) {
			personId = c.getInt(c.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
		}
		c.close();
		return personId;
	}

	/**
	 * Converts a phonenumber to E.164 format. If the number is not a
	 * valid phone number, then it would return the input number as it was.
	 * @param phoneNumber Phone number to convert.
     * @return The E.164 number format, or the input value if it is invalid.
     */
	public static String toE164Number(String phoneNumber) {
		String number = phoneNumber;
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		try {
			// Numbers without a country code are read with India as the default region, so "98765
			// 43210" becomes "+919876543210". Only a parse failure leaves the input unchanged; a
			// number that parses but is not valid is still formatted.
			Phonenumber.PhoneNumber phone = util.parse(phoneNumber, "IN");
			number = util.format(phone, PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (NumberParseException e) {
			// no-op.
		}
		return number;
	}

	public static String getCurrentTimestamp() {
		// Uses the device's default time zone; this pattern is the one
		// RelativeDateUtils.formatTimestampRelative parses back.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return sdf.format(new Date());
	}

	public static String randomPrintableString(int len) {
		Random rnd = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			// nextInt(96) yields 0 to 95, so each char code falls between 32 and 127. A len of
			// zero or less gives an empty string.
			sb.append((char) (rnd.nextInt(96) + 32));
		}
		return sb.toString();
	}

	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Compares fully qualified class names, so className must include the package.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (className.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isProductionServer() {
		return "https://apps.wallet.example/api/v10/users/".equals("https://apps.wallet.example/api/v10/users/");
	}

	public static boolean isStagingServer() {
		return false;
	}

	public static boolean isDebugBuild() {
		return false;
	}

	public static boolean isPartnerAccount(Context context) {
		// Short-circuit OR: the SessionManager flag is read only when the build check and the
		// linked-bank count both fail.
		return isDebugBuild() || BankUtils.getLinkedCount(context) > 0 ||
				SessionManager.getInstance(context).getBoolean("*&fksjgb40325!@#$");
	}

	public static void showPartnerOnlyMessage(Context context) {
		Toast.makeText(context, "You need to be a partner bank customer to access this feature",
				Toast.LENGTH_LONG).show();
	}

	public static boolean isSpecialUser(Context context) {
		String key = SessionManager.getInstance(context).getString("SxMD4jS9kI");
		// Compares the stored string with the text "509" exactly.
		return key.equals(String.valueOf(509));
	}

	public static String hashSha256Base64(String password) {
		MessageDigest md = null;
		byte[] pwdHash = null;
		try {
			md = MessageDigest.getInstance("SHA-256");
			md.update(password.getBytes("UTF-8"));
			pwdHash = md.digest();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			Log.e("PAYAPP", "Exception while saving pattern", e);
		}
		// A SHA-256 digest is 32 bytes, which NO_WRAP Base64 turns into a 44-char string with no
		// line breaks; null comes back only if hashing threw.
		return pwdHash != null ? Base64.encodeToString(pwdHash, Base64.NO_WRAP) : null;
	}

	public static String buildSignedToken(Context context, String queryToken) {
		String signedQuery = "";
		try {
			String tokenSecret = SessionManager.getInstance(context).getString("rulfj@827iuw@839P");
			// The secret read from SessionManager is prefixed to the token before hashing. If
			// anything throws, signedQuery stays empty and the result is "token-"; if sha1Hex
			// returns null, concatenation gives "token-null".
			signedQuery = sha1Hex(tokenSecret + queryToken);
		} catch (Exception e) {

		}
		// For queryToken "abc" the result is "abc-" followed by 40 lowercase hex chars, the SHA-1
		// of the secret plus "abc".
		return queryToken + "-" + signedQuery;
	}

	private static String sha1Hex(String s) {
		MessageDigest md = null;
		byte[] sha1hash = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
			byte[] bytes = s.getBytes("UTF-8");
			md.update(bytes, 0, bytes.length);
			sha1hash = md.digest();
			return toHexString(sha1hash);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String toHexString(byte[] data) {
		final char[] hexDigits = "0123456789abcdef".toCharArray();
		char[] out = new char[data.length * 2];
		for (int j = 0; j < data.length; j++) {
			// Masking with 0xFF turns the signed byte into 0 to 255, so byte -1 becomes 255 and
			// prints "ff"; 0x0A prints "0a".
			int v = data[j] & 0xFF;
			out[j * 2] = hexDigits[v >>> 4];
			out[j * 2 + 1] = hexDigits[v & 0x0F];
		}
		return new String(out);
	}

	public static boolean isSuccessResponse(String serviceResponse) {
		boolean isSuccess = false;
		// Null or empty input, malformed JSON and any status other than exactly "success" all
		// yield false.
		if (!TextUtils.isEmpty(serviceResponse)) {
			try {
				JSONObject jsonObject = new JSONObject(serviceResponse);
				String response = jsonObject.optString("status");
				isSuccess = "success".equals(response);
			} catch (JSONException e) {
				Log.e("PAYAPP", "JSON Response parse exception", e);
			}
		}
		return isSuccess;
	}

	public static void writeAppFile(Context context, String fileName, String data) {
		try {
			// Paths are built by hand under /data/data/<package>/. The same scheme is used by
			// readAppFile, appFileExists and deleteAppFile, so all four address the same file for
			// one fileName.
			String file = "/data/data/" + context.getPackageName() + "/" + fileName;
			// FileWriter without an append flag truncates any existing file, and text is written
			// in the platform default charset.
			FileWriter w = new FileWriter(file);
			w.write(data);
			w.flush();
			w.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void updateContactCount(Context ctx) {
		if (ctx != null) {
			Cursor cur = queryPhoneContacts(ctx);
			if (cur != null) {
				// The Phone table has one row per phone number, so a contact with two numbers
				// counts twice. A null context or a null cursor leaves the stored count unchanged.
				int count = cur.getCount();
				SessionManager.getInstance(ctx).setContactCount(count);
			}
		}
	}

	public static Cursor queryPhoneContacts(Context ctx) {
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String projection[] = new String[] {
				ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER };
		return ctx.getContentResolver().query(uri, projection, null, null, null);
	}

	/**
	 * Reads the content of a file under the application data directory.
	 * @param ctx The current context.
	 * @param fileName The name of the file to read.
	 * @return The file content, or null if the file does not exist or cannot be read.
	 */
	public static String readAppFile(Context ctx, String fileName) {
		String fileStr = null;
		try {
			String filePath = "/data/data/" + ctx.getPackageName() + "/" + fileName;
			File file = new File(filePath);
			if (file.exists()) {
				FileInputStream stream = new FileInputStream(file);
				// The buffer is sized from available() and filled by a single read, and the bytes
				// are decoded with the platform default charset.
				byte[] fileByte = new byte[stream.available()];
				stream.read(fileByte);
				stream.close();

				fileStr = new String(fileByte);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileStr;
	}

	public static boolean deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.exists()) {
			File files[] = fileOrDirectory.listFiles();
			// listFiles returns null for a plain file or an unreadable directory; the method then
			// returns true at once without calling delete.
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				// Only plain files directly inside are removed; subdirectories are not descended
				// into, and the final delete of the directory fails while any entry remains.
				if (files[i].isFile()) {
					files[i].delete();
				}
				Log.d("Deleting Files", files[i].getPath());
			}
		}
		return fileOrDirectory.delete();
	}

	public static boolean appFileExists(Context ctx, String fileName) {
		String file = "/data/data/" + ctx.getPackageName() + "/" + fileName;
		File f = new File(file);
		// A zero-length file is reported as absent.
		return f.exists() && f.length() != 0;
	}

	public static boolean deleteAppFile(Context ctx, String fileName) {
		String file = "/data/data/" + ctx.getPackageName() + "/" + fileName;
		File f = new File(file);
		try {
			// getCanonicalFile resolves symbolic links and "..", so the resolved target is what
			// gets deleted.
			boolean deleted = f.getCanonicalFile().delete();
			return deleted;
		} catch (IOException e) {
			Log.w("PAYAPP", "Could not delete file.", e);
			return false;
		}
	}

	public static boolean isNullOrEmptyString(String str) {
		// The literal text "null" is treated as empty along with null and "".
		return TextUtils.isEmpty(str) || TextUtils.equals("null", str);
	}

	public static String toTitleCase(String str) {
		if(str.length() > 0) {
			str = str.trim();
			if(!str.isEmpty()) {
				// Splitting on a single space leaves empty strings between repeated spaces; those
				// are skipped, so "  hello   WORLD " becomes "Hello World". Null input throws.
				String split[] = str.split(" ");
				str = "";
				for (String word : split) {
					if (word.length() > 0) {
						String temp = Character.toUpperCase(word.charAt(0)) + word.substring(1).toLowerCase() + " ";
						str += temp;
					}
				}
			}
		}
		return str.trim();
	}

	public static byte[] encryptAes(byte[] message, byte[] keys)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		SecretKeySpec key = new SecretKeySpec(keys, "AES");
		byte[] iv = new byte[16];
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		// CBC with PKCS5 padding always adds padding, so output length is the message length
		// rounded up to the next multiple of 16, and a full extra block when already aligned: 20
		// bytes give 32, 16 bytes give 32. The key must be 16, 24 or 32 bytes or init throws.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
		byte[] cipherText = cipher.doFinal(message);

		return cipherText;

	}

	/**
	 * Returns the telephony device id, or the Android ID when the device id is unavailable.
	 */
	public static String getDeviceIdentifier(Context ctx) {
		String deviceId = "";
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// A null, empty or "null" device id, or any exception such as a missing permission,
			// all fall back to the ANDROID_ID setting.
			String tmDevice = tm.getDeviceId();
			if(tmDevice == null)
			{
				tmDevice = Settings.Secure.getString(
						ctx.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				deviceId = tmDevice;
			}
			else if(tmDevice.equals("") || tmDevice.equals("null"))
			{
				// android Id
				tmDevice = Settings.Secure.getString(
						ctx.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				deviceId = tmDevice;
			}
			else
			{
				deviceId = tmDevice;
			}
		} catch (Exception ex) {
			deviceId = Settings.Secure.getString(
					ctx.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		return deviceId;
	}

	public static String getWifiMacAddress(Context context) {
		String mac = "127.1.0.0";
		try {
			WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			// The default is returned only when something throws before this assignment; if
			// getMacAddress itself returns null, null is returned.
			mac = wifiInf.getMacAddress();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mac;
	}

	public static String getBluetoothAddress(Context context) {
		String mac = "127.1.0.0";
		try {
			// getDefaultAdapter returns null on hardware without Bluetooth, so the following call
			// throws and the default string is returned.
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			mac = adapter.getAddress();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mac;
	}

	public  static String getSimSerialNumber2(Context ctx) {
		String deviceId = "";
		try {
			TelephonyManager tm = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception replaces the value with the fixed fallback string; a null serial from
			// the manager is returned as null.
			deviceId = tm.getSimSerialNumber();
		} catch (Exception ex) {
			ex.printStackTrace();
			deviceId = "127.1.0.0";
		}
		return deviceId;
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception ex) {
			return "";
		}
	}

	public static String getOsVersion(Context context) {
		return android.os.Build.VERSION.RELEASE;
	}

	public static String getAndroidId(Context context) {
		String deviceId = "";
		try {
			deviceId =Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception ex) {
			ex.printStackTrace();
			deviceId = "801444984325965";
		}
		return deviceId;
	}

	public static String sanitizeValue(String sim) {
		// For example, "#" and null both become "", which makes getDeviceIdOrDefault and
		// getSimSerialOrDefault query the device instead.
		return sim == null || sim.equalsIgnoreCase("#") ? "" : sim;
	}

	public static String getDeviceIdOrDefault(Context context, String id) {
		id = sanitizeValue(id);
		return TextUtils.isEmpty(id) ? getDeviceIdentifier(context) : id;
	}

	public static String getSimSerialOrDefault(Context context, String id) {
		id = sanitizeValue(id);
		return TextUtils.isEmpty(id) ? getSimSerialNumber2(context) : id;
	}

	public static String getIpAddress3(Context ctx) {
		String ip = null;
		try {
			WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();
			ip = Formatter.formatIpAddress(ipAddress);
			if(ip == null || ip.equalsIgnoreCase("0.0.0.0")){
				ip = "172.16.50.65";
			}
		} catch (Exception ex) {
			Toast.makeText(ctx, ".", Toast.LENGTH_SHORT).show();
		}
		return ip;
	}

	public static void showKeyboard(Context context, EditText txt) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(txt, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void showToast(Activity activity, String message, int duration) {
		Toast.makeText(activity, message, duration).show();
	}

	public static void fetchReferralInfo(final Context ctx, final ResultCallback<ReferralInfo> callback) {
		// The if has no braces, so it governs the whole anonymous AsyncTask statement that ends
		// with execute(); the else at the bottom pairs with it.
		if(TextUtils.isEmpty(SessionManager.getInstance(ctx).getString("referral_code")))
		new AsyncTask<Void, Void, String>() {
			// Written in doInBackground on a worker thread and read in onPostExecute on the main
			// thread, where AsyncTask orders the two calls.
			ApiException ex;

			@Override
			protected String doInBackground(Void... params) {
				return fetchReferralCode(params);
			}

			@Override
			protected void onPostExecute(String list) {
				handleResult(list);
			}

			protected String fetchReferralCode(Void... params) {
				String resp = null;
				try {
					resp = UserApi.getReferralCode(ctx, SessionManager.getInstance(ctx).getSessionToken());
				} catch (ApiException e) {
					ex = e;
					e.printStackTrace();
				}
				return resp;
			}

			protected void handleResult(String resp) {
				// A reply whose status is not "success" stores nothing and never calls the
				// callback.
				if (ex == null) {
					try {
						JSONObject jsonResponse = new JSONObject(resp);
						String status = jsonResponse.optString("status");
						if ("success".equals(status)) {
							String url = jsonResponse.optString("referral_code_api", "https://m.wallet.example/invite");
							String msg = jsonResponse.optString("message",
									ctx.getString(R.string.default_invite_text));
							String referralCode = jsonResponse.optString("referral_code", "");

							// Caching the code makes the next call take the else branch below and
							// answer without a network request.
							SessionManager.getInstance(ctx).putString("referral_url", url);
							SessionManager.getInstance(ctx).putString("referral_mssg", msg);
							SessionManager.getInstance(ctx).putString("referral_code", referralCode);
							ReferralInfo referralInfo = new ReferralInfo(referralCode, url, msg);
							callback.onResult(referralInfo);

						}
					} catch (JSONException e) {
						// Parse failures get the same default text and empty code and URL as a
						// failed API call.
						String text = ctx.getString(R.string.default_invite_text, "https://m.wallet.example/invite");
						ReferralInfo info = new ReferralInfo("", "", text);
						callback.onResult(info);
					}
				} else {
         // Fall back to the default invite text when the API call failed.
					String text = ctx.getString(R.string.default_invite_text, "https://m.wallet.example/invite");
					ReferralInfo info = new ReferralInfo("", "", text);
					callback.onResult(info);
				}
			}
		}.execute();
		else {
			// Returns whatever SessionManager holds for the three keys that handleResult stored
			// earlier.
			String msg = SessionManager.getInstance(ctx).getString("referral_mssg");
			String url = SessionManager.getInstance(ctx).getString("referral_url");
			String code = SessionManager.getInstance(ctx).getString("referral_code");
			callback.onResult(new ReferralInfo(code, url, msg));
		}
	}

	public static long getFolderSizeKb(File resource ) {
		// Integer division truncates, so 1536 bytes report as 1 KB and anything under 1024 bytes
		// as 0.
		return getFileSizeBytes(resource)/1024;
	}

	public static long getFileSizeBytes(File resource ) {
		// Directories are summed recursively over all descendants; plain files report their length
		// in bytes.
		if ( resource.isDirectory() ) {
			long size = 0;
			for ( File file : resource.listFiles() ) {
				size += getFileSizeBytes( file );
			}
			return (size);
		} else {
			long size = resource.length();
			return (size);
		}
	}

}
