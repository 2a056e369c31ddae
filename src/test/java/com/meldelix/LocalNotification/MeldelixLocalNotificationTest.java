package com.meldelix.LocalNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.meldelix.FarmVilleTropicEscape.R;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MeldelixLocalNotificationTest {
    private MeldelixUnityActivity activity;
    private Application app;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    private Set<String> pendingIds() {
        return prefs().getStringSet(MeldelixLocalNotification.localNotifID, Set.of());
    }

    /** Fires the next alarm, and hands the work the receiver enqueues to the job service, as JobScheduler would. */
    private void fireNextAlarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new NotificationBroadcastReceiver().onReceive(app, fired);
        assertEquals(NotificationService.class.getName(), fired.getComponent().getClassName());
        Robolectric.buildService(NotificationService.class).create().get().onHandleWork(fired);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void queuedNotificationIsPostedWhenItsAlarmFires() throws Exception {
        File image = File.createTempFile("collapsed", ".png");
        Files.copy(Paths.get("src/main/res/drawable/notification_icon.png"), image.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"id\":7,\"alertTitle\":\"Harvest\",\"alertBody\":\"Crops are ready\","
                + "\"alertLaunchImage\":\"notification_icon\",\"userInfo\":\"u7\",\"firedateunixts\":\"100\","
                + "\"collapsed_img_local_url\":\"" + image.getPath() + "\",\"collapsed_type\":\"image-with-text\"}");
        assertEquals(Set.of("7"), pendingIds());
        assertEquals(100000L, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        fireNextAlarm();

        Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals("Harvest", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Crops are ready", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_icon, posted.getSmallIcon().getResId());
        assertEquals(R.layout.notification_image_with_text, posted.contentView.getLayoutId());
        assertEquals(R.layout.notification_expanded_image_only, posted.bigContentView.getLayoutId());
        Intent launch = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(app.getPackageName() + ".NOTIFICATION", launch.getAction());
        assertEquals("u7", launch.getStringExtra("userInfo"));
        assertTrue(pendingIds().isEmpty());
    }

    @Test
    public void eachAlarmAndTapKeepItsOwnNotificationsData() throws Exception {
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"id\":5,\"alertTitle\":\"Old\",\"userInfo\":\"u5\"}");
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"id\":5,\"alertTitle\":\"New\",\"userInfo\":\"u5\"}");
        fireNextAlarm();
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"id\":6,\"alertTitle\":\"Other\",\"userInfo\":\"u6\"}");
        fireNextAlarm();
        Notification older = shadowOf(notifications).getNotification(5);
        assertEquals("New", older.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("u5", shadowOf(older.contentIntent).getSavedIntent().getStringExtra("userInfo"));

        // A new process counts id-less notifications from 1 again, past the ids still pending.
        MeldelixLocalNotification.notificationID = 1;
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"alertTitle\":\"A\"}");
        MeldelixLocalNotification.notificationID = 1;
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"alertTitle\":\"B\"}");
        assertEquals(Set.of("1", "2"), pendingIds());
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void malformedJsonSchedulesNothing() {
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"id\":\"x\",\"alertTitle\":\"t\"}");
        MeldelixLocalNotification._QueueLocalNotification(activity, "{not json");
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(pendingIds().isEmpty());
    }

    @Test
    public void cancellingRemovesAlarmsAndCancelAllEmptiesTheIdSet() {
        for (int id = 1; id <= 3; id++) {
            MeldelixLocalNotification._QueueLocalNotification(activity, "{\"id\":" + id + ",\"alertTitle\":\"t\"}");
        }
        MeldelixLocalNotification._CancelLocalNotifications(activity, "2");
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(Set.of("1", "2", "3"), pendingIds());

        MeldelixLocalNotification._CancelAllLocalNotifications(activity);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(pendingIds().isEmpty());
    }

    @Test
    public void eachManufacturerBadgesThroughItsBadger() {
        Bundle bundle = new Bundle();
        bundle.putString("alertTitle", "t");
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();

        ShadowBuild.setManufacturer("Sony");
        service.notify(bundle, null, null);
        assertEquals("no badge until badging is enabled", 0, prefs().getInt("badgeCount", 0));

        MeldelixLocalNotification._EnableBadging(activity, true);
        service.notify(bundle, null, null);
        service.notify(bundle, null, null);
        assertEquals(2, prefs().getInt("badgeCount", 0));
        Intent sony = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("com.sonyericsson.home.action.UPDATE_BADGE", sony.getAction());
        assertEquals("2", sony.getStringExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE"));

        ShadowBuild.setManufacturer("HTC");
        service.notify(bundle, null, null);
        assertEquals(3, prefs().getInt("badgeCount", 0));
        assertEquals(3, shadowOf(app).getBroadcastIntents().get(3).getIntExtra("com.htc.launcher.extra.COUNT", 0));

        // The Samsung badge provider gives no rows here, so the count goes on from the preferences into it.
        ShadowBuild.setManufacturer("samsung");
        service.notify(bundle, null, null);
        assertEquals(4, (int) shadowOf(app.getContentResolver()).getUpdateStatements().get(0).getContentValues().getAsInteger("badgecount"));
        RoboCursor row = new RoboCursor();
        row.setResults(new Object[][] {{1, app.getPackageName(), MeldelixUnityActivity.class.getName(), 9}});
        shadowOf(app.getContentResolver()).setCursor(Uri.parse("content://com.sec.badge/apps"), row);
        service.notify(bundle, null, null);
        assertEquals(10, (int) shadowOf(app.getContentResolver()).getUpdateStatements().get(1).getContentValues().getAsInteger("badgecount"));
        assertTrue("the badge row's cursor is closed", row.isClosed());

        ShadowBuild.setManufacturer("Other");
        service.notify(bundle, null, null);
        assertEquals(3, prefs().getInt("badgeCount", 0));

        ShadowBuild.setManufacturer("HTC");
        MeldelixLocalNotification._ClearNotifications(activity);
        assertEquals(0, prefs().getInt("badgeCount", 0));
        assertEquals(0, shadowOf(notifications).size());
    }
}
