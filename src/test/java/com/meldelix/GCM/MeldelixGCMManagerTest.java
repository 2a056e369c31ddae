package com.meldelix.GCM;

import static com.meldelix.UnityReplies.handleCallbacks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailability;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MeldelixGCMManagerTest {
    private Activity activity;
    private Application app;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void playServicesBack() {
        GoogleApiAvailability.available = true;
    }

    private JSONObject register(String callbackKey) throws Exception {
        MeldelixGCMManager._RegisterForGCM(activity, "42", callbackKey);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject reply = handleCallbacks(0);
        UnityPlayer.messages.remove(0);
        assertEquals(callbackKey, reply.getString("callbackKey"));
        return reply;
    }

    @Test
    public void idIsCachedPerAppVersion() throws Exception {
        String first = register("k1").getJSONObject("response").getString("deviceToken");
        assertTrue(first.startsWith("42:"));
        assertEquals(first, register("k2").getJSONObject("response").getString("deviceToken"));

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        String second = register("k3").getJSONObject("response").getString("deviceToken");
        assertNotEquals(first, second);
        assertEquals(second, register("k4").getJSONObject("response").getString("deviceToken"));

        GoogleApiAvailability.available = false;
        assertEquals("You cannot register for GCM since the device is not supported", register("k5").getString("responseError"));
    }

    @Test
    public void receivedMessageIsShown() {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("payload", "{\"title\":\"Tide\",\"android\":{\"alert\":\"Boat arrived\"}}");
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MeldelixGCMIntentService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(MeldelixGCMIntentService.class, started).create().get().onHandleIntent(started);
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Tide", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Boat arrived", posted.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull("posted to a channel that exists", ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(posted.getChannelId()));
    }
}
