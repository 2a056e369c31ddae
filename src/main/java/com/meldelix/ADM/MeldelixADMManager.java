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
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class MeldelixADMManager {
    private static final String mUnityObject = "MeldelixUnityCallbacks";
    private static final String mUnityMethod = "HandleCallbacks";

    static String registerCallbackKey = null;
    static ADM adm = null;

    public static void _RegisterForADM(final Activity activity, final String callbackKey) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("MeldelixADM", "******Calling _RegisterForADM");
                try {
                    // Fails with ClassNotFoundException when the ADM library is not on the device
                    Class.forName("com.amazon.device.messaging.ADM");
                    // The key is stored before registration starts, so it is already set when an id is
                    // later forwarded.
                    MeldelixADMManager.registerCallbackKey = callbackKey;
                    // The ADM instance is created once and reused on later runs.
                    if (MeldelixADMManager.adm == null) {
                        MeldelixADMManager.adm = new ADM(activity);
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
                variables.put("callbackKey", callbackKey);
                variables.put("responseError", "You cannot register for ADM since the device is not supported");
                Type paramType = new TypeToken<HashMap<String, Object>>() {}.getType();
                String paramJson = new Gson().toJson(variables, paramType);
                Log.d("MeldelixADM", "******sending back the registrationId after registering with ADM: " + paramJson);
                // Unity receives JSON such as {"callbackKey":"k","responseError":"You cannot register…"}
                // on the MeldelixUnityCallbacks object's HandleCallbacks method.
                UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, paramJson);
            }
        });
    }

    static void sendRegistrationId(String registrationId) {
        Map<String, Object> variables = new HashMap<>();
        variables.put("callbackKey", registerCallbackKey);
        Map<String, Object> deviceTokenMap = new HashMap<>();
        deviceTokenMap.put("deviceToken", registrationId);
        variables.put("response", deviceTokenMap);
        send(variables);
    }

    static void sendRegistrationError(String error) {
        Map<String, Object> variables = new HashMap<>();
        variables.put("callbackKey", registerCallbackKey);
        variables.put("responseError", error);
        send(variables);
    }

    private static void send(Map<String, Object> variables) {
        Type paramType = new TypeToken<HashMap<String, Object>>() {}.getType();
        String paramJson = new Gson().toJson(variables, paramType);
        Log.d("MeldelixADM", "******sending back the ADM registration result: " + paramJson);
        UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, paramJson);
    }
}
