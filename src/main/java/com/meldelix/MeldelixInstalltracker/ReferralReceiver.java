package com.meldelix.MeldelixInstalltracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the install referrer that the store broadcasts, in the package-named preferences.
 */
public class ReferralReceiver extends BroadcastReceiver {
    private static final String PREF_KEY = "installReferrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(PREF_KEY, referrer).apply();
        }
    }

    /**
     * Returns "" until a referrer has come.
     */
    public static String getReferralString(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(PREF_KEY, "");
    }
}
