/*
 * Static entry points through which the host activity schedules, cancels and clears local
 * notifications. _QueueLocalNotification parses a JSON description and copies its fields into
 * extras of an intent aimed at the broadcast receiver. It records the id in a string set in the
 * package-named preferences and sets an RTC alarm whose PendingIntent uses that id as its request
 * code. When the alarm fires, the receiver forwards the intent to the job service, which posts the
 * notification and removes the id from the set. Cancellation rebuilds a matching PendingIntent
 * from the same receiver intent and id. The queue, clear and cancel calls do their work on the
 * activity's UI thread.
 */
package com.meldelix.LocalNotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.meldelix.LocalNotification.Badging.DefaultBadger;
import com.meldelix.LocalNotification.Badging.HTCBadger;
import com.meldelix.LocalNotification.Badging.SamsungBadger;
import com.meldelix.LocalNotification.Badging.SonyBadger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class MeldelixLocalNotification {
	private static final String TAG = "MeldelixLocalNotification";
	/**
	 * Fallback id for notifications without "id". It starts at 1 and increments on each use, skipping
	 * ids still recorded as pending, so a new process that counts from 1 again does not replace an
	 * earlier alarm; it is only touched on the UI thread.
	 */
	static int notificationID = 1;
	/**
	 * Preferences key of the string set of scheduled ids; the job service removes ids from the
	 * same key when it posts.
	 */
	public static final String localNotifID = "localNotifID";
	/**
	 * Boolean preference that the service checks before badging each posted notification.
	 */
	public static final String badgingEnabledPrefKey = "localNotifBadgingEnabled";


	/**
	 * Key names used both in the JSON input and as intent extras. The service reads several of
	 * them as literal strings, so renaming one here needs the same change there.
	 */
	public static final class Keys {
		public static final String TITLE = "alertTitle";
		public static final String CONTENT = "alertBody";
		public static final String TICKER = "ticker";
		public static final String USER_INFO = "userInfo";
		public static final String ICON_NAME = "alertLaunchImage";
		public static final String SOUND = "soundName";
		public static final String ID = "id";
		public static final String FIREDATEUNIXTS = "firedateunixts";
		public static final String COLLAPSED_IMG_URL = "collapsed_img_url";
		public static final String COLLAPSED_IMG_LOCAL_URL = "collapsed_img_local_url";
		public static final String EXPANDED_IMG_URL = "expanded_img_url";
		public static final String EXPANDED_IMG_LOCAL_URL = "expanded_img_local_url";
		public static final String COLLAPSED_IMG_TYPE = "collapsed_type";
		public static final String EXPANDED_IMG_TYPE = "expanded_type";
		/**
		 * Extra for the resolved drawable id of alertLaunchImage; it is not read from the JSON.
		 */
		public static final String ICON_ID = "iconId";
    }
    
    /**
     * Schedules one notification from a JSON object string. Malformed JSON, or an id or
     * firedateunixts that is not numeric, throws into the catch before the id is recorded or the
     * alarm is set, so nothing is scheduled.
     */
    public static void _QueueLocalNotification(final Activity activity, final String localNotificationString) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, localNotificationString);

                    Context context = activity.getApplicationContext();
                    JSONObject localNotificationJson = new JSONObject(localNotificationString);
                    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(context, NotificationBroadcastReceiver.class);

                    if (localNotificationJson.has(Keys.TITLE)) {
                        intent.putExtra(Keys.TITLE, localNotificationJson.getString(Keys.TITLE));
                    } else {
                        Log.e(TAG, "alertTitle is not set in local notification");
                    }

                    if (localNotificationJson.has(Keys.CONTENT)) {
                        intent.putExtra(Keys.CONTENT, localNotificationJson.getString(Keys.CONTENT));
                    } else {
                        Log.e(TAG, "alertBody is not set in local notification");
                    }

                    if (localNotificationJson.has(Keys.TICKER)) {
                        intent.putExtra(Keys.TICKER, localNotificationJson.getString(Keys.TICKER));
                    } else {
                        Log.d(TAG, "ticker is not set in local notification");
                    }

                    if (localNotificationJson.has(Keys.USER_INFO)) {
                        intent.putExtra(Keys.USER_INFO, localNotificationJson.getString(Keys.USER_INFO));
                    } else {
                        Log.d(TAG, "userInfo is not set in local notification");
                    }

                    if (localNotificationJson.has(Keys.ICON_NAME)) {
                        // The drawable is looked up by name; an unknown name stores 0.
                        int id = context.getResources().getIdentifier(localNotificationJson.getString(Keys.ICON_NAME), "drawable", context.getPackageName());
                        intent.putExtra(Keys.ICON_ID, id);
                    } else {
                        Log.e(TAG, "alertLaunchImage is not set in local notification, NotificationManager will ignore this notification");
                    }

                    // Default fire time: 1000 * 60 * 10 = 600000 ms, ten minutes after the current
                    // wall-clock time.
                    long firstFire = System.currentTimeMillis() + 1000 * 60 * 10;
                    if (localNotificationJson.has(Keys.FIREDATEUNIXTS)) {
                        intent.putExtra(Keys.FIREDATEUNIXTS, localNotificationJson.getString(Keys.FIREDATEUNIXTS));
                        // The field holds seconds since the epoch and is converted to the
                        // milliseconds AlarmManager expects. Example: "1000" gives 1,000,000 ms. A
                        // time already past fires right away.
                        firstFire = Long.parseLong(localNotificationJson.getString(Keys.FIREDATEUNIXTS)) * 1000;
                    } else {
                        Log.d(TAG, "firedateunixts is not set in local notification, will set default 10 mins");
                    }

                    if (localNotificationJson.has(Keys.SOUND)) {
                        intent.putExtra(Keys.SOUND, localNotificationJson.getString(Keys.SOUND));
                    } else {
                        Log.d(TAG, "sound is not set in local notification, will set the default sound");
                    }

                    if (localNotificationJson.has(Keys.COLLAPSED_IMG_URL)) {
                        intent.putExtra(Keys.COLLAPSED_IMG_URL, localNotificationJson.getString(Keys.COLLAPSED_IMG_URL));
                    } else {
                        Log.d(TAG, "collapsed_img_url is not set in local notification");
                    }

                    if (localNotificationJson.has(Keys.COLLAPSED_IMG_LOCAL_URL)) {
                        intent.putExtra(Keys.COLLAPSED_IMG_LOCAL_URL, localNotificationJson.getString(Keys.COLLAPSED_IMG_LOCAL_URL));
                    } else {
                        Log.d(TAG, "collapsed_img_local_url is not set in local notification");
                    }

                    if (localNotificationJson.has(Keys.EXPANDED_IMG_URL)) {
                        intent.putExtra(Keys.EXPANDED_IMG_URL, localNotificationJson.getString(Keys.EXPANDED_IMG_URL));
                    } else {
                        Log.d(TAG, "expanded_img_url is not set in local notification");
                    }

                    if (localNotificationJson.has(Keys.EXPANDED_IMG_LOCAL_URL)) {
                        intent.putExtra(Keys.EXPANDED_IMG_LOCAL_URL, localNotificationJson.getString(Keys.EXPANDED_IMG_LOCAL_URL));
                    } else {
                        Log.d(TAG, "expanded_img_local_url is not set in local notification");
                    }

                    if (localNotificationJson.has(Keys.COLLAPSED_IMG_TYPE)) {
                        intent.putExtra(Keys.COLLAPSED_IMG_TYPE, localNotificationJson.getString(Keys.COLLAPSED_IMG_TYPE));
                    } else {
                        Log.d(TAG, "collapsed_type is not set in local notification");
                    }

                    if (localNotificationJson.has(Keys.EXPANDED_IMG_TYPE)) {
                        intent.putExtra(Keys.EXPANDED_IMG_TYPE, localNotificationJson.getString(Keys.EXPANDED_IMG_TYPE));
                    } else {
                        Log.d(TAG, "expanded_type is not set in local notification");
                    }

                    int currentID;
                    if (localNotificationJson.has(Keys.ID)) {
                        // org.json's getString also returns numeric values as text, so both 7 and
                        // "7" give id 7.
                        currentID = Integer.parseInt(localNotificationJson.getString(Keys.ID));
                    } else {
                        Set<String> pending = activity.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS).getStringSet(localNotifID, new HashSet<String>());
                        while (pending.contains(String.valueOf(notificationID))) notificationID++;
                        currentID = notificationID;
                        notificationID++;
                        Log.d(TAG, "id is not set in local notification, will set auto-increased id : " + currentID);
                    }
                    // This one id becomes the posted notification's id, the alarm request code and
                    // the recorded pending id.
                    intent.putExtra(Keys.ID, currentID);

                    // Records the id off the UI thread. params are the activity, the preferences
                    // key and the id, in that order.
                    AsyncTask<Object, Object, Object> asyncTask = new AsyncTask<Object, Object, Object>() {
                        @Override
                        protected Object doInBackground(Object... params) {
                            final Activity activity = (Activity)params[0];
                            final String key = (String)params[1];

                            SharedPreferences localNotificationSharedPref = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Context.MODE_MULTI_PROCESS);
                            if (localNotificationSharedPref != null) {
                                Set<String> value = localNotificationSharedPref.getStringSet(key, new HashSet<String>());
                                // The set from getStringSet must not be modified, so it is copied;
                                // adding an id already present leaves the set unchanged.
                                ConcurrentSkipListSet<String> localNotifIDSortedSet = new ConcurrentSkipListSet<String>(value);
                                // Ids are stored as decimal strings, e.g. 7 becomes "7", which is
                                // the form the service and the cancel-all path expect.
                                localNotifIDSortedSet.add(String.valueOf(params[2]));

                                SharedPreferences.Editor localNotificationSharedPrefEditor = localNotificationSharedPref.edit();

                                localNotificationSharedPrefEditor.putStringSet(key, localNotifIDSortedSet);
                                // commit blocks until written, which is acceptable here because
                                // doInBackground runs on a worker thread.
                                localNotificationSharedPrefEditor.commit();
                            }
                            return null;
                        }
                    };

                    asyncTask.execute(activity, localNotifID, currentID);

                    // Extras do not count when PendingIntents are matched, so the request code is
                    // what keeps alarms for different ids apart; FLAG_UPDATE_CURRENT puts this
                    // intent's extras into a PendingIntent still pending for the same id.
                    // FLAG_ONE_SHOT allows the PendingIntent to be sent once.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, currentID, intent, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                    // RTC uses wall-clock time and does not wake a sleeping device. On newer
                    // platform levels set is inexact and may deliver after firstFire.
                    alarmManager.set(AlarmManager.RTC, firstFire, pendingIntent);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void _ScheduleNotifications(final Activity activity) {

    }

    public static void _DonotDisturb(final Activity activity, final String startTime, final String endTime) {

    } 
    
    /**
     * Removes every notification this app currently shows and clears the badge with the
     * manufacturer-matched badger, whatever the badging preference. Scheduled alarms and recorded
     * ids are left untouched.
     */
    public static void _ClearNotifications(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    NotificationManager notificationManager = (NotificationManager)activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                    String manufacturer = Build.MANUFACTURER;
                    if (manufacturer != null) {
                        DefaultBadger badger = null;
                        if (manufacturer.toLowerCase(Locale.US).contains("samsung")) {
                            badger = new SamsungBadger(activity);
                        } else if (manufacturer.toLowerCase(Locale.US).contains("sony")) {
                            badger = new SonyBadger(activity);
                        } else if (manufacturer.toLowerCase(Locale.US).contains("htc")) {
                            badger = new HTCBadger(activity);
                        }
                        if (badger != null) {
                            badger.clearBadges();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Cancels alarms for a comma-separated id list: "3,7" cancels request codes 3 and 7. A plain
     * receiver intent matches the scheduled one because extras are ignored in matching. Recorded
     * ids stay in the stored set. An entry such as " 7" or "x" makes parseInt throw, and the catch
     * then skips every later id.
     */
    public static void _CancelLocalNotifications(final Activity activity, final String notificationIDs) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = activity.getApplicationContext();
                try {
                    Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
                    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    String[] idstrings = notificationIDs.split(",");
                    for (String idstring : idstrings) {
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(idstring), intent, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE);
                        alarmManager.cancel(pendingIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Cancels the alarm of each recorded id, then stores an empty set. The string order of the
     * set, e.g. "10" before "2", has no effect.
     */
    public static void _CancelAllLocalNotifications(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = activity.getApplicationContext();
                Intent intent = new Intent(context, NotificationBroadcastReceiver.class);

                SharedPreferences localNotificationSharedPref = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Context.MODE_MULTI_PROCESS);
                if (localNotificationSharedPref != null) {
                    Set<String> value = localNotificationSharedPref.getStringSet(localNotifID, new HashSet<String>());
                    ConcurrentSkipListSet<String> localNotifIDSortedSet = new ConcurrentSkipListSet<String>(value);

                    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

                    for (String id : localNotifIDSortedSet) {
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(id), intent, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE);
                        alarmManager.cancel(pendingIntent);
                    }

                    localNotifIDSortedSet.clear();

                    SharedPreferences.Editor localNotificationSharedPrefEditor = localNotificationSharedPref.edit();
                    localNotificationSharedPrefEditor.putStringSet(localNotifID, localNotifIDSortedSet);
                    // apply persists asynchronously, so this UI-thread call does not wait on disk.
                    localNotificationSharedPrefEditor.apply();
                }
            }
        });
    }

    /**
     * Stores the flag that updateBadge checks. Unlike the other entry points it runs on the
     * calling thread, and turning badging off does not clear a badge already shown.
     */
    public static void _EnableBadging(Activity activity, boolean enableBadging) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(badgingEnabledPrefKey, enableBadging);
            edit.apply();
        }
    }
}
