/*
 * Turns a queued intent into a posted status-bar notification. onHandleWork passes intents on to
 * notify(Intent). That method either starts an image download, whose callback calls notify(Bundle,
 * Bitmap, Bitmap), or calls it directly with no bitmaps. The bundle method makes sure the channel
 * exists on API 26+, builds the notification, and removes its id from the pending-id string set
 * stored under localNotifID in the package-named preferences. It then posts the notification and,
 * if badging is enabled, adds a launcher badge. The "id" extra it posts under is the same value
 * the scheduler used as the alarm request code.
 */
package com.meldelix.LocalNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.meldelix.LocalNotification.Badging.DefaultBadger;
import com.meldelix.LocalNotification.Badging.HTCBadger;
import com.meldelix.LocalNotification.Badging.SamsungBadger;
import com.meldelix.LocalNotification.Badging.SonyBadger;
import com.meldelix.MeldelixHelper.NotificationImageDownloader;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class NotificationService extends JobIntentService {
    private static final String TAG = "MeldelixNotificationService";
    /**
     * The only channel this service posts to; the API 26+ builder and createNotificationChannel
     * must use the same id. The ADM and GCM pushes post to it too.
     */
    public static final String CHANNEL_ID  = "com.meldelix.FarmVilleTropicEscape";
    /**
     * JobIntentService requires the same job id for every enqueue of one service class, so this
     * must stay constant.
     */
    static final int SERVICE_JOB_ID = 51;

    /**
     * Called by the broadcast receiver; onHandleWork later receives the intent on a
     * JobIntentService background thread.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, NotificationService.class, SERVICE_JOB_ID, work);
    }

    /**
     * Intents with ACTION_BOOT_COMPLETED are dropped here rather than shown.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        if(intent!=null && !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            notify(intent);
    }

    /**
     * If any of the four image keys is present, posting is deferred to the downloader's callback;
     * otherwise the notification is posted at once without images.
     */
    private void notify(Intent intent) {
        Log.d(TAG, "notify local notification");
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        final Bundle bundle = intent.getExtras();

        // Presence of a key is enough to take the download path; all four values, any of them
        // possibly null, are passed to the downloader.
        if(bundle.containsKey("collapsed_img_url")|| bundle.containsKey("collapsed_img_local_url")|| bundle.containsKey("expanded_img_url")|| bundle.containsKey("expanded_img_local_url"))
        {
            NotificationImageDownloader downloader = new NotificationImageDownloader(getApplicationContext(),bundle.getString("collapsed_img_url"),bundle.getString("collapsed_img_local_url"),bundle.getString("expanded_img_url"),bundle.getString("expanded_img_local_url"),new NotificationImageDownloader.INotificationImageDownloaderCallback() {
                @Override
                public void onDownloaded(Bitmap collapsedBitmap, Bitmap expandedBitmap) {
                    NotificationService.this.notify(bundle,collapsedBitmap,expandedBitmap);
                }
            });
            downloader.execute();
            // Returning here keeps this call from also posting an image-less copy; for this intent
            // the callback is the only path that posts.
            return;
        }
        notify(bundle,null,null);
    }

    /**
     * Steps run in order: channel, build, pending-id bookkeeping, post, badge. Any exception is
     * only printed, so a failure leaves nothing posted without ending the worker.
     */
    public void notify(Bundle bundle, Bitmap collapsedBitmap, Bitmap expandedBitmap) {
            try {
                // A bundle without "id" posts under 0, so id-less notifications replace one
                // another in the shade.
                int id = bundle.containsKey("id") ? bundle.getInt("id") : 0;

                // Creating a channel whose id already exists does not duplicate it, so calling
                // this on every post is allowed.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel(this);
                }

                Notification notification = constructNotification(bundle, collapsedBitmap,expandedBitmap);

                // This is the same package-named file the scheduler writes. MODE_MULTI_PROCESS
                // asks Android to reload it from disk on this call.
                SharedPreferences pref = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_MULTI_PROCESS);
                if (pref != null) {
                    // The set returned by getStringSet must not be modified, so it is copied
                    // before the id is removed; an absent key gives an empty set.
                    Set<String> set = pref.getStringSet(MeldelixLocalNotification.localNotifID, new HashSet<String>());
                    ConcurrentSkipListSet<String> localNotifIDSortedSet = new ConcurrentSkipListSet<String>(set);

                    // Drop this ID from the pending notifications set
                    localNotifIDSortedSet.remove(String.valueOf(id));
                    SharedPreferences.Editor prefEditor = pref.edit();

                    // Write back the new shared pref
                    prefEditor.putStringSet(MeldelixLocalNotification.localNotifID, localNotifIDSortedSet);
                    // commit writes synchronously, so the id leaves storage before posting, even
                    // when construction returned null.
                    prefEditor.commit();
                }

                // Posting with an id that is already on screen replaces that entry.
                if (notification != null) {
                    ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
                    updateBadge();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Registers the channel at default importance with vibration. Its name and description come
     * from the app_name string, looked up by name; if it is missing, getText throws to the caller
     * (notify catches it). The ADM and GCM services call it too, so the channel has the same
     * settings whichever posts first.
     */
    public static void createNotificationChannel(Context service) {
        // Create the NotificationChannel; only called on API 26+
        NotificationManager mNotificationManager =
                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        Context context = service.getApplicationContext();
        CharSequence channelName = context.getResources().getText(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
        channel.setDescription(channelName.toString());
        channel.enableVibration(true);

        // Register the channel with the system
        mNotificationManager.createNotificationChannel(channel);
    }

    /**
     * Builds a standard notification with the builder for the API level, then swaps in custom
     * RemoteViews when bitmaps are given. Returns null only for a null bundle.
     */
    private Notification constructNotification(Bundle bundle,Bitmap collapsedBitmap,Bitmap expandedBitmap) {
        if (bundle == null) {
            Log.e(TAG, "local notification error : intent/Extras is null");
            return null;
        }

        Context context = getApplicationContext();

        Intent launch = new Intent(getPackageName() + ".NOTIFICATION");
        launch.setPackage(getPackageName());
        if (bundle.containsKey("userInfo")) {
            launch.putExtra("userInfo", bundle.getString("userInfo"));
        }
        // The notification's id is the request code, so each notification still shown keeps its
        // own PendingIntent and userInfo; FLAG_UPDATE_CURRENT refreshes it when the id is reused.
        PendingIntent intent = PendingIntent.getActivity(this, bundle.getInt("id"), launch, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        // Missing text fields default to "" so the builders skip their setters instead of
        // receiving null.
        String ticker = "";
        if (bundle.containsKey(MeldelixLocalNotification.Keys.TICKER)) {
            ticker = bundle.getString(MeldelixLocalNotification.Keys.TICKER);
        } else {
            Log.d(TAG, "ticker is not set in local notification");
        }

        String title = "";
        if (bundle.containsKey(MeldelixLocalNotification.Keys.TITLE)) {
            title = bundle.getString(MeldelixLocalNotification.Keys.TITLE);
        } else {
            Log.e(TAG, "title is not set in local notification");
        }

        String content = "";
        if (bundle.containsKey(MeldelixLocalNotification.Keys.CONTENT)) {
            content = bundle.getString(MeldelixLocalNotification.Keys.CONTENT);
        } else {
            Log.e(TAG, "content is not set in local notification");
        }

        // getIdentifier returns 0 when no notification_icon drawable exists, and then no small
        // icon is set.
        int iconId = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());

        String sound = "";
        if (bundle.containsKey("soundName")) {
            sound = "android.resource://" + getPackageName() + "/" + bundle.getString("soundName");
        }

        // Only the exact value "image-with-text" selects a text layout; anything else, including
        // "", selects the image-only layout.
        String collapsedType = "";
        if(bundle.containsKey("collapsed_type")){
            collapsedType = bundle.getString("collapsed_type");
        }

        String expandedType = "";
        if(bundle.containsKey("expanded_type")){
            expandedType = bundle.getString("expanded_type");
        }

        Notification notification;

        // On API 26+ this branch sets no sound, since the channel governs it. The compat branch
        // sets sound itself and adds BigTextStyle for long content.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(this,CHANNEL_ID).setAutoCancel(true);
            builder.setContentIntent(intent);
            if (!ticker.isEmpty()) {
                builder.setTicker(ticker);
            }
            if (!title.isEmpty()) {
                builder.setContentTitle(title);
            }
            if (!content.isEmpty()) {
                builder.setContentText(content);
            }
            if (iconId != 0) {
                builder.setSmallIcon(iconId);
            }

            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setAutoCancel(true);
            builder.setContentIntent(intent);

            if (!ticker.isEmpty()) {
                builder.setTicker(ticker);
            }
            if (!title.isEmpty()) {
                builder.setContentTitle(title);
            }
            if (!content.isEmpty()) {
                builder.setContentText(content);
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
            }
            if (iconId != 0) {
                builder.setSmallIcon(iconId);
            }
            if (!sound.isEmpty()) {
                builder.setSound(Uri.parse(sound));
            } else {
                // With no soundName, the platform's default notification sound is used.
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }

            notification = builder.build();
        }

        // A single bitmap serves both states. Example: only expandedBitmap is given, so
        // collapsedBitmap becomes it and both views show the same image.
        if(collapsedBitmap!=null || expandedBitmap!=null) {
            try {
                Log.v(TAG,"constructNotification Rich PN");

                if (collapsedBitmap == null) {
                    collapsedBitmap = expandedBitmap;
                } else if(expandedBitmap == null){
                    expandedBitmap = collapsedBitmap;
                }

                // Assigning contentView replaces the standard collapsed layout, so title and
                // ticker do not appear there. Content text appears only in the image-with-text
                // layout.
                if(collapsedBitmap!=null) {
                    if (collapsedType.equals("image-with-text")) {
                        int collapsedLayoutId = context.getResources().getIdentifier("notification_image_with_text", "layout", context.getPackageName());
                        int collapsedTextId = context.getResources().getIdentifier("notification_image_with_text_text", "id", context.getPackageName());
                        int collapsedImageId = context.getResources().getIdentifier("notification_image_with_text_image", "id", context.getPackageName());

                        RemoteViews collapsedView = new RemoteViews(context.getPackageName(), collapsedLayoutId);
                        collapsedView.setTextViewText(collapsedTextId, content);
                        collapsedView.setImageViewBitmap(collapsedImageId, collapsedBitmap);

                        notification.contentView = collapsedView;
                    } else {
                        int collapsedLayoutOnlyId = context.getResources().getIdentifier("notification_image_only", "layout", context.getPackageName());
                        int collapsedImageOnlyId = context.getResources().getIdentifier("notification_image_only_image", "id", context.getPackageName());
                        RemoteViews collapsedView = new RemoteViews(context.getPackageName(), collapsedLayoutOnlyId);
                        collapsedView.setImageViewBitmap(collapsedImageOnlyId, collapsedBitmap);

                        notification.contentView = collapsedView;
                    }
                }

                if(expandedBitmap!=null) {
                    if (expandedType.equals("image-with-text")) {
                        int expandedLayoutId = context.getResources().getIdentifier("notification_expanded_image_with_text", "layout", context.getPackageName());
                        int expandedTextId = context.getResources().getIdentifier("notification_expanded_image_with_text_text", "id", context.getPackageName());
                        int expandedImageId = context.getResources().getIdentifier("notification_expanded_image_with_text_image", "id", context.getPackageName());
                        RemoteViews expandedView = new RemoteViews(context.getPackageName(), expandedLayoutId);
                        expandedView.setTextViewText(expandedTextId, content);
                        expandedView.setImageViewBitmap(expandedImageId, expandedBitmap);

                        // bigContentView overrides the expanded look, including any BigTextStyle
                        // set above.
                        notification.bigContentView = expandedView;
                    } else {
                        int expandedOnlyLayoutId = context.getResources().getIdentifier("notification_expanded_image_only", "layout", context.getPackageName());
                        int expandedOnlyImageId = context.getResources().getIdentifier("notification_expanded_image_only_image", "id", context.getPackageName());
                        RemoteViews expandedView = new RemoteViews(context.getPackageName(), expandedOnlyLayoutId);
                        expandedView.setImageViewBitmap(expandedOnlyImageId, expandedBitmap);

                        notification.bigContentView = expandedView;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return notification;
    }


    /**
     * Adds one badge through a badger chosen by a case-insensitive substring match on
     * Build.MANUFACTURER. It only runs if the flag written by _EnableBadging is true; other
     * manufacturers get no badge.
     */
    private void updateBadge() {
        SharedPreferences pref = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
        if (pref != null) {
            // The flag defaults to false, so no badge is added until badging is enabled.
            boolean enableBadging = pref.getBoolean(MeldelixLocalNotification.badgingEnabledPrefKey, false);
            if (enableBadging) {
                String manufacturer = Build.MANUFACTURER;
                if (manufacturer != null) {
                    DefaultBadger badger = null;
                    if (manufacturer.toLowerCase(Locale.US).contains("samsung")) {
                        badger = new SamsungBadger(this);
                    } else if (manufacturer.toLowerCase(Locale.US).contains("sony")) {
                        badger = new SonyBadger(this);
                    } else if (manufacturer.toLowerCase(Locale.US).contains("htc")) {
                        badger = new HTCBadger(this);
                    }
                    if (badger != null) {
                        badger.addBadge();
                    }
                }
            }
        }
    }
}
