/*
 * Handles ADM callbacks for the app: registration ids and registration errors are passed to
 * MeldelixADMManager, and incoming messages become a system notification. onMessage hands the intent
 * extras to showPushnotification. That method parses the "payload" extra as JSON, reads the title
 * from it or from a string resource, and reads the alert text from its "android" object. It then
 * posts a notification that opens MeldelixUnityActivity. The nested receiver ties ADM broadcasts to
 * this service class, and currentContext is a static field that other classes can read.
 */
package com.meldelix.ADM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.meldelix.LocalNotification.NotificationService;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixADMIntentService extends ADMMessageHandlerBase
{
    /** Logging tag. */
    private static final String TAG = "MeldelixADMIntentService";

    /**
     * Extra key holding the JSON string that SendADM nests under data.payload.
     */
    public static final String BUNDLE_KEY_PAYLOAD = "payload";

    public static final String PAYLOAD_JSON_KEY_TITLE = "title";
    public static final String PAYLOAD_JSON_KEY_ANDROID_PAYLOAD                     = "android";

    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE			= "alert";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE_TYPE		= "et";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_BADGE				= "badge";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_USERDATA			= "ud";

    /**
     * Set from getApplicationContext at the start of each showPushnotification call.
     */
    public static Context currentContext;
    private JSONObject json = null;

    private NotificationManager mNotificationManager = null;

    /**
     * {@inheritDoc}
     */
    public MeldelixADMIntentService()
    {
        super(MeldelixADMIntentService.class.getName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    private void showPushnotification(Bundle pushNotificationBundle) {
        JSONObject androidResponseJson = null;
        String title = "You got a new message!";
        currentContext = getApplicationContext();

        // A payload and a context are both required; otherwise the else branch logs which one is
        // missing.
        if (pushNotificationBundle.containsKey(BUNDLE_KEY_PAYLOAD) && currentContext != null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Log.i(TAG, "PN bundle contains payload");

            // Cleared first, so a payload that fails to parse leaves no earlier message behind.
            json = null;
            try {
                // The payload arrives as text, so it is parsed here; a JSONException is only
                // printed.
                json = new JSONObject(pushNotificationBundle.getString(BUNDLE_KEY_PAYLOAD));
            } catch (JSONException e) {
                e.printStackTrace();
                //TODO send error back to Unity layer
            }

            //if payload was successfully parsed
            if (json != null) {
                Log.i(TAG, "Payload JSON successfully parsed");

                try {
                    // getJSONObject throws when "android" is absent or is not an object, which
                    // leaves androidResponseJson null so no notification is posted.
                    androidResponseJson = json.getJSONObject(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);
                } catch (JSONException e) {
                    e.printStackTrace();
                    //TODO send error back to Unity layer
                }

                try {
                    if (json.has(PAYLOAD_JSON_KEY_TITLE)) {
                        // Title precedence: the payload's "title", then the pushNotifTitle string
                        // resource, then the default text set above.
                        title = json.getString(PAYLOAD_JSON_KEY_TITLE);
                    } else {
                        Resources resources = currentContext.getResources();
                        int titleId = resources.getIdentifier("pushNotifTitle", "string", currentContext.getPackageName());
                        // getIdentifier returns 0 when no resource has that name, so the default
                        // title stays.
                        if (titleId != 0) {
                            title = resources.getString(titleId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }//end if populating title and androidResonse from the payload

            //if android's part of the payload was successfully parsed
            if (androidResponseJson != null) {
                Log.i(TAG, "Android part of the payload JSON successfully parsed");
                // optString returns "" when "alert" is missing, so the notification can still show
                // with empty text.
                String message = androidResponseJson.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE);

                // Looked up by name in the app's drawables; the result is 0 when no such drawable
                // exists.
                int iconId = currentContext.getResources().getIdentifier("notification_icon", "drawable", currentContext.getPackageName());
                Log.i(TAG, "SmallIconId: " + iconId);
                Intent intent = new Intent(this, MeldelixUnityActivity.class);
                // The extra holds the Bundle's toString text, not JSON.
                intent.putExtra("gcm", pushNotificationBundle.toString());
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras with those of the newest message. FLAG_IMMUTABLE keeps other apps
                // from changing the intent.
                PendingIntent pIntent = PendingIntent.getActivity(
                        currentContext,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationService.createNotificationChannel(this);
                }
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this, NotificationService.CHANNEL_ID)
                                .setSmallIcon(iconId)
                                .setDefaults(Notification.DEFAULT_SOUND)
                                .setContentTitle(title)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                                .setAutoCancel(true)
                                .setContentText(message)
                                .addAction(iconId, title, pIntent);

                mBuilder.setContentIntent(pIntent);
                // Every message uses the fixed id 1, so a new notification replaces the one
                // already shown instead of adding another.
                mNotificationManager.notify(1, mBuilder.build());
            }//end if populating message from the payload
        } else {
            if (currentContext == null) {
                Log.e(TAG,"CurrentContext cannot be null inside the zyngagcmintentservice");
                return;
            } else if (!pushNotificationBundle.containsKey(BUNDLE_KEY_PAYLOAD)) {
                Log.e(TAG,"Bundle does not contain BUNDLE_KEY_PAYLOAD");
                //TODO send error back to Unity layer
            }
        }
    }

    @Override
    /**
     * {@inheritDoc}
     */
    protected void onRegistered(final String newRegistrationId)
    {
        Log.d(TAG,"onRegistered received RegistrationId: "+ newRegistrationId);
        // MeldelixADMManager's runnable also calls this method when an id already exists, so both
        // registration paths end in the same call.
        MeldelixADMManager.sendRegistrationId(newRegistrationId);
    }

    @Override
    protected void onMessage( Intent intent)
    {
        Log.i(TAG, "onMessage received a message");
        final Bundle extras = intent.getExtras();
        Log.v(TAG, "Bundle keys " + Arrays.toString(extras.keySet().toArray()));

        // An empty bundle produces no notification.
        if (!extras.isEmpty()){
            Log.i(TAG, "Received: " + extras.toString());
            showPushnotification(extras);
        }
    }

    @Override
    /**
     * {@inheritDoc}
     */
    protected void onRegistrationError(final String error)
    {
        Log.d(TAG,"onRegistrationError :" + error);

        // Registration errors go to the manager in the same way successful ids do.
        MeldelixADMManager.sendRegistrationError(error);
    }

    @Override
    protected void onUnregistered(final String registrationId) {
        Log.d(TAG,"ADM onUnregistered :" + registrationId);
    }

    /**
     * Broadcast Receiver for the SDK.
     */
    public static class MeldelixADMBroadcastReceiver extends ADMMessageReceiver
    {
        public MeldelixADMBroadcastReceiver()
        {
            // Passing the service class makes ADM broadcasts received here run in
            // MeldelixADMIntentService.
            super(MeldelixADMIntentService.class);
            Log.d(TAG,"MeldelixADMBroadcastReceiver called");
        }
    }
}
