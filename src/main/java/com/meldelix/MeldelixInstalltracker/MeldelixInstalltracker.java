/*
 * Gathers device and install identifiers and returns them to a Unity script as JSON. Each public
 * entry point posts a Runnable to the activity's UI thread. The Runnable builds a map holding the
 * caller's callbackKey and a nested response map, serializes it with Gson, and sends it through
 * UnitySendMessage to one fixed object and method. The default-args entry point draws on the
 * package-private helpers: a telephony id with a serial fallback, the Android ID with a salted
 * MAC-hash fallback, SHA-1 hex digests, the Wi-Fi MAC and a content-provider attribution id. The
 * class keeps no mutable state; only constants are shared.
 */
package com.meldelix.MeldelixInstalltracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class MeldelixInstalltracker {

  private static final String TAG = "MeldelixInstalltracker";
  
  // Salt appended to the MAC address before hashing.
  private static final String CASPER_SALT = "a685664e2d0552c906d6ed0da38bc246cb16c036";

   // ************************************************************************************************************************
   // Callbacks
   // ************************************************************************************************************************
   private static final String mUnityObject = "MeldelixUnityCallbacks";
   /**
    * Together with mUnityObject, this names the Unity object and method that receive every reply;
    * both entry points send to this same pair.
    */
   private static final String mUnityMethod = "HandleCallbacks";

   /**
    * getAttributionId reads only this column from the provider below and returns null when the
    * query yields no cursor or no first row.
    */
   private static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";
   private static final Uri ATTRIBUTION_ID_CONTENT_URI =
      Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
   
   // ************************************************************************************************************************
   // Entry points; results are sent back through UnitySendMessage
   // ************************************************************************************************************************
   
   // sends the Android ID back to the callback object
   public static void GetAndroidId(final Activity activity, final String callbackKey) 
   {
      // The work is posted to the UI thread, so this method returns before anything is sent; the
      // result reaches Unity later through UnitySendMessage.
      activity.runOnUiThread(new Runnable() 
      {
         @Override
         public void run() 
         {
            Log.d(TAG, "GetAndroidId called!!!");

            String androidID = Settings.Secure.getString(activity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            
            Log.d(TAG, "*****AndroidId is: " + androidID);

            // The reply has the shape {callbackKey, response: {data: androidID}}, which echoes the
            // caller's key next to the value.
            Map<String, Object> nativeObject = new HashMap<String, Object>();
            nativeObject.put("callbackKey",  callbackKey);
            Map<String, Object> response = new HashMap<String, Object>();
            response.put("data", androidID);
            nativeObject.put("response",  response);

            // The TypeToken supplies the generic map type to Gson; the nested response map is
            // written as a JSON object.
            Type type = new TypeToken<Map<String, Object>>(){}.getType();
            String dto = new Gson().toJson(nativeObject, type);

            UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, dto); 
         }
      });
   }

   /**
    * Collects identifiers and app info into a single reply. When neither the Android ID nor the
    * salted MAC hash is available, it sends nothing at all, so the caller gets no reply for this
    * callbackKey.
    */
   public static void _GetDefaultArgsFromNativeCode(final Activity activity, final String callbackKey) 
   {
      activity.runOnUiThread(new Runnable() 
      {
         @Override
         public void run() 
         {
            Log.d(TAG, "_GetDefaultArgsFromNativeCode called!!!");

            Context context = activity.getApplicationContext();

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String carrier = tm.getNetworkOperatorName();
            // Placeholder sent when READ_PHONE_STATE is not granted, or when getDeviceId refuses
            // the id anyway, as it does from Android 10.
            String imei = "no permission";

            // The permission is checked first, so a missing grant keeps the placeholder instead of
            // calling getDeviceId.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                try { imei = tm.getDeviceId(); } catch (SecurityException e) { Log.w(TAG, "getDeviceId refused", e); }
            }
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // getRawDeviceId returns its placeholder rather than an empty value when the
            // permission is missing. This fallback to the Android ID therefore happens only when
            // getDeviceId returned empty and Build.SERIAL gave nothing either.
            String id = getRawDeviceId(context);
            if (TextUtils.isEmpty(id)) {
                id = androidId;
            }

            // When the Android ID is missing, androidId becomes the salted MAC hash, and the odin1
            // and androidId fields below both derive from it.
            if (TextUtils.isEmpty(androidId)) {
                androidId = getSaltedMac(context);
            }

            // Both sources being empty is the only path on which no message is sent.
            if (TextUtils.isEmpty(androidId)) {
                Log.e(TAG, "No valid device unique identifier found!");
            } else {

               // getZDID reads the Android ID again on API 9 and above, ignoring the MAC
               // replacement made above; an empty result becomes "" so that snuId and zDID still
               // carry a string.
               String zdid = getZDID(context);
               if (TextUtils.isEmpty(zdid)) {
                  zdid = "";
               }

               Map<String, Object> nativeObject = new HashMap<String, Object>();
               nativeObject.put("callbackKey",  callbackKey);
               Map<String, Object> response = new HashMap<String, Object>();

               // Any exception while filling the fields, for example NameNotFoundException from
               // getPackageInfo, skips attaching response. The reply then carries only callbackKey
               // and responseError, and the fields already put are dropped.
               try 
               {
                  // application info
                  String bundleID = context.getApplicationInfo().packageName;
                  String appVersion = String.valueOf(context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0).versionName);
                  String referralString = ReferralReceiver.getReferralString(context);
                  String fbAttrId = getAttributionId(context);

                  response.put("snuId", zdid);
                  response.put("zDID", zdid);
                  response.put("bundleId", bundleID);
                  response.put("appVersion", appVersion);
                  response.put("deviceName", android.os.Build.MODEL);
                  response.put("deviceVersion", android.os.Build.VERSION.RELEASE);
                  response.put("mobileCarrier", carrier);
                  response.put("deviceId", id);
                  response.put("imei", imei);
                  // odin1 is the 40-character lowercase hex SHA-1 of androidId's default-charset
                  // bytes.
                  response.put("odin1", getSHA1(androidId));

                  // This may be null when Wi-Fi info is unavailable; it is put into the map as is.
                  String macId = getMacAddress(context);
                  response.put("macId", macId);
                  response.put("androidId", androidId);
                  response.put("installReferrer", referralString);
                  response.put("fbAttrId", fbAttrId);

                  nativeObject.put("response",  response);
               }catch(Exception e)
               {
                  e.printStackTrace();
                  nativeObject.put("responseError",  e.getMessage());
               }

               Type type = new TypeToken<Map<String, Object>>(){}.getType();
               String dto = new Gson().toJson(nativeObject, type);

               Log.d(TAG, "******sending back the _GetDefaultArgsFromNativeCode in android: " + dto);

               UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, dto); 
            }
         }
      });
   }

   // ***************************************************************************************************************************
   // helpers for creating the device ID
   // ***************************************************************************************************************************

   /**
    * Helper to convert a byte array into a hex string.
    */
   private static String byteArray2Hex(byte [] buffer)
   {
      StringBuffer formattedBuffer = new StringBuffer();
      for (int i = 0; i < buffer.length; i++) {
         // Masking with 0xff maps the signed byte into 0..255, and a single digit gets a leading
         // zero. For example, byte 10 gives "0a" and byte -1 gives "ff", so a 20-byte SHA-1 digest
         // yields 40 characters.
         String conversion = Integer.toHexString(buffer[i]&0xff);
         if ( conversion.length() < 2 )
            formattedBuffer.append( "0" );
         formattedBuffer.append(conversion);
      }
      return formattedBuffer.toString();
   }

   // ***************************************************************************************************************************
   // Facebook attribution ID
   // ***************************************************************************************************************************
   static String getAttributionId(Context context) 
   {
      // Stays null unless a row is read; any exception is logged as a warning and also leaves
      // null.
      String attributionId = null;
      try 
      {
          String [] projection = {ATTRIBUTION_ID_COLUMN_NAME};
          Cursor c = context.getContentResolver().query(ATTRIBUTION_ID_CONTENT_URI, projection, null, null, null);
          try 
          {   
             // This early return still runs the finally block, which closes a non-null cursor.
             if (c == null || !c.moveToFirst()) 
             {
                return null;
             }
             // If the column is absent, getColumnIndex returns -1 and getString throws; the outer
             // catch logs this and null is returned.
             attributionId = c.getString(c.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
          } 
          finally
          {
              // Closing in finally releases the cursor whether the read succeeded, returned early
              // or threw.
              if (c != null && !c.isClosed()) 
              {
                  c.close();
              }
          }
      } 
      catch (Exception e) 
      {
         Log.w(TAG, "Exception getting facebook id:" + e.getMessage());
      }
      return attributionId;
   }


   // ***************************************************************************************************************************
   // Mac Address
   // ***************************************************************************************************************************
   static String getMacAddress(Context context)
   {
      // Throwable is caught, so any failure while reading Wi-Fi info, including a missing
      // permission, results in null.
      try 
      {
         WifiManager wim = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
         if (wim != null) 
         {
            WifiInfo wi = wim.getConnectionInfo();
            if (wi != null) 
            {
               return wi.getMacAddress();
            }
         }
      } 
      catch (Throwable t) 
      {
         Log.w(TAG, "Error getting wifi mac address", t);
      }
      return null;
   }

   // ***************************************************************************************************************************
   // Compute SHA1
   // ***************************************************************************************************************************
   static String getSHA1(String str) 
   {
      // Null or empty input returns null, and so does an unavailable SHA1 algorithm, since md then
      // stays null.
      if (!TextUtils.isEmpty(str)) 
      {
         MessageDigest md = null;
         try 
         {
            md = MessageDigest.getInstance("SHA1");
         } 
         catch (NoSuchAlgorithmException e) 
         {
            Log.e(TAG, "Error instantiating SHA1", e);
         }

         if (md != null) 
         {
            // getBytes uses the platform default charset, so the digest depends on that encoding
            // for non-ASCII input.
            md.update(str.getBytes());
            return byteArray2Hex(md.digest());
         }
      }

      return null;
   }

   // ***************************************************************************************************************************
   // Salted Mac Address
   // ***************************************************************************************************************************
   static String getSaltedMac(Context context) 
   {
      String macAddress = getMacAddress(context);
      if (TextUtils.isEmpty(macAddress)) 
      {
         return null;
      } 
      else 
      {
         // The salt constant is appended to the MAC address and the whole string is hashed; the
         // result is always 40 hex characters when the MAC is non-empty.
         return getSHA1(macAddress + CASPER_SALT);
      }
   }

   // ****************************************************************************************************************************
   // ZID Part
   //
   // Get raw device ID
   //******************************************************************************************************************************
   @SuppressLint("NewApi")
   static String getRawDeviceId(Context context) 
   {
      String deviceId = null;

      if (deviceId == null) 
      {
         TelephonyManager tm = 
             (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

         // Returned as is when the permission is missing or getDeviceId refuses the id; being
         // non-empty, it skips the serial fallback.
         deviceId = "no permission";

         // The placeholder survives both a missing grant and a SecurityException. Because it is
         // non-empty, the serial fallback below is skipped in those cases.
         if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
         {
             try { deviceId = tm.getDeviceId(); } catch (SecurityException e) { Log.w(TAG, "getDeviceId refused", e); }
         }

         Log.d(TAG, "TelephonyManager: deviceID - {0}, " + deviceId);

         // This fallback runs only when getDeviceId itself returned null or an empty string.
         if (TextUtils.isEmpty(deviceId)) 
         {
            //Build.SERIAL is only available for 2.3+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) 
            {
               Log.d(TAG, "Trying to get serial of 2.3+ device...");

               // On devices below API 9, an empty device id is returned unchanged.
               deviceId = Build.SERIAL;
               Log.d(TAG, "SERIAL: deviceID - {0}," + deviceId);
             }
          }
      }
      return deviceId;
   }

   // ***************************************************************************************************************************
   // Generate the Meldelix Device ID
   // ***************************************************************************************************************************
   static String getZDID(Context context)
   {
      String zid = null;

      if (TextUtils.isEmpty(zid)) 
      {
         // From API 9 the Android ID is returned even when it is null; only older devices use the
         // salted MAC hash, which can also be null.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) 
         {
            Log.d(TAG, "Trying to get android id of 2.3+ device...");

            zid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d(TAG, "ZID: android id - {0}," + zid);
         } else
         {
            zid = getSaltedMac(context);
         }
      }      
      return zid;
   }

}
