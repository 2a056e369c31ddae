/*
 * Registers the device with Google Cloud Messaging for a Unity game and reports the result through
 * UnityPlayer.UnitySendMessage to MeldelixUnityCallbacks.HandleCallbacks. _RegisterForGCM runs on
 * the UI thread and checks Google Play services. It then either replies at once with an id cached
 * in SharedPreferences, or starts registerInBackground. That method calls gcm.register off the UI
 * thread, caches the id with the current versionCode and replies from onPostExecute. Every reply
 * is a Gson-serialised map holding the caller's callbackKey plus either "response" with
 * "deviceToken" or "responseError".
 */
package com.meldelix.GCM;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class MeldelixGCMManager {
	private static final String TAG = "MeldelixGCM";

	private static final String mUnityObject = "MeldelixUnityCallbacks";
	private static final String mUnityMethod = "HandleCallbacks";
	/**
	 * Created on the first background registration from the application context, then reused for
	 * later calls.
	 */
	private static GoogleCloudMessaging gcm = null;

	/**
	 * SharedPreferences keys. The id is stored together with the versionCode it was obtained
	 * under.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	

	/**
	 * Takes the activity, the GCM sender id and a key that is echoed back unchanged in the reply.
	 * With a cached id, the reply is {"callbackKey":"k1","response":{"deviceToken":"<id>"}} for
	 * key k1.
	 */
	public static void _RegisterForGCM(final Activity activity, final String senderId, final String callbackKey) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "******Calling _RegisterForGCM");
				if (checkPlayServices(activity)) {
					Log.d(TAG, "******checkPlayServices is available");
					String registrationId = getRegistrationId(activity);
					Log.d(TAG, "******registrationId from getRegistrationId in sharedpreferences is: " + registrationId);
					// An empty id means none is cached or the app version has changed, so a fresh
					// registration is needed.
					if (registrationId.isEmpty()) {
						registerInBackground(activity, senderId, callbackKey);
					} else {
						Log.d(TAG, "*******Got registrationId from prefs");
						Map<String, Object> retVal = new HashMap<String, Object>();
						retVal.put("callbackKey", callbackKey);
						Map<String, Object> deviceTokenMap = new HashMap<String, Object>();
						deviceTokenMap.put("deviceToken", registrationId);
						retVal.put("response", deviceTokenMap);
						Type deviceTokenType = new TypeToken<HashMap<String, Object>>() {}.getType();
						Gson gson = new Gson();
						String jsonStringToReturn = gson.toJson(retVal, deviceTokenType);

						UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, jsonStringToReturn);
					}
				} else {
					// Play services are unavailable, so the reply carries responseError and no
					// deviceToken.
					Log.d(TAG, "You cannot register for GCM since the device is not supported");
					Map<String, Object> retVal = new HashMap<String, Object>();
					retVal.put("callbackKey", callbackKey);
					retVal.put("responseError", "You cannot register for GCM since the device is not supported");
					Type deviceTokenType = new TypeToken<HashMap<String, Object>>() {}.getType();
					Gson gson = new Gson();
					String jsonStringToReturn = gson.toJson(retVal, deviceTokenType);
					Log.d(TAG, "******sending back the registrationId after registering with GCM: " + jsonStringToReturn);
					UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, jsonStringToReturn);
				}

			}
		});
	}


	/**
	 * Returns true only for ConnectionResult.SUCCESS. Recoverable and unrecoverable errors are
	 * both just logged, with no dialog shown, and both count as unsupported.
	 */
	private static boolean checkPlayServices(Activity context) {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Log.i(TAG, "UserrecoverableError in Google Playservices: " + resultCode);
			} else {
				Log.i(TAG, "This device is not supported.");
			}
			return false;
		}
	}

	
	/**
	 * Reads the versionCode of this app's own package, and rethrows a NameNotFoundException as an
	 * unchecked exception.
	 */
	private static int getAppVersion(Activity context) {
		try {
			Context applicationContext = context.getApplicationContext();
			PackageInfo packageInfo = applicationContext.getPackageManager()
					.getPackageInfo(applicationContext.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}


	/**
	 * Uses a preferences file named after the package name, in private mode.
	 */
	private static SharedPreferences getGCMPreferences(Activity context) {
		return context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
	}

	

	/**
	 * Returns an empty string when no id is stored or when the stored versionCode differs from the
	 * current one. For example, stored version 3 with current version 4 returns "" and forces
	 * re-registration. A missing stored version falls back to Integer.MIN_VALUE, which does not
	 * match an ordinary versionCode.
	 */
	private static String getRegistrationId(Activity context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// A stored id is only valid for the app version it was registered with
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * doInBackground runs the blocking gcm.register call off the UI thread and returns the reply
	 * map. onPostExecute then receives that map on the UI thread and sends it to Unity.
	 */
	private static void registerInBackground(final Activity context, final String gcmSenderId, final String callbackKey) {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Map<String, Object> doInBackground(Object... params) {
				String regId = null;
				String msg = "";
				Map<String, Object> returnMap = new HashMap<String, Object>();
				returnMap.put("callbackKey", callbackKey);
				
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context.getApplicationContext());
					}
					// On success the id is cached before the map is returned. On IOException only
					// responseError is set and nothing is stored, so the next call tries again.
					regId = gcm.register(gcmSenderId);
					Log.d(TAG, "******registrationId from gcm.register is: " + regId);

					Map<String, Object> deviceTokenMap = new HashMap<String, Object>();
					deviceTokenMap.put("deviceToken", regId);
					returnMap.put("response", deviceTokenMap);


					Log.d(TAG, "******storing registrationId in sharedpreferences");
					storeRegistrationId(context, regId);
				} catch (IOException ex) {
					msg = "Error while registering for GCM: " + ex.getMessage();
					returnMap.put("responseError", msg);
				}
				return returnMap;
			}

			@Override
			protected void onPostExecute(Object jsonResponseObject) {
				// Serialises the map returned by doInBackground into the JSON string sent to
				// Unity.
				Type deviceTokenType = new TypeToken<HashMap<String, Object>>() {}.getType();
				Gson gson = new Gson();
				String jsonStringToReturn = gson.toJson(jsonResponseObject, deviceTokenType);
				Log.d(TAG, "******sending back the registrationId after registering with GCM: " + jsonStringToReturn);

				UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, jsonStringToReturn);

			}

		}.execute(context,gcmSenderId, callbackKey);
	}

	/**
	 * Writes the id and versionCode together. commit blocks until the write finishes, which
	 * happens here inside doInBackground.
	 */
	private static void storeRegistrationId(Activity context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId: " + regId + " on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

}
