/*
 * Keeps session and account data for the whole process in one SharedPreferences file, holding
 * plain, hashed and encrypted entries side by side. Encrypted entries go through putEncrypted and
 * getDecrypted, which call CryptoUtils with the key held by the application object, cast to
 * WeltelioContext. Bank accounts are kept as one encrypted JSON list, which applyAccountResponse
 * merges into and the account lookups scan; limits, banners and loan items are plain JSON. Missing
 * keys read as empty, 0 or false.
 */
package in.lantalor.weltelio.views.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonSyntaxException;

import in.lantalor.weltelio.WeltelioContext;
import in.lantalor.weltelio.core.model.Banner;
import in.lantalor.weltelio.core.model.Banner.BannerResponse;
import in.lantalor.weltelio.db.LegacyBankModel;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.loan.models.LoanDetails;
import in.lantalor.weltelio.views.settings.WeltelioAddress;
import in.lantalor.weltelio.views.settings.TransactionLimit;

import java.util.ArrayList;
import java.util.Collection;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {

	private SharedPreferences prefs;
	private Context appContext;
	private static SessionManager instance;

	private SessionManager(Context ctx) {
		// Keeping only the application context avoids holding on to whatever Context the first
		// caller passed.
		appContext = ctx.getApplicationContext();
		// Mode 0 is MODE_PRIVATE.
		prefs = appContext.getSharedPreferences("in.lantalor.weltelio", 0);
	}

	/**
	 * Singleton manner
	 */
	public static SessionManager getInstance(Context ctx) {
		// The first call fixes the instance; contexts passed later are ignored.
		if (instance == null) {
			instance = new SessionManager(ctx);
		}
		return instance;
	}

	public void setRegistered(boolean registered) {
		putBoolean("registered", registered);
	}

	public void clearAll() {
		SharedPreferences settings = appContext.getSharedPreferences(
				"in.lantalor.weltelio", 0);
		// commit writes synchronously, unlike the apply used elsewhere, so every key, encrypted
		// ones included, is gone when this returns.
		settings.edit().clear().commit();
	}

	public void remove(String key) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		editor.apply();
	}

	public String getSecureString(String key) {
		return getDecrypted(key, "");
	}

	public int getSecureInt(String key) {
		String value = getDecrypted(key, "0");
		// An absent key gives "0", so the result is 0; a value that fails to decrypt or parse
		// throws NumberFormatException.
		return Integer.valueOf(value);
	}

	public boolean getSecureBoolean(String key) {
		String value = getDecrypted(key, "false");
		// Boolean.valueOf is true only for "true", ignoring case, so a missing or undecryptable
		// value reads as false.
		return Boolean.valueOf(value);
	}

	public long getSecureLong(String key) {
		String value = getDecrypted(key, "0");
		// This behaves like getSecureInt: 0 when absent, and NumberFormatException for unparsable
		// or undecryptable text.
		return Long.valueOf(value);
	}

	public void putSecureString(String key, String value) {
		putEncrypted(key, value);
	}

	public void putSecureBoolean(String key, boolean value) {
		putEncrypted(key, String.valueOf(value));
	}

	public void putSecureLong(String key, long value) {
		putEncrypted(key, String.valueOf(value));
	}

	public void putSecureInt(String key, int value) {
		putEncrypted(key, String.valueOf(value));
	}

	public void saveHashedToken(String token) {
		// Only the hash is stored, so a token can be checked later by hashing it again and
		// comparing it with getHashedToken.
		String hashed = CryptoUtils.sha256Base64(token);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("HAvjR0bbvz", hashed);
		editor.apply();
	}

	/**
	 * encrypts and stores variables in preferences
	 */
	private void putEncrypted(String key, String value) {
		// A null value leaves any earlier entry untouched rather than removing it.
		if (value == null)
			return;
		// The key is fetched from the application object on every call; an application of another
		// type throws ClassCastException.
		SecretKey secretKey = ((WeltelioContext) appContext
				.getApplicationContext()).getSecretKey();

		SharedPreferences.Editor editor = prefs.edit();
		// If encryption fails, encrypt returns null, and putString with null removes the key.
		editor.putString(key, CryptoUtils.encrypt(value, secretKey));
		editor.apply();
	}

	/**
	 * returns the value in preferences decrypted & corresponding to key
	 */
	private String getDecrypted(String key, String def) {
		// An empty stored string is treated like a missing key and gives the default.
		String value = prefs.getString(key, "");
		if (value.length() == 0)
			return def;

		SecretKey secretKey = ((WeltelioContext) appContext
				.getApplicationContext()).getSecretKey();
		// This can be null when decryption fails, so callers must handle null.
		return CryptoUtils.decrypt(value, secretKey);
	}

	public String getHashedToken() {
		return prefs.getString("HAvjR0bbvz", "");
	}

	public String getStoredString() {
		return getString("lsuqnkqnRG");
	}

	public LegacyBankModel loadDbAccount() {
		LegacyBankModel bankModel = new LegacyBankModel();
		bankModel.setStoredString(getStoredString());
		bankModel.setBankSymbol(getString("h4RlGkE623"));
		bankModel.setMmid(getString("btukm4A37j"));
		bankModel.setAccountDetail(getString("UqlhZ6zMFv"));
		bankModel.setAccountExtra(getString("pQbybbQ7ss"));
		// The GCM registration id and the account fields are stored plain, as their writers put them.
		bankModel.setGcmRegId(getString("WELTELIO_GCM_REG_ID"));
		bankModel.setBankName(getString("yqmunJ55RS"));
		// The MPIN length defaults to "4" when never stored; non-numeric stored text throws here.
		bankModel.setMpinDigits(Integer.valueOf(prefs.getString("LX8Ge0qIqD", "4")));
		// The partner flag defaults to true when never stored.
		bankModel.setPartner(prefs.getBoolean("F8O46KwiTm", true));
		bankModel.setVpaAvailable(getBoolean("ahj@&^wohg$#*@!"));
		return bankModel;
	}

	public void storeCredentials(String key, String value) {
		// The value is stored in plain text under the caller's key, exactly as putString stores
		// it.
		putString(key, value);
	}

	public void putString(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.apply();
	}

	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	public void putInt(String key, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public String getString(String key) {
		return prefs.getString(key, "");
	}

	public boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public void setEmailStatus(int status) {
		putInt("email_status", status);
	}

	/** 1 = e-mail given but not verified, 2 = verified. */
	public int getEmailStatus() {
		return getInt("email_status");
	}

	public String getDob() {
		return getString("user_dob");
	}

	public void setContactCount(int count) {
		putInt("contact_count", count);
	}

	public int getContactCount() {
		return getInt("contact_count");
	}

	public BankAccount getPrimaryAccount() {
		// Every lookup decrypts and parses the whole list again, then returns the first primary
		// account or null.
		for (BankAccount account : getAccounts()) {
			if (account.isPrimary())
				return account;
		}
		return null;
	}

	public BankAccount getAccount(String bankId) {
		for (BankAccount account : getAccounts()) {
			// TextUtils.equals treats two nulls as equal, so a null bankId matches an account that
			// has no id.
			if (TextUtils.equals(account.getBankId(), bankId))
				return account;
		}
		return null;
	}

	public void setContactCountUpdatePreference(int preferenceStatus) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("contact_count_update_preference", preferenceStatus);
		editor.apply();
	}

	public int getContactCountUpdatePreference() {
		return prefs.getInt("contact_count_update_preference", 0);
	}

	public void setAddress(WeltelioAddress address) {
		com.google.gson.Gson gson = new com.google.gson.Gson();
		// The address is stored as encrypted Gson JSON; getAddress reverses both steps.
		putEncrypted("bfohwf1415oiqoif", gson.toJson(address));
	}

	public WeltelioAddress getAddress() {
		com.google.gson.Gson gson = new com.google.gson.Gson();
		String json = getDecrypted("bfohwf1415oiqoif", "");
		WeltelioAddress address = null;
		try {
			// Empty or null text gives null from Gson; malformed JSON is logged and also gives
			// null.
			address = gson.fromJson(json, WeltelioAddress.class);
		} catch (JsonSyntaxException e) {
			Log.e("WELTELIO", e.toString());
		}
		return address;
	}

	public void setSessionToken(String token) {
		putEncrypted("qiwbfmakmwbfajbj", token);
	}

	public String getSessionToken() {
		return getDecrypted("qiwbfmakmwbfajbj", "");
	}

	public void setAuxCounter(int count) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("hewfjw902admbf", count);
		editor.apply();
	}

	public int getAuxCounter() {
		return prefs.getInt("hewfjw902admbf", 0);
	}

	public void setMaxTransactionLimit(TransactionLimit limit) {
		SharedPreferences.Editor editor = prefs.edit();
		com.google.gson.Gson gson = new com.google.gson.Gson();
		editor.putString("weltelio_max_transaction_limit", gson.toJson(limit));
		editor.apply();
	}

	public TransactionLimit getMaxTransactionLimit() {
		com.google.gson.Gson gson = new com.google.gson.Gson();
		String json = prefs.getString("weltelio_max_transaction_limit", "");
		TransactionLimit limit = null;
		try {
			// An absent entry gives null; malformed JSON is logged and gives null.
			limit = gson.fromJson(json, TransactionLimit.class);
		} catch (JsonSyntaxException e) {
			Log.e("WELTELIO", e.toString());
		}
		return limit;
	}

	public void setTransactionLimit(TransactionLimit limit) {
		SharedPreferences.Editor editor = prefs.edit();
		com.google.gson.Gson gson = new com.google.gson.Gson();
		editor.putString("weltelio_transaction_limit", gson.toJson(limit));
		editor.apply();
	}

	public TransactionLimit getTransactionLimit() {
		com.google.gson.Gson gson = new com.google.gson.Gson();
		String json = prefs.getString("weltelio_transaction_limit", "");
		TransactionLimit limit = null;
		try {
			limit = gson.fromJson(json, TransactionLimit.class);
		} catch (JsonSyntaxException e) {
			Log.e("WELTELIO", e.toString());
		}
		return limit;
	}

	public boolean isNonWeltelioAccountSyncUpdated() {
		return prefs.getBoolean("non_weltelio_account_sync_status_updated", false);
	}

	public void setNonWeltelioAccountSyncUpdated(boolean updatedBank) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("non_weltelio_account_sync_status_updated", updatedBank);
		editor.apply();
	}

	public void setCarousel(String json) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("weltelio_carousel", json);
		editor.apply();
	}

	public ArrayList<Banner> getCarousel() {
		com.google.gson.Gson gson = new com.google.gson.Gson();
		String json = prefs.getString("weltelio_carousel", "");
		ArrayList<Banner> carousel = new ArrayList<Banner>();
		// Only a response whose status is "success" contributes; otherwise the empty list is
		// returned.
		if (!TextUtils.isEmpty(json)) {
			try {
				BannerResponse response = gson.fromJson(json, BannerResponse.class);
				if ("success".equals(response.getStatus())) {
					carousel = response.getData().getBanners();
				}
			} catch (JsonSyntaxException e) {
				Log.e("WELTELIO", e.toString());
			}
		}
		return carousel;
	}

	public BankAccount loadAccountDetails() {
		BankAccount bankAccount = new BankAccount();
		bankAccount.setBankSymbol(getString("h4RlGkE623"));
		bankAccount.setMmid(getString("btukm4A37j"));
		bankAccount.setBankName(getString("yqmunJ55RS"));
		bankAccount.setAccountNumber(getString("qNk7bqkpXX"));
		bankAccount.setPartner(prefs.getBoolean("F8O46KwiTm", true));
		// The primary flag defaults to true when never stored.
		bankAccount.setPrimary(prefs.getBoolean("06Kw$8m0!", true));
		bankAccount.setBankId(getString("@894wjhbfwbjh!"));
		// The MPIN length is stored as a String; loadDbAccount parses it to an int.
		bankAccount.setMpinDigits(prefs.getString("LX8Ge0qIqD", "4"));

		// The limits come from the plain JSON entry and may be null.
		bankAccount.setLimits(getTransactionLimit());
		bankAccount.setVpaAvailable(getBoolean("ahj@&^wohg$#*@!"));
		return bankAccount;
	}

	public void saveAccountDetailsFromJson(String json) {
		if (!TextUtils.isEmpty(json)) {
			JSONObject object;
			try {
				object = new JSONObject(json);
				if ("success".equals(object.optString("status", "failure"))) {
					// account_details is Base64 text; the decoded text is stored encrypted under
					// the key getAccounts reads, replacing what was there.
					byte[] data = Base64.decode(object.optString("account_details").getBytes(), Base64.NO_WRAP);
					String accountStr = new String(data);
					putEncrypted("9wi:soh&13qf*;dr", accountStr);
				}
			} catch (JsonSyntaxException e) {
				Log.e("WELTELIO", e.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public BankAccount applyAccountResponse(String json) {
		if (!TextUtils.isEmpty(json)) {
			JSONObject object;
			try {
				com.google.gson.Gson gson = new com.google.gson.Gson();
				object = new JSONObject(json);
				if ("success".equals(object.optString("status", "failure"))) {
					byte[] data = Base64.decode(object.optString("account_details").getBytes(), Base64.NO_WRAP);
					String accountStr = new String(data);
					// Merge rule: for example, with stored ids A and B, a response for B updates
					// B's status, CB flag and account number in place, while a response for C
					// gives A, B, C.
					ArrayList<BankAccount> bankAccounts = getAccounts();
					BankAccount bankAccount = gson.fromJson(accountStr, BankAccount.class);
					// True here means the response's bank id has not been found yet, so the
					// account must be appended.
					boolean updated = true;
					for (BankAccount account : bankAccounts) {
						if (!TextUtils.equals(account.getBankId(), bankAccount.getBankId()))
							continue;
						updated = false;
						account.setStatus(bankAccount.getStatus());
						account.setCbAccount(bankAccount.isCbAccount());
						account.setAccountNumber(bankAccount.getAccountNumber());
						break;
					}
					if (updated) {
						bankAccounts.add(bankAccount);
					}
					String vpaDetails = object.optString("vpa_account_details");
					if (!TextUtils.isEmpty(vpaDetails)) {
						Collection<BankAccount> vpaAccountCollection = gson.fromJson(vpaDetails,
								new com.google.gson.reflect.TypeToken<Collection<BankAccount>>() {
						}.getType());
						if (vpaAccountCollection != null) {
							// VPA accounts are appended as they come, with no merge by bank id.
							bankAccounts.addAll(vpaAccountCollection);
						}
					}
					saveAccounts(bankAccounts);
					// This returns the parsed response account, not the stored copy it was merged
					// into.
					return bankAccount;
				}
			} catch (Exception e) {
				// Any failure, such as bad Base64 or JSON, is logged and returns null without
				// saving.
				Log.e("WELTELIO", e.toString());
			}
		}
		return null;
	}

	/** Loan details kept as a JSON list under the key; empty when the key holds no list. */
	public ArrayList<LoanDetails> getItems(String key) {
		// Reading through getAll means a non-String value under the key, such as a boolean, is
		// skipped instead of throwing ClassCastException.
		Object json = prefs.getAll().get(key);
		ArrayList<LoanDetails> items = null;
		if (json instanceof String && !TextUtils.isEmpty((String) json)) {
			items = new com.google.gson.Gson().fromJson((String) json,
					new com.google.gson.reflect.TypeToken<ArrayList<LoanDetails>>() {
			}.getType());
		}
		// The result is never null; malformed non-empty JSON still throws from Gson.
		return items != null ? items : new ArrayList<LoanDetails>();
	}

	/** Keeps the loan details as the JSON list getItems reads. */
	public void setItems(String key, ArrayList<LoanDetails> items) {
		putString(key, new com.google.gson.Gson().toJson(items));
	}

	/** Whether the key holds a stored true, or a list (the user's loans) that holds any. */
	public boolean isEnabled(String key) {
		// For example, a stored true gives true, a list holding one loan gives true, and "[]" or
		// an absent key gives false.
		return Boolean.TRUE.equals(prefs.getAll().get(key)) || !getItems(key).isEmpty();
	}

	public void saveAccounts(ArrayList<BankAccount> accounts) {
		com.google.gson.Gson gson = new com.google.gson.Gson();
		// The whole list is overwritten, so callers read it with getAccounts, change it and pass
		// the full list back.
		putEncrypted("9wi:soh&13qf*;dr", gson.toJson(accounts));
	}

	public ArrayList<BankAccount> getAccounts() {
		com.google.gson.Gson gson = new com.google.gson.Gson();
		String json = getDecrypted("9wi:soh&13qf*;dr", "");
		ArrayList<BankAccount> bankAccounts = new ArrayList<>();
		// Null from a failed decryption also counts as empty and yields an empty list.
		if (!TextUtils.isEmpty(json)) {
			try {
				Collection<BankAccount> accountCollection = gson.fromJson(json,
						new com.google.gson.reflect.TypeToken<Collection<BankAccount>>() {
				}.getType());
				if (accountCollection != null) {
					// The entries are copied into an ArrayList, so callers get an ArrayList
					// whatever collection type Gson built.
					bankAccounts.addAll(accountCollection);
				}
			} catch (JsonSyntaxException e) {
				Log.e("WELTELIO", e.toString());
			}
		}
		return bankAccounts;
	}
}
