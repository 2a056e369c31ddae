/*
 * Unity player activity that offers each activity result to the current billing service first and
 * passes it to the Unity base handling only when the service returns false.
 */
package com.meldelix.economy.unity;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;
import com.meldelix.payments.BillingContext;
import com.meldelix.payments.BillingService;

@Deprecated
public class MeldelixEconomyActivity extends UnityPlayerActivity {
    private static final String LOG_TAG = "MeldelixEconomyActivity";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BillingService billingService = BillingContext.getBillingService();
        // Skipping the super call when the service claims the result keeps that result from also
        // reaching the Unity base activity.
        if (!billingService.handleActivity(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
