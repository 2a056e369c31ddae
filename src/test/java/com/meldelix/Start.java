package com.meldelix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meldelix.FCM.MeldelixFCMService;
import com.meldelix.GCM.MeldelixGCMManager;
import com.meldelix.LocalNotification.MeldelixLocalNotification;
import com.meldelix.MeldelixInstalltracker.MeldelixInstalltracker;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the plug-in as its hosts would: Robolectric, as Android, creates the application and the
 * game activity from the project's manifest; then, as Unity, it calls the static entry points with
 * the -D arguments. Each reply that reaches Unity is printed as "object.method: message".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MeldelixUnityActivity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        String callbackKey = System.getProperty("callbackKey", "start");
        String senderId = System.getProperty("senderId", "0");
        if (System.getProperty("notification") != null) {
            MeldelixLocalNotification._QueueLocalNotification(activity, System.getProperty("notification"));
        }
        MeldelixFCMService._RegisterForFCM(activity, senderId, callbackKey);
        MeldelixGCMManager._RegisterForGCM(activity, senderId, callbackKey);
        MeldelixInstalltracker._GetDefaultArgsFromNativeCode(activity, callbackKey);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
