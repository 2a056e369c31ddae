/*
 * Delivers Firebase Cloud Messaging data messages as system notifications and hands the device
 * token to the Unity side. For registration, _RegisterForFCM checks Google Play services on the UI
 * thread, asks Firebase for the instance ID, builds a reply map off the main thread, turns it into
 * JSON with Gson and sends it with UnitySendMessage. For incoming messages, onMessageReceived
 * passes each non-empty data map to showPushNotification. That method reads either the JSON string
 * under "payload" or the flat "mer-alert" keys. It may download images first, then calls
 * constructNotification and posts the result under notification ID 1. Every notification shares
 * CHANNEL_ID and one PendingIntent slot, so a newer push replaces the older one.
 */
package com.meldelix.FCM;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;
import com.meldelix.MeldelixHelper.NotificationImageDownloader;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform calls onMessageReceived and onNewToken on this service, while _RegisterForFCM is a
 * static entry point that needs an Activity and never an instance of the service.
 */
public class MeldelixFCMService extends FirebaseMessagingService {

    /**
     * Log tag shared by every log call in this class, so filtering on it shows the whole
     * registration and notification flow.
     */
    private static final String TAG = "MeldelixFCM";
    /// Keys used in the push notification payload
    public static final String BUNDLE_KEY_PAYLOAD = "payload";
    /**
     * Key of the nested object inside the "payload" JSON that holds the Android fields; if it is
     * missing, the legacy branch posts no notification at all.
     */
    public static final String PAYLOAD_JSON_KEY_ANDROID_PAYLOAD = "android";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_USERDATA = "ud";
    /**
     * Read from the nested Android object as the notification text; optString gives "" when it is
     * absent, so the notification is still posted with empty text.
     */
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE = "alert";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE_TYPE = "et";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_BADGE = "badge";
    /**
     * Read from the top level of the "payload" JSON; when absent, the app_name string resource is
     * used as the title instead.
     */
    public static final String PAYLOAD_JSON_KEY_TITLE = "title";
    /**
     * Its presence in the data map selects the flat data format when there is no "payload" key.
     */
    public static final String  MER_ALERT = "mer-alert";
    /**
     * Read and logged in the flat-format branch; the title there is a fixed string and is not
     * taken from this key.
     */
    private static final String MER_SUBJECT = "mer-subject";



    /**
     * Assigned only in the legacy branch of showPushNotification; constructNotification declares a
     * local variable with the same name that shadows this field.
     */
    private NotificationManager mNotificationManager = null;
    /**
     * Name of the Unity method that receives every registration reply, whether it holds a token or
     * an error.
     */
    private static final String mUnityMethod = "HandleCallbacks";
    /**
     * Name of the Unity GameObject that the reply is sent to; UnitySendMessage needs it to match
     * an object in the running scene.
     */
    private static final String mUnityObject = "MeldelixUnityCallbacks";

    /**
     * One channel ID is used both to create the channel on API 26+ and to build every
     * notification, so all pushes share that channel's user settings.
     */
    private static final String CHANNEL_ID = "com.meldelix.FarmVilleTropicEscape";

