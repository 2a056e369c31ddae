/* Stand-in for Google Play services' availability check: SUCCESS unless switched off. */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    public static boolean available = true;
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return available ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }
}
