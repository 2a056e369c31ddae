package com.meldelix.FCM;

import static com.meldelix.UnityReplies.handleCallbacks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.RemoteMessage;
import com.meldelix.FarmVilleTropicEscape.R;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MeldelixFCMServiceTest {
    private Activity activity;
    private MeldelixFCMService service;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        service = Robolectric.buildService(MeldelixFCMService.class).create().get();
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void playServicesBack() {
        GoogleApiAvailability.available = true;
    }


    @Test
    public void registrationRepliesWithTheTokenOrAnError() throws Exception {
        MeldelixFCMService._RegisterForFCM(activity, "sender", "k1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("k1", handleCallbacks(0).getString("callbackKey"));
        assertEquals(36, handleCallbacks(0).getJSONObject("response").getString("deviceToken").length());

        GoogleApiAvailability.available = false;
        MeldelixFCMService._RegisterForFCM(activity, "sender", "k2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("k2", handleCallbacks(1).getString("callbackKey"));
        assertEquals("You cannot register for FCM since the device is not supported", handleCallbacks(1).getString("responseError"));
    }

    @Test
    public void payloadAndFlatMessagesArePosted() throws Exception {
        service.onMessageReceived(new RemoteMessage(Map.of("payload", "{\"title\":\"Storm\",\"android\":{\"alert\":\"Come back\"}}")));
        Notification posted = shadowOf(notifications).getNotification(1);
        assertEquals("Storm", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("gcm").contains("payload="));

        // A payload without its android part shows nothing.
        notifications.cancelAll();
        service.onMessageReceived(new RemoteMessage(Map.of("payload", "{\"title\":\"Storm\"}")));
        assertEquals(0, shadowOf(notifications).size());

        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/notification_icon.png"));
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/img.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        try {
            service.onMessageReceived(new RemoteMessage(Map.of("mer-alert", "Crops ready", "collapsed_img_url",
                    "http://127.0.0.1:" + images.getAddress().getPort() + "/img.png", "collapsed_type", "image-with-text")));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            images.stop(0);
        }
        posted = shadowOf(notifications).getNotification(1);
        assertEquals("Crops ready", posted.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals("Crops ready", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.layout.notification_image_with_text, posted.contentView.getLayoutId());
        assertEquals(R.layout.notification_expanded_image_only, posted.bigContentView.getLayoutId());
    }
}
