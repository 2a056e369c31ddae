package com.meldelix.MeldelixInstalltracker;

import static com.meldelix.UnityReplies.handleCallbacks;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeldelixInstalltrackerTest {

    @Test
    public void deviceArgsCarryTheInstallReferrer() throws Exception {
        UnityPlayer.messages.clear();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Activity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();

        MeldelixInstalltracker._GetDefaultArgsFromNativeCode(activity, "k0");
        assertEquals("", handleCallbacks(0).getJSONObject("response").getString("installReferrer"));

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", "utm_source=reef"));
        shadowOf(Looper.getMainLooper()).idle();
        MeldelixInstalltracker._GetDefaultArgsFromNativeCode(activity, "k1");
        JSONObject args = handleCallbacks(1).getJSONObject("response");
        assertEquals("k1", handleCallbacks(1).getString("callbackKey"));
        assertEquals("utm_source=reef", args.getString("installReferrer"));
        assertEquals("a1b2c3", args.getString("androidId"));
        assertEquals(app.getPackageName(), args.getString("bundleId"));

        MeldelixInstalltracker.GetAndroidId(activity, "k2");
        assertEquals("a1b2c3", handleCallbacks(2).getJSONObject("response").getString("data"));

        // From Android 10 the device id is refused even with READ_PHONE_STATE granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        MeldelixInstalltracker._GetDefaultArgsFromNativeCode(activity, "k3");
        assertEquals("no permission", handleCallbacks(3).getJSONObject("response").getString("imei"));
    }
}
