/*
 * Turns incoming GCM push intents into Android notifications. onHandleIntent stores the
 * application context in the static currentContext, and handleNotification filters on the GCM
 * message type. Ordinary messages go to showPushnotification, which parses the "payload" extra as
 * JSON for a title, an "android" object holding the alert text, and optional image URLs and layout
 * types. When an image URL is present, the bitmaps are fetched through NotificationImageDownloader
 * and the notification is posted from its callback; otherwise it is posted at once. Both routes
 * build the notification in constructNotification, which adds custom collapsed and expanded views
 * when bitmaps exist.
 */
package com.meldelix.GCM;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.meldelix.LocalNotification.NotificationService;
import com.meldelix.MeldelixHelper.NotificationImageDownloader;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent for one intent at a time on its own worker thread, so the json
 * field and currentContext are written by one intent at a time.
 */
public class MeldelixGCMIntentService extends IntentService {

	private static final String TAG = "MeldelixGCMIntentService";
	
	/**
	 * Name of the bundle extra holding the payload as a JSON string. The title and the image
	 * fields sit at the top level of that JSON, while the alert text sits inside its "android"
	 * object.
	 */
	public static final String BUNDLE_KEY_PAYLOAD = "payload";
	public static final String PAYLOAD_JSON_KEY_TITLE = "title";
	public static final String PAYLOAD_JSON_KEY_ANDROID_PAYLOAD = "android";
	
	public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE = "alert";
	public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_BADGE = "badge";
	public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE_TYPE = "et";
	public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_USERDATA = "ud";
	
	/**
	 * Set from getApplicationContext when an intent is handled; resource lookups for the title,
	 * icon and layouts all depend on it.
	 */
	public static Context currentContext = null;
	
    /**
     * Holds the payload being handled. It is reset to null at the start of each
     * showPushnotification call, so a failed parse never reuses an earlier payload.
     */
    private JSONObject json = null;
    private NotificationManager mNotificationManager = null;
	
	public MeldelixGCMIntentService()
	{
		super("MeldelixGCMIntentService");
	}
	
