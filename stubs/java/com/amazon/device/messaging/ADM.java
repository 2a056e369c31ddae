/*
 * Stand-in for Amazon Device Messaging: startRegister makes an id, remembers it and delivers it
 * as a registration broadcast to the app's ADM receiver.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    public static boolean supported = true;
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isSupported() {
        return supported;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("adm", Context.MODE_PRIVATE);
    }

    public String getRegistrationId() {
        return prefs().getString("registration_id", null);
    }

    public void startRegister() {
        String id = "amzn1.adm-registration." + UUID.randomUUID();
        prefs().edit().putString("registration_id", id).commit();
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        intent.putExtra("registration_id", id);
        context.sendBroadcast(intent);
    }
}
