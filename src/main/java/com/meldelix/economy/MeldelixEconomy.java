/*
 * Static entry points kept for older callers: an activity result is forwarded to the billing
 * service held by BillingContext, and the two store registration methods do nothing.
 */
package com.meldelix.economy;

import android.content.Context;
import android.content.Intent;

import com.meldelix.payments.BillingContext;
import com.meldelix.payments.BillingService;

@Deprecated
public class MeldelixEconomy {
    private static final String LOG_TAG = "MeldelixEconomy";

    @Deprecated
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        BillingService billingService = BillingContext.getBillingService();
        // The boolean is the billing service's answer, so false means the result was not claimed
        // and the caller should handle it itself.
        return billingService.handleActivity(requestCode, resultCode, data);
    }

    @Deprecated
    public static void registerForGooglePlay(Context activity) {
    }

    @Deprecated
    public static void registerForAmazon(Context activity) {
    }
}
