package com.meldelix.ADM;

import static com.meldelix.UnityReplies.handleCallbacks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.messaging.ADM;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeldelixADMManagerTest {
    private Activity activity;
    private Application app;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        MeldelixADMManager.adm = null;
        activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void supportedBack() {
        ADM.supported = true;
    }


    /** Runs the ADM handler service on the intent that its receiver started, as Android would. */
    private void runStartedService() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MeldelixADMIntentService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void registrationReachesUnityThroughOnRegistered() throws Exception {
        MeldelixADMManager._RegisterForADM(activity, "k1");
        runStartedService();
        String id = new ADM(app).getRegistrationId();
        assertEquals("k1", handleCallbacks(0).getString("callbackKey"));
        assertEquals(id, handleCallbacks(0).getJSONObject("response").getString("deviceToken"));

        // Registered already: the id is answered at once.
        MeldelixADMManager._RegisterForADM(activity, "k2");
        assertEquals(id, handleCallbacks(1).getJSONObject("response").getString("deviceToken"));
    }

    @Test
    public void errorsAndUnsupportedDevicesAnswerResponseError() throws Exception {
        MeldelixADMManager.registerCallbackKey = "k3";
        app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.REGISTRATION").setPackage(app.getPackageName()).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        runStartedService();
        assertEquals("k3", handleCallbacks(0).getString("callbackKey"));
        assertEquals("SERVICE_NOT_AVAILABLE", handleCallbacks(0).getString("responseError"));

        ADM.supported = false;
        MeldelixADMManager._RegisterForADM(activity, "k4");
        assertEquals("k4", handleCallbacks(1).getString("callbackKey"));
        assertEquals("You cannot register for ADM since the device is not supported", handleCallbacks(1).getString("responseError"));
    }

    @Test
    public void receivedMessageIsShown() {
        app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("payload", "{\"title\":\"Reef\",\"android\":{\"alert\":\"Pearls found\"}}"));
        runStartedService();
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Reef", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pearls found", posted.extras.getString(Notification.EXTRA_TEXT));
        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(posted.getChannelId());
        assertNotNull("posted to a channel that exists", channel);
        assertTrue("the push made the channel the local notifications expect", channel.shouldVibrate());
    }
}
