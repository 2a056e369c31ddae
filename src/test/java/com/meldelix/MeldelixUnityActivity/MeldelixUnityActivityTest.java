package com.meldelix.MeldelixUnityActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeldelixUnityActivityTest {
    @Before
    public void clearMessages() {
        UnityPlayer.messages.clear();
    }

    @Test
    public void applicationStartsTheCrashReporter() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MeldelixUnityApplication);
        assertTrue(ShadowLog.getLogsForTag("CrittercismAndroid").get(0).msg.contains("com.meldelix.FarmVilleTropicEscape"));
    }

    @Test
    public void activityRelaysIntentsPermissionsAndResults() {
        String payload = "{\"pnRewarditems\":[1]}";
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("tropic://open?x=1")).putExtra("gcm", payload);
        ActivityController<MeldelixUnityActivity> controller = Robolectric.buildActivity(MeldelixUnityActivity.class, launch).create();
        MeldelixUnityActivity activity = controller.get();
        assertEquals(payload, MeldelixUnityActivity.getNotificationMessage());

        // activity_onstart_list clears the notifications shown.
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(3, new Notification.Builder(activity, "c").setSmallIcon(android.R.drawable.star_on).build());
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).size());
        assertEquals("tropic://open?x=1", activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getString("ReceiveLaunchData", null));

        activity.onNewIntent(new Intent().putExtra("gcm", "push").putExtra("userInfo", "local"));
        activity.onRequestPermissionsResult(7, new String[] {"android.permission.CAMERA"}, new int[] {0});
        assertEquals("MeldelixUnityCallbacks.ReceivePushNotification: push", UnityPlayer.messages.get(0));
        assertEquals("MeldelixUnityCallbacks.ReceiveLocalNotification: local", UnityPlayer.messages.get(1));
        assertTrue(UnityPlayer.messages.get(2).startsWith("MeldelixPermissionsObject.OnRequestPermissionsResult: {"));
        assertTrue(UnityPlayer.messages.get(2).contains("\"grantResults\":[0]"));

        List<Integer> results = new ArrayList<>();
        MeldelixUnityActivity.registerListener((requestCode, resultCode, data, context) -> results.add(requestCode));
        Intent pick = new Intent(Intent.ACTION_PICK);
        activity.startActivityForResult(pick, 5);
        shadowOf(activity).receiveResult(pick, 0, null);
        assertEquals(List.of(5), results);
    }
}