    /**
     * Register for Firebase Cloud Messaging
     */
    public static void _RegisterForFCM(final Activity activity, final String senderId, final String callbackKey) {
        // All the work is posted to the UI thread and the result reaches Unity later through
        // UnitySendMessage, so the caller gets nothing back directly.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // When Play services are missing or out of date, the else branch sends a reply
                    // with "responseError" in place of a token.
                    if (checkPlayServices(activity)) {
                        // getInstanceId is asynchronous; the listener runs once the task finishes,
                        // whether it succeeded or failed.
                        FirebaseInstanceId.getInstance().getInstanceId()
                                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                    @Override
                                    public void onComplete(final Task<InstanceIdResult> task) {
                                        // doInBackground builds the reply map off the main thread,
                                        // and onPostExecute serializes it and sends it on the main
                                        // thread; the values come from the enclosing scope, not
                                        // from the execute arguments.
                                        new AsyncTask<Object, Object, Object>() {
                                            @Override
                                            protected Map<String, Object> doInBackground(Object... params) {
                                                Map<String, Object> object = new HashMap<String, Object>();
                                                // The callback key is echoed back so the Unity side
                                                // can match this reply to the request that started
                                                // it.
                                                object.put("callbackKey", callbackKey);
                                                // On failure the token stays "", so Unity still gets
                                                // a normal reply such as
                                                // {"callbackKey":"k1","response":{"deviceToken":""}},
                                                // and only the log shows the error.
                                                String registrationId = "";
                                                if (!task.isSuccessful()) {
                                                    Log.d(TAG, "******FirebaseInstanceId.getToken failed: ", task.getException());
                                                } else {
                                                    InstanceIdResult result = task.getResult();
                                                    registrationId = result.getToken();
                                                }
                                                Log.d(TAG, "******registrationId from FirebaseInstanceId.getToken is: " + registrationId);
                                                // The token is nested under "response", e.g.
                                                // {"callbackKey":"k1","response":{"deviceToken":"abc"}}
                                                // when the task succeeds.
                                                Map<String, String> response = new HashMap<String, String>();
                                                response.put("deviceToken", registrationId);
                                                object.put("response", response);
                                                return object;
                                            }

                                            @Override
                                            protected void onPostExecute(Object msg) {
                                                // msg is typed as Object, so the TypeToken tells
                                                // Gson to write it as a String-keyed map, with the
                                                // nested response map written as a JSON object.
                                                Type type = new TypeToken<HashMap<String, Object>>() {
                                                }.getType();
                                                Gson gson = new Gson();
                                                String json = gson.toJson(msg, type);
                                                Log.d(TAG, "******sending back the registrationId after registering with FCM: " + json);
                                                // Sent from onPostExecute, so the message to Unity
                                                // leaves from the main thread.
                                                UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, json);
                                            }
                                        }.execute(activity, senderId, callbackKey);
                                    }
                                });
                    } else {
                        Log.d(TAG, "You cannot register for FCM since the device is not supported");
                        // The error reply has "responseError" in place of "response", e.g.
                        // {"callbackKey":"k1","responseError":"You cannot register..."}.
                        Map<String, Object> object = new HashMap<String, Object>();
                        object.put("callbackKey", callbackKey);
                        object.put("responseError", "You cannot register for FCM since the device is not supported");
                        Type type = new TypeToken<HashMap<String, Object>>() {
                        }.getType();
                        Gson gson = new Gson();
                        String json = gson.toJson(object, type);
                        Log.d(TAG, "******sending back the registrationId after registering with FCM: " + json);
                        UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, json);
                    }
                } catch (Exception e) {
                    // Only exceptions thrown while starting the request end up here; they are
                    // logged and no reply is sent, so the Unity side gets no callback for that
                    // request.
                    Log.e(TAG, "_RegisterForFCM:: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Called by the platform for each incoming message; a message with an empty data map is only
     * logged and shows no notification.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        ///Receive data payload
        if (remoteMessage.getData().size() > 0) {
            // Logs every data key and value before handling, at debug level.
            printRemoteMessage(remoteMessage);
            handleNotification(remoteMessage);
        } else {
            Log.i(TAG, "onMessageReceived - Data payload size is 0");
        }
    }

    /**
     * Called when Firebase issues a new token.
     */
    @Override
    public void onNewToken(String token) {
        // A refreshed token is only logged and is not passed to Unity, so Unity learns the token
        // only through _RegisterForFCM.
        Log.d(TAG, "Refreshed token: " + token);
    }

    /**
     * Builds a PN data structure from a FCM data structure and displays the PN
     */
    private void handleNotification(final RemoteMessage remoteMessage) {
        // Repeats the size check done in onMessageReceived, so any other caller with an empty data
        // map also shows nothing.
        if (remoteMessage.getData().size() > 0) {
            showPushNotification(remoteMessage);
        }
    }

    /**
     * Chooses a format from the data map: a "payload" key (with a context available) selects the
     * JSON format, otherwise "mer-alert" selects the flat format, and a map with neither shows
     * nothing.
     */
    private void showPushNotification(final RemoteMessage remoteMessage) {
        String title = "";
        final Context currentContext = getApplicationContext();
        Map<String,String> bundle = remoteMessage.getData();
        String merMessage = "";
        // Legacy format: the notification is described by a JSON string under the "payload" key
        if ((bundle != null) && bundle.containsKey(BUNDLE_KEY_PAYLOAD) && (currentContext != null)) {
            // Fills the field here; the posting below fetches the manager again rather than
            // reading this field.
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Log.i(TAG, "PN bundle contains payload");

            ////Get the JSON data structure from the bundle
            String payloadJSONStr = bundle.get(BUNDLE_KEY_PAYLOAD);
            JSONObject payloadJSON = null;
            try {
                // Malformed JSON is turned into null and the method then shows nothing, without
                // logging an error.
                payloadJSON = new JSONObject(payloadJSONStr);
            } catch (JSONException jsonException) {
                payloadJSON = null;
            }
            if (payloadJSON != null) {
                Log.i(TAG, "Payload JSON successfully parsed");

                //// The Android part of the payload
                JSONObject payloadAndroidJSON = null;
                try {
                    // getJSONObject throws when "android" is missing or is not an object, and that
                    // becomes null here.
                    payloadAndroidJSON = payloadJSON.getJSONObject(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);
                } catch (JSONException jsonEx) {
                    payloadAndroidJSON = null;
                }
                /// The title
                try {
                    // When "title" is missing, getString throws and the title falls back to
                    // app_name, e.g. {"android":{"alert":"Hi"}} shows the app name as the title.
                    title = payloadJSON.getString(PAYLOAD_JSON_KEY_TITLE);
                } catch (JSONException jsonException) {
                    title = currentContext.getResources().getText(
                                    currentContext.getResources()
                                            .getIdentifier(
                                                    "app_name",
                                                    "string",
                                                    currentContext.getPackageName())).toString();

                }

                /// The rich notif image URL
                String collapsedImageUrl = payloadJSON.optString("collapsed_img_url");
                // optString returns "" for absent keys, so the emptiness test below chooses
                // between a plain and a rich notification.
                String expandedImageUrl = payloadJSON.optString("expanded_img_url");
                String expandedType = payloadJSON.optString("expanded_type");
                String collapsedType = payloadJSON.optString("collapsed_type");

                // Without the Android object nothing is posted, even if a title and image URLs are
                // present.
                if (payloadAndroidJSON != null) {
                    Log.i(TAG, "Android part of the payload JSON successfully parsed");

                    final String fMessage = payloadAndroidJSON.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE);
                    // Copied into a final local so the anonymous download callback can capture it.
                    final String fTitle = title;

                    //// The small icon
                    int iconId = currentContext.getResources().getIdentifier("notification_icon", "drawable", currentContext.getPackageName());

                    //// The intent for showing the notification
                    Intent broadcastIntent = new Intent(this, MeldelixUnityActivity.class);

                    //// Download the images first, then construct the notification
                    if ((collapsedImageUrl != null && !collapsedImageUrl.isEmpty()) ||
                        (expandedImageUrl != null && !expandedImageUrl.isEmpty())) {

                        // Fetched as a final local because the callback runs after this method has
                        // returned.
                        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // Both URLs go to the downloader even when one is ""; the callback may get
                        // a null bitmap, which constructNotification handles by reusing the other
                        // image.
                        NotificationImageDownloader downloadTask = new NotificationImageDownloader(currentContext, collapsedImageUrl, null, expandedImageUrl, null, new NotificationImageDownloader.INotificationImageDownloaderCallback() {
                            @Override
                            public void onDownloaded(final Bitmap collapsedImage, final Bitmap expandedImage) {
                                Log.i(TAG, "Rich Notif Image is Downloaded");
                                // The notification is built only once the download finishes, with
                                // the type strings that were read from the payload.
                                Notification nt = constructNotification(fTitle, fMessage, collapsedImage, expandedImage, bundle,collapsedType,expandedType);
                                try {
                                    Log.i(TAG, "Trying To Make Notify");
                                    // The fixed ID 1 means each new push replaces the one already
                                    // shown instead of adding another.
                                    notificationManager.notify(1, nt);
                                    Log.i(TAG, "Notification Done");
                                } catch (Exception e) {
                                    Log.i(TAG, "Catch Issue In Notification");
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Starts the download and returns at once; the notification appears only
                        // when onDownloaded runs.
                        downloadTask.execute();
                    } else {
                        // With no image URL, null images and types make constructNotification skip
                        // the custom layouts and keep the standard text view.
                        Notification nt = constructNotification(title, fMessage,null,null, bundle,null,null);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        try {
                            // Uses the same ID 1 as the rich path, so plain and rich pushes
                            // replace each other.
                            notificationManager.notify(1, nt);

                        } catch (Exception e) {
                            Log.i(TAG, "Exception While creating PN");
                            e.printStackTrace();
                        }
                    }

                }
            }
            /*
                This else block handles notifications sent in the FCM version 1 data format,
                where the message text is under "mer-alert" and the subject under "mer-subject".
            */
        }else {
            // Reached when there is no "payload" key or no context; without a context nothing can
            // be shown.
            if (currentContext == null) {
                Log.e(TAG, "CurrentContext cannot be null inside the MeldelixFCMService");
                return;
            }
            if (!bundle.containsKey(BUNDLE_KEY_PAYLOAD)) {
                Log.e(TAG, "Bundle does not contain BUNDLE_KEY_PAYLOAD");
                Log.i(TAG, "remoteMessage" + remoteMessage);
                // Flat format: the data map holds each field as its own string entry instead of
                // one JSON string.
                if (bundle.containsKey(MER_ALERT)) {
                    Log.i(TAG, "FCMv1 format Flow");
                    Log.i(TAG, "remoteMessage" + remoteMessage);
                    merMessage = "";
                    try {
                        // getValueFromRemoteMessage returns "" for a missing key instead of
                        // throwing, so a missing field ends up as "" here.
                        merMessage = getValueFromRemoteMessage(remoteMessage, MER_ALERT);
                    } catch (Exception e) {
                        Log.i(TAG, MER_ALERT + " not found in json payload");
                    }

                    Log.i(TAG, "Bundle contains " + MER_ALERT + " " + merMessage);
                    String subject = "";
                    try {
                        subject = getValueFromRemoteMessage(remoteMessage, MER_SUBJECT);
                    } catch (Exception e) {
                        Log.i(TAG, MER_SUBJECT + " not found in json payload");

                    }
                    Log.i(TAG, "Bundle contains " + MER_SUBJECT + " " + subject);
                    String collapsedImage = null;
                    try {
                        collapsedImage = getValueFromRemoteMessage(remoteMessage, "collapsed_img_url");
                    }catch (Exception e){
                        Log.i(TAG, "collapsedImageUrl not found in json payload");
                    }

                    Log.i(TAG, "Bundle contains collapsedImageUrl " + collapsedImage);

                    String expandedImage= null;
                    try{
                        expandedImage = getValueFromRemoteMessage(remoteMessage, "expanded_img_url");
                    }catch (Exception e){
                        Log.i(TAG, "expandedImageUrl not found in json payload");
                    }
                    Log.i(TAG, "Bundle contains expandedImageUrl " + expandedImage);

                    String expandedType = null;
                    try{
                        expandedType = getValueFromRemoteMessage(remoteMessage, "expanded_type");
                    }catch (Exception e){
                        Log.i(TAG, "expandedType not found in json payload");
                    }
                    Log.i(TAG, "Bundle contains expandedType " + expandedType);

                    String collapsedType = null;
                    try{
                        collapsedType = getValueFromRemoteMessage(remoteMessage, "collapsed_type");
                    }catch (Exception e){
                        Log.i(TAG, "collapsedType not found in json payload");
                    }
                    Log.i(TAG, "Bundle contains collapsedType " + collapsedType);

                    // An image key that is absent gives "", which fails this test, so only a real
                    // URL leads to the download path.
                    if (((collapsedImage != null && !collapsedImage.isEmpty()) ||
                            (expandedImage != null && !expandedImage.isEmpty()))) {
                        Log.i(TAG, "Bundle contains collapsedImageUrl "
                                + collapsedImage);
                        Log.i(TAG, "Bundle contains expandedImageUrl "
                                + expandedImage);
                        Log.i(TAG, "Bundle contains collapsedType "
                                + collapsedType);
                        Log.i(TAG, "Bundle contains expandedType "
                                + expandedType);

                        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // Final copies of the values so the download callback can capture them.
                        final String fMessage = merMessage;
                        final String fCollapsedType = collapsedType;
                        final String fExpandedType = expandedType;
                        NotificationImageDownloader downloadTask = new NotificationImageDownloader(currentContext, collapsedImage, null, expandedImage, null, new NotificationImageDownloader.INotificationImageDownloaderCallback() {
                            @Override
                            public void onDownloaded(final Bitmap collapsedImage, final Bitmap expandedImage) {
                                Log.i(TAG, "Rich Notif Image is Downloaded");
                                // The title in this format is a fixed string; mer-subject is
                                // logged but not shown.
                                Notification nt = constructNotification("FarmVille 2 Tropic Escape", fMessage, collapsedImage, expandedImage, bundle,fCollapsedType,fExpandedType);
                                try {
                                    Log.i(TAG, "Trying To Make Notify");
                                    notificationManager.notify(1, nt);
                                    Log.i(TAG, "Notification Done");
                                } catch (Exception e) {
                                    Log.i(TAG, "Catch Issue In Notification");
                                    e.printStackTrace();
                                }
                            }
                        });

                        downloadTask.execute();
                    } else {

                        // Plain path: no bitmaps and null types, so only the standard text layout
                        // is used.
                        Notification nt = constructNotification("FarmVille 2 Tropic Escape", merMessage, null, null, bundle, null, null);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        try {
                            notificationManager.notify(1, nt);

                        } catch (Exception e) {
                            Log.i(TAG, "Exception While creating PN");
                            e.printStackTrace();
                        }
                    }
                    // Returns right after posting; the only other path out of this branch is the
                    // missing-alert log below.
                    return;
                } else {
                    // Data with neither "payload" nor "mer-alert" ends here with only a log line.
                    Log.i(TAG, "missing '" + MER_ALERT + "' in FCMv1 data");
                }
            }
        }
    }

    /**
     * Looks the key up in the data map and never returns null: a missing key or a null map gives
     * "", e.g. key "mer-subject" absent returns "".
     */
    private String getValueFromRemoteMessage(RemoteMessage remoteMessage, String key) {
        Log.d(TAG, "getValueRemoteMessage contents");
        Map<String, String> dataPayload = remoteMessage.getData();
        if (dataPayload != null) {
            String remoteMessageResult = dataPayload.get(key);
            if (remoteMessageResult != null) {
                Log.d(TAG, "Found value for key '" + key + "': " + remoteMessageResult);
                return remoteMessageResult;
            }
        } else {
            Log.d(TAG, "Data payload is null");
        }

        Log.d(TAG, "Value not found for key '" + key + "'");
        return "";
    }
    /**
     * Creates the instance of the notification
     *
     * @param title          the notification title
     * @param message        the notification text
     * @param collapsedImage image for the collapsed view, may be null
     * @param expandedImage  image for the expanded view, may be null
     * @param bundle         the data payload passed on to the activity
     * @param aCollapsedType layout type of the collapsed view
     * @param aExpandedType  layout type of the expanded view
     * @return the built notification
     */
    public Notification constructNotification(String title,  String message, Bitmap collapsedImage, Bitmap expandedImage, final Map<String,String> bundle,String aCollapsedType,String aExpandedType) {
        // Null types become "", so the equals calls below cannot throw; any value other than
        // "image-with-text", "" included, selects the image-only layout.
        String expandedType = (aExpandedType == null) ? "" : aExpandedType;
        String collapsedType = (aCollapsedType == null) ? "" : aCollapsedType;
        // Resources are read from the application context so layout and string lookups use this
        // app's package.
        final Context currentContext = getApplicationContext();

        //// The drawable represented by its numeric ID
        int iconId = currentContext.getResources().getIdentifier("notification_icon", "drawable", currentContext.getPackageName());

        //// The intent for showing the notification
        Intent broadcastIntent = new Intent(this, MeldelixUnityActivity.class);

        // The data map is passed as its toString() text, e.g. "{mer-alert=Hi}", under the "gcm"
        // extra, so the activity receives a string rather than JSON.
        broadcastIntent.putExtra("gcm", bundle.toString());

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, whose extras are replaced by the latest push; FLAG_IMMUTABLE stops others
        // from changing the intent.
        PendingIntent pushPendingIntent = PendingIntent.getActivity(
                currentContext,
                0,
                broadcastIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        ////Define the application name
        final String appName = currentContext.getResources()
                .getText(
                        currentContext.getResources().getIdentifier("app_name", "string",
                                currentContext.getPackageName())).toString();
        // NotificationChannel and getNotificationChannel exist only from API 26, so older devices
        // skip channel setup.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = appName;
            String description = appName;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Looks up the channel first so it is created only once; later pushes reuse it as it
            // is.
            NotificationChannel mChannel = mNotificationManager.getNotificationChannel(CHANNEL_ID);
            if (mChannel == null) {
                mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                // Configure the notification channel.
                mChannel.setDescription(description);
                mChannel.enableVibration(true);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        // The tap action and the single action button both fire the same PendingIntent, and
        // BigTextStyle lets a long message expand when there are no custom views.
        Notification notif = (new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(iconId)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setAutoCancel(true)
                        .setContentText(message)
                        .addAction(iconId, title, pushPendingIntent)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setContentIntent(pushPendingIntent))
                .build();

        // The custom layouts are applied only when at least one bitmap was downloaded.
        if (collapsedImage != null || expandedImage != null) {
            try {
                android.util.Log.v(TAG, "constructNotification Rich PN");
                // A single downloaded image fills both views, e.g. only an expanded image means it
                // is also shown collapsed.
                if (collapsedImage == null) {
                    collapsedImage = expandedImage;
                } else if (expandedImage == null){
                    expandedImage = collapsedImage;
                }
                // After the mirroring above both images are non-null, so both views are replaced.
                if (collapsedImage != null){
                    // Layouts and view IDs are looked up by name, so resources with exactly these
                    // names must exist in the app package.
                    if (collapsedType.equals("image-with-text")) {
                        int layout_id = currentContext.getResources().getIdentifier("notification_image_with_text", "layout", currentContext.getPackageName());
                        int text_id = currentContext.getResources().getIdentifier("notification_image_with_text_text", "id", currentContext.getPackageName());
                        int image_id = currentContext.getResources().getIdentifier("notification_image_with_text_image", "id",currentContext.getPackageName());

                        RemoteViews contentView = new RemoteViews(currentContext.getPackageName(), layout_id);
                        contentView.setTextViewText(text_id, message);

                        contentView.setImageViewBitmap(image_id, collapsedImage);
                        // Assigning contentView on the built notification replaces the builder's
                        // collapsed layout, so the title only appears if the layout itself shows
                        // it.
                        notif.contentView = contentView;
                    } else {
                        int layout_id = currentContext.getResources().getIdentifier("notification_image_only", "layout", currentContext.getPackageName());
                        int image_id = currentContext.getResources().getIdentifier("notification_image_only_image", "id",currentContext.getPackageName());
                        RemoteViews contentView = new RemoteViews(currentContext.getPackageName(), layout_id);
                        contentView.setImageViewBitmap(image_id, collapsedImage);
                        notif.contentView = contentView;
                    }
                }

                // The expanded view follows the same rules as the collapsed one, using its own
                // type and layout names.
                if (expandedImage != null){
                    if (expandedType.equals("image-with-text")) {
                        int layout_id = currentContext.getResources().getIdentifier("notification_expanded_image_with_text", "layout", currentContext.getPackageName());
                        int text_id = currentContext.getResources().getIdentifier("notification_expanded_image_with_text_text", "id", currentContext.getPackageName());
                        int image_id = currentContext.getResources().getIdentifier("notification_expanded_image_with_text_image", "id",currentContext.getPackageName());

                        RemoteViews expandedContentView = new RemoteViews(currentContext.getPackageName(), layout_id);
                        expandedContentView.setTextViewText(text_id, message);

                        expandedContentView.setImageViewBitmap(image_id, expandedImage);
                        // Replacing bigContentView overrides the expanded layout from
                        // BigTextStyle.
                        notif.bigContentView = expandedContentView;
                    } else {
                        int layout_id = currentContext.getResources().getIdentifier("notification_expanded_image_only", "layout", currentContext.getPackageName());
                        int image_id = currentContext.getResources().getIdentifier("notification_expanded_image_only_image", "id",currentContext.getPackageName());
                        RemoteViews expandedContentView = new RemoteViews(currentContext.getPackageName(), layout_id);
                        expandedContentView.setImageViewBitmap(image_id, expandedImage);
                        notif.bigContentView = expandedContentView;
                    }
                }
            } catch( Exception e) {
                // A failure partway keeps whichever custom views were already assigned, and the
                // notification is still returned.
                e.printStackTrace();
            }
        }
        return notif;
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; an error the user could fix is logged but no
     * resolution dialog is shown.
     */
    private static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int result = instance.isGooglePlayServicesAvailable(activity);

        if (result != ConnectionResult.SUCCESS) {
            if (instance.isUserResolvableError(result)) {
                Log.i(TAG, "UserResolvableError in Google Playservices: " + result);
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Debug helper that logs every key and value of the data map, one line per entry.
     */
    private void printRemoteMessage(RemoteMessage message) {
        Log.d(TAG, "RemoteMessage contents");

        Map<String, String> dataPayload = message.getData();
        Set<Map.Entry<String, String>> entrySet = dataPayload.entrySet();
        String key;
        String value;
        for (Map.Entry<String, String> entry : entrySet) {
            key = entry.getKey();
            value = entry.getValue();
            Log.d(TAG, "key, " + key + " value " + value);
        }
    }
}
