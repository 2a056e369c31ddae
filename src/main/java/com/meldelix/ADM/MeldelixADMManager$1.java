/*
 * Registers the device with ADM on behalf of a Unity request identified by a callback key, or
 * reports to Unity that registration is unavailable. It stores the key and a shared ADM instance
 * in static fields of MeldelixADMManager. If the device is supported, an existing registration id is
 * forwarded at once; otherwise registration starts, and its result arrives later through
 * MeldelixADMIntentService.onRegistered. When the device is unsupported or any exception occurs, a
 * JSON error naming the callback key is sent to Unity.
 */
package com.meldelix.ADM;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

class MeldelixADMManager$1 implements Runnable {
    private final String callbackKey;
    private final Activity activity;

    MeldelixADMManager$1(String str, Activity activity) {
        this.callbackKey = str;
        this.activity = activity;
    }

    @Override
    public void run() {
        Log.d("MeldelixADM", "******Calling _RegisterForADM");
        String name = this.callbackKey;
        try {
            // Fails with ClassNotFoundException when the ADM library is not on the device
            Class.forName("com.amazon.device.messaging.ADM");
            // The key is stored before registration starts, so it is already set when an id is
            // later forwarded.
            MeldelixADMManager.registerCallbackKey = name;
            // The ADM instance is created once and reused on later runs.
            if (MeldelixADMManager.adm == null) {
                MeldelixADMManager.adm = new ADM(this.activity);
            }
            if (MeldelixADMManager.adm.isSupported()) {
                String registrationId = MeldelixADMManager.adm.getRegistrationId();
                // A null id means the device is not registered yet; startRegister returns without
                // an id.
                if (registrationId == null) {
                    Log.d("MeldelixADM", "Start ADM Register");
                    MeldelixADMManager.adm.startRegister();
                } else {
                    Log.d("MeldelixADM", "ADM already have Registration Id :" + registrationId);
                    MeldelixADMManager.sendRegistrationId(registrationId);
                }
                // Returning here skips the error report, so only an unsupported device or an
                // exception reaches the code below.
                return;
            }
        } catch (Exception e) {
            Log.e("MeldelixADM", "ADM register failed");
            e.printStackTrace();
        }
        Log.d("MeldelixADM", "You cannot register for ADM since the device is not supported");
        Map<String, Object> variables = new HashMap<>();
        variables.put("callbackKey", this.callbackKey);
        variables.put("responseError", "You cannot register for ADM since the device is not supported");
        Type paramType = new MeldelixADMManager$1$1(this).getType();
        String paramJson = new Gson().toJson(variables, paramType);
        Log.d("MeldelixADM", "******sending back the registrationId after registering with ADM: " + paramJson);
        // Unity receives JSON such as {"callbackKey":"k","responseError":"You cannot register…"}
        // on the MeldelixUnityCallbacks object's HandleCallbacks method.
        UnityPlayer.UnitySendMessage("MeldelixUnityCallbacks", "HandleCallbacks", paramJson);
    }
}
