package com.meldelix.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingServiceTest {
    private Activity activity;
    private AmazonBillingService billing;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(InAppPurchaseActivity.class).setup().get();
        billing = new AmazonBillingService("Store");
        BillingContext.setBillingService(billing);
        billing.setCallbacks("onInit|onProducts|onPurchase|onRestore|onFinish|onLog");
    }

    /** The InvokeCallback message at that index, with its data and error decoded. */
    private static JSONObject callback(int index) throws Exception {
        String message = UnityPlayer.messages.get(index);
        assertTrue(message.startsWith("Store.InvokeCallback: "));
        JSONObject callback = new JSONObject(message.substring(message.indexOf(": ") + 2));
        callback.put("data", new JSONObject(callback.getString("data")));
        if (!callback.getString("error").isEmpty()) {
            callback.put("error", new JSONObject(callback.getString("error")));
        }
        return callback;
    }

    @Test
    public void storeAnswersReachUnityUnpaid() throws Exception {
        assertTrue(billing.bindService());
        assertEquals("onInit", callback(0).getString("callbackId"));
        assertTrue(callback(0).getJSONObject("data").getBoolean("sandbox_mode"));

        billing.getItemSkus("[\"gems_small\",\"unknown_sku\"]");
        JSONObject products = callback(1);
        assertEquals("onProducts", products.getString("callbackId"));
        JSONArray list = products.getJSONObject("data").getJSONArray("products");
        assertEquals(1, list.length());
        assertEquals("gems_small", list.getJSONObject(0).getString("product_id"));
        assertEquals("$0.99", list.getJSONObject(0).getString("price"));

        billing.purchase("{\"product_id\":\"gems_small\"}");
        JSONObject purchase = callback(2);
        assertEquals("onPurchase", purchase.getString("callbackId"));
        assertFalse(purchase.getJSONObject("data").getBoolean("status"));
        assertEquals(BillingService.PURCHASE_RESPONSE_FAILED, purchase.getJSONObject("error").getInt("errorCode"));

        billing.getPurchases("{\"reset\":true}");
        assertEquals("no receipts, no message", 3, UnityPlayer.messages.size());

        billing.consume("{\"receipt_id\":\"r1\",\"fulfillment_result\":\"FULFILLED\"}");
        assertEquals("onFinish", callback(3).getString("callbackId"));
        assertEquals("r1", callback(3).getJSONObject("data").getString("receipt_id"));

        // Results that the billing service does not claim go on to the activity.
        Intent pick = new Intent(Intent.ACTION_PICK);
        activity.startActivityForResult(pick, 9);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
        assertFalse(billing.handleActivity(9, Activity.RESULT_OK, null));
    }

    @Test
    public void malformedRequestsAnswerOnTheirOwnCallback() throws Exception {
        billing.purchase("{}");
        billing.getItemSkus("not a list");
        billing.consume("{\"receipt_id\":\"r1\"}");
        String[] callbacks = {"onPurchase", "onProducts", "onFinish"};
        for (int i = 0; i < callbacks.length; i++) {
            assertEquals(callbacks[i], callback(i).getString("callbackId"));
            assertEquals(BillingService.JSON_EXCEPTION, callback(i).getJSONObject("error").getInt("errorCode"));
        }
    }
}