	/**
	 * Asks GoogleCloudMessaging for the intent's message type. Send errors and server-side
	 * deletions are only logged, and only ordinary messages with a non-empty bundle reach
	 * showPushnotification.
	 */
	private void handleNotification(Intent intent){
        Bundle bundle = intent.getExtras();
        Log.v(TAG,"Bundle keys " +  Arrays.toString(bundle.keySet().toArray()));
        GoogleCloudMessaging googleCloudMessageObj = GoogleCloudMessaging.getInstance(this);
        String messageType = googleCloudMessageObj.getMessageType(intent);

        if (!bundle.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                Log.d(TAG, "Send error: " + bundle.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                Log.d(TAG, "Deleted messages on server: " + bundle.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                Log.i(TAG, "Received: " + bundle.toString());
                showPushnotification(bundle);

            }
        }

    }
	
	/**
	 * Every resource lookup needs currentContext, so the method gives up when it is null. It also
	 * gives up when the bundle lacks the payload extra.
	 */
	private void showPushnotification(Bundle bundle)
	{
		if (currentContext == null) {
			Log.e(TAG, "CurrentContext cannot be null inside the zyngagcmintentservice");
			return;
		}
		
		if (bundle.containsKey(BUNDLE_KEY_PAYLOAD) == false){
			Log.e(TAG, "Bundle does not contain BUNDLE_KEY_PAYLOAD");
			return;
		}
		
		mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		Log.i(TAG, "PN bundle contains payload");
		// A payload that is not valid JSON leaves json null, so nothing is shown.
		json = null;
        try {
			json = new JSONObject(bundle.getString(BUNDLE_KEY_PAYLOAD));
		} catch (JSONException e) {
			e.printStackTrace();
		}

        if(json != null){
        	Log.i(TAG, "Payload JSON successfully parsed");
			JSONObject jsonObject = null;
			
			try {
				// A missing "android" object leaves jsonObject null. The title and the image
				// fields are still read, but no notification is posted.
				jsonObject = json.getJSONObject(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String title;
			try {
				title = json.getString(PAYLOAD_JSON_KEY_TITLE);
			} catch (JSONException e2) {
				// Fall back to the app name when the payload has no title
				title = currentContext.getResources().getText(currentContext.getResources().getIdentifier("app_name", "string", currentContext.getPackageName())).toString();
				e2.printStackTrace();
			}
			
			String collapsedImageUrl = null;
			String expandedImageUrl = null;
			String expandedStyleType = null;
			String collapsedStyleType = null;

			// getString throws when a key is absent, so each optional field that the payload omits
			// stays null.
			try {
				collapsedImageUrl = json.getString("collapsed_img_url");
			} catch (JSONException e2) {
				e2.printStackTrace();
			}

			try {
				expandedImageUrl = json.getString("expanded_img_url");
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			
			try {
				expandedStyleType = json.getString("expanded_type");
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			
			try {
				collapsedStyleType = json.getString("collapsed_type");
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			
			if (jsonObject != null){

            	Log.i(TAG, "Android part of the payload JSON successfully parsed");
    			// optString returns an empty string rather than throwing when "alert" is missing,
    			// so the notification body may be empty.
    			final String fMessage = jsonObject.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE);

    			int smallIconId = currentContext.getResources().getIdentifier("notification_icon", "drawable", currentContext.getPackageName());
    			Log.i(TAG, "SmallIconId: "+smallIconId);

    			Intent intent = new Intent(this, MeldelixUnityActivity.class);

    			// Rich notifications need their images downloaded before being shown
    			if((collapsedImageUrl != null && !collapsedImageUrl.isEmpty()) || (expandedImageUrl != null && !expandedImageUrl.isEmpty())){
					// An empty URL counts as absent. When only one URL is present, the other is
					// passed on as null or empty.
					final NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
					// The anonymous callback can only capture effectively final values, and title
					// is reassigned above, so these values are copied into final locals.
					final String fTitle = title;
					final String fCollapsedStyleType = collapsedStyleType;
					final String fExpandedStyleType = expandedStyleType;

					// Nothing is posted until onDownloaded fires. It builds the notification from
					// whichever bitmaps it receives, and constructNotification copes with either
					// one being null.
					NotificationImageDownloader notificationImageDownloader = new NotificationImageDownloader(currentContext, collapsedImageUrl, null, expandedImageUrl, null, new NotificationImageDownloader.INotificationImageDownloaderCallback() {
						@Override
						public void onDownloaded(Bitmap collapsedImage, Bitmap expandedImage) {
							Notification notificationToBeShown = constructNotification(fTitle, fMessage, collapsedImage, expandedImage, bundle, fCollapsedStyleType, fExpandedStyleType);
							// Every notification here uses id 1, so a new push replaces the one
							// already shown instead of stacking beside it.
							notificationManager.notify(1, notificationToBeShown);
						}
					});

					notificationImageDownloader.execute();

    			} else {
					// Without any image URL, the style types are dropped and a plain text
					// notification is built.
					Notification notificationToBeShown = constructNotification(title, fMessage, null, null, bundle, null, null);
					((NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notificationToBeShown);
    			}
            }
        }

    }
	
	/**
	 * Builds a standard notification first. On Jelly Bean and later, it then swaps in custom
	 * RemoteViews for the collapsed and expanded states when at least one bitmap is given. Null
	 * style types become empty strings, so the equals checks below select the image-only layouts
	 * instead of throwing.
	 */
	public Notification constructNotification(String title, String message, Bitmap collapsedImage, Bitmap expandedImage, Bundle data, String collapsedType, String expandedType){
		if(expandedType == null)
			expandedType = "";
		if(collapsedType == null)
			collapsedType = "";

		int smallIconId = currentContext.getResources().getIdentifier("notification_icon", "drawable", currentContext.getPackageName());
		Intent intent = new Intent(this, MeldelixUnityActivity.class);
		// The whole push bundle, rendered by Bundle.toString, reaches the activity under the "gcm"
		// extra.
		intent.putExtra("gcm", data.toString());


		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras. Tapping the body or the action button therefore opens the activity with the
		// latest bundle.
		PendingIntent appIntent = PendingIntent.getActivity(currentContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// On Android O and later, the channel must exist before a notification on
		// NotificationService.CHANNEL_ID can appear.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationService.createNotificationChannel(this);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationService.CHANNEL_ID)
		.setSmallIcon(smallIconId)
		.setContentTitle(title)
		.setAutoCancel(true)
		.setContentText(message)
		.addAction(smallIconId, title, appIntent)
		.setDefaults(Notification.DEFAULT_SOUND)
        .setContentIntent(appIntent);
		// This plain notification is returned unchanged when no bitmap is given or on versions
		// before Jelly Bean. If building the custom views throws, it is returned with whatever
		// views were set before the exception.
		Notification notificationToBeShown = builder.build();

        try{
            // bigContentView, which is set below, exists only from API 16 (Jelly Bean).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && (collapsedImage != null || expandedImage != null)){
            	Log.v(TAG,"constructNotification Rich PN");
            	
            	// Use the available image for both views when only one was downloaded
            	if (collapsedImage != null && expandedImage == null) {
            		expandedImage = collapsedImage;
            		
            	} else if (collapsedImage == null && expandedImage != null) {
            		collapsedImage = expandedImage;
            	}
            	
            	if (collapsedImage != null) {
					// Only the exact value "image-with-text" puts the message beside the image.
					// Any other collapsed type, including an empty one, gets the image-only
					// layout.
					if(collapsedType.equals("image-with-text")){
						// Layouts and view ids are looked up by name at run time, and
						// getIdentifier returns 0 for a name the package does not define.
						int collapsedLargeLayout = currentContext.getResources().getIdentifier("notification_image_with_text", "layout", currentContext.getPackageName());
						int collapsedTextViewID = currentContext.getResources().getIdentifier("notification_image_with_text_text", "id", currentContext.getPackageName());
						int collapsedImageViewID = currentContext.getResources().getIdentifier("notification_image_with_text_image", "id", currentContext.getPackageName());
						RemoteViews collapsedContentView = new RemoteViews(currentContext.getPackageName(), collapsedLargeLayout);
						collapsedContentView.setTextViewText(collapsedTextViewID, message);
						collapsedContentView.setImageViewBitmap(collapsedImageViewID, collapsedImage);
						notificationToBeShown.contentView = collapsedContentView;

					} else {
						int collapsedLargeLayout = currentContext.getResources().getIdentifier("notification_image_only", "layout", currentContext.getPackageName());
						int collapsedImageViewID = currentContext.getResources().getIdentifier("notification_image_only_image", "id", currentContext.getPackageName());
						RemoteViews collapsedContentView = new RemoteViews(currentContext.getPackageName(), collapsedLargeLayout);
						collapsedContentView.setImageViewBitmap(collapsedImageViewID, collapsedImage);
						notificationToBeShown.contentView = collapsedContentView;
					}
            	}
            	
            	if (expandedImage != null){
            		// The expanded view follows the same rule, using its own type and the
            		// notification_expanded_* resources.
            		if(expandedType.equals("image-with-text")){
            			int expandedLargeLayout = currentContext.getResources().getIdentifier("notification_expanded_image_with_text", "layout", currentContext.getPackageName());
						int expandedTextViewID = currentContext.getResources().getIdentifier("notification_expanded_image_with_text_text", "id", currentContext.getPackageName());
						int expandedImageViewID = currentContext.getResources().getIdentifier("notification_expanded_image_with_text_image", "id", currentContext.getPackageName());
						RemoteViews expandedContentView = new RemoteViews(currentContext.getPackageName(), expandedLargeLayout);
						expandedContentView.setTextViewText(expandedTextViewID, message);
						expandedContentView.setImageViewBitmap(expandedImageViewID, expandedImage);
						notificationToBeShown.bigContentView = expandedContentView;

					} else {
						int expandedLargeLayout = currentContext.getResources().getIdentifier("notification_expanded_image_only", "layout", currentContext.getPackageName());
						int expandedImageViewID = currentContext.getResources().getIdentifier("notification_expanded_image_only_image", "id", currentContext.getPackageName());
						RemoteViews expandedContentView = new RemoteViews(currentContext.getPackageName(), expandedLargeLayout);
						expandedContentView.setImageViewBitmap(expandedImageViewID, expandedImage);
						notificationToBeShown.bigContentView = expandedContentView;
					}
            	}
            }
        }catch (Exception e){
        	e.printStackTrace();
        }
        return notificationToBeShown;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// This must come first, because every later step reads resources through currentContext.
		currentContext = getApplicationContext();
		handleNotification(intent);
		Log.v(TAG, "*******onHandleIntent called");
		// Tells MeldelixGcmBroadcastReceiver that this intent is finished. It is reached once
		// handleNotification returns, including for ignored message types and for rich
		// notifications whose images are still being fetched.
		MeldelixGcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
}
