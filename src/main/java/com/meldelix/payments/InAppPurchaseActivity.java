/*
 * Unity player activity that lets the current billing service claim each activity result first,
 * falling back to the Unity base handling only when the service returns false.
 */
package com.meldelix.payments;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

public class InAppPurchaseActivity extends UnityPlayerActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BillingService billingService = BillingContext.getBillingService();
        if (!billingService.handleActivity(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
