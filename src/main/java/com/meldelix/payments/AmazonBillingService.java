/*
 * Connects the Amazon in-app purchasing service to a Unity game object. Requests from Unity arrive
 * as JSON strings, are parsed and passed to PurchasingService, and the store's asynchronous
 * answers come back through the inner listener. The listener turns them into maps and sends them
 * through UnityHelper, using the callback ids inherited from BillingServiceBase. bindService has
 * to run before requests are made, because it registers that listener with the activity captured
 * at construction. A payload that fails to parse is reported on the same callback its request
 * would have answered.
 */
package com.meldelix.payments;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonBillingService extends BillingServiceBase {
    private static final String LOG_TAG = "AmazonBillingService";
    /**
     * Name of the Unity game object that receives every message from this class; it is set once in
     * the constructor.
     */
    private String gameObjectName;
    /**
     * Activity taken from UnityPlayer.currentActivity at construction; its only use is registering
     * the listener in bindService.
     */
    private Context context;
    private PurchasingListener purchasingListener;

    /**
     * Non-static so that each handler can read the outer gameObjectName and callback ids. Each
     * handler with a switch on request status treats any status other than SUCCESSFUL as a
     * failure.
     */
    public class PurchasingListenerImpl implements PurchasingListener {
        public PurchasingListenerImpl() {
        }

        @Override
        public void onProductDataResponse(ProductDataResponse response) {
            ProductDataResponse.RequestStatus status = response.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    // Unavailable SKUs are only logged and never reach Unity. For example, a
                    // request for two SKUs where one is unknown yields one log line and a products
                    // array with a single entry.
                    Set<String> unavailableSkus = response.getUnavailableSkus();
                    for (String sku : unavailableSkus) {
                        Log.v(AmazonBillingService.LOG_TAG, "Unavailable SKU:" + sku);
                    }
                    try {
                        JSONArray products = new JSONArray();
                        Map<String, Product> productData = response.getProductData();
                        // Each product becomes one JSON object with the same six keys, so the
                        // array order follows the map's key iteration and not the request order.
                        for (String productSku : productData.keySet()) {
                            Product product = productData.get(productSku);
                            JSONObject productJson = new JSONObject();
                            productJson.put(BillingService.KEY_TITLE, product.getTitle());
                            productJson.put(BillingService.KEY_DESCRIPTION, product.getDescription());
                            productJson.put(BillingService.KEY_PRICE, product.getPrice());
                            productJson.put(BillingService.KEY_PRODUCT_ID, product.getSku());
                            productJson.put(BillingService.KEY_SM_ICON_URL, product.getSmallIconUrl());
                            productJson.put(BillingService.KEY_PRODUCT_TYPE, product.getProductType());
                            products.put(productJson);
                        }
                        // The array is wrapped under KEY_PRODUCTS so that UnitySendSuccessMessage
                        // can add the status flag next to it in the same map.
                        Map<String, Object> resultData = new HashMap<>();
                        resultData.put(BillingService.KEY_PRODUCTS, products);
                        UnityHelper.UnitySendSuccessMessage(AmazonBillingService.this.gameObjectName, AmazonBillingService.this.OnIAPGetProductsCallback, resultData);
                        return;
                    } catch (JSONException e) {
                        // A JSONException from put is sent as a native exception, which
                        // UnityHelper codes as JSON_EXCEPTION.
                        UnityHelper.UnitySendNativeException(AmazonBillingService.this.gameObjectName, AmazonBillingService.this.OnIAPGetProductsCallback, e);
                        return;
                    }
                default:
                    String errorMessage = "onProductDataResponse failed with status " + status;
                    Log.v(AmazonBillingService.LOG_TAG, errorMessage);
                    // The plain error text goes into the stacktrace argument, so Unity gets it as
                    // errorMessage with code PRODUCT_DATA_RESPONSE_FAILED.
                    UnityHelper.UnitySendErrorMessage(AmazonBillingService.this.gameObjectName, AmazonBillingService.this.OnIAPGetProductsCallback, BillingService.PRODUCT_DATA_RESPONSE_FAILED, errorMessage);
                    return;
            }
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            PurchaseResponse.RequestStatus status = response.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    // A successful single purchase carries one receipt, which goes through the
                    // same conversion as restored purchases.
                    processReceipt(response.getReceipt(), response.getRequestId(), response.getUserData());
                    return;
                default:
                    String errorMessage = "onPurchaseResponse failed with status " + status;
                    Log.v(AmazonBillingService.LOG_TAG, errorMessage);
                    UnityHelper.UnitySendErrorMessage(AmazonBillingService.this.gameObjectName, AmazonBillingService.this.OnIAPPurchaseCallback, BillingService.PURCHASE_RESPONSE_FAILED, errorMessage);
                    return;
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    // Each receipt sends its own success message on the purchase callback. Three
                    // receipts produce three messages, and an empty list sends nothing at all, not
                    // even an empty success.
                    for (Receipt receipt : response.getReceipts()) {
                        processReceipt(receipt, response.getRequestId(), response.getUserData());
                    }
                    return;
                default:
                    String errorMessage = "onPurchaseUpdatesResponse failed with status " + status;
                    Log.v(AmazonBillingService.LOG_TAG, errorMessage);
                    // Update failures use the purchase callback as well, told apart from direct
                    // purchase failures only by the PURCHASE_UPDATES_RESPONSE_FAILED code.
                    UnityHelper.UnitySendErrorMessage(AmazonBillingService.this.gameObjectName, AmazonBillingService.this.OnIAPPurchaseCallback, BillingService.PURCHASE_UPDATES_RESPONSE_FAILED, errorMessage);
                    return;
            }
        }

        /**
         * Shared by direct purchases and purchase updates, so both reach Unity on
         * OnIAPPurchaseCallback with the same seven keys.
         */
        private void processReceipt(Receipt receipt, RequestId requestId, UserData userData) {
            try {
                TimeZone utc = TimeZone.getTimeZone("UTC");
                // The formatter is created on each call, so no formatter is shared between
                // callbacks. The 'Z' in the pattern is a literal, which is accurate only because
                // the next line sets the zone to UTC.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                format.setTimeZone(utc);
                Map<String, Object> purchaseData = new HashMap<>();
                purchaseData.put(BillingService.KEY_RECEIPT_ID, receipt.getReceiptId());
                purchaseData.put(BillingService.KEY_PRODUCT_ID, receipt.getSku());
                purchaseData.put(BillingService.KEY_PRODUCT_TYPE, receipt.getProductType());
                purchaseData.put(BillingService.KEY_PURCHASE_DATE, format.format(receipt.getPurchaseDate()));
                purchaseData.put(BillingService.KEY_REQUEST_ID, requestId.toString());
                purchaseData.put(BillingService.KEY_USER_ID, userData.getUserId());
                purchaseData.put(BillingService.KEY_MARKET_PLACE, userData.getMarketplace());
                UnityHelper.UnitySendSuccessMessage(AmazonBillingService.this.gameObjectName, AmazonBillingService.this.OnIAPPurchaseCallback, purchaseData);
            } catch (Exception ex) {
                UnityHelper.UnitySendNativeException(AmazonBillingService.this.gameObjectName, AmazonBillingService.this.OnIAPPurchaseCallback, ex);
            }
        }

        @Override
        public void onUserDataResponse(UserDataResponse response) {
            UserDataResponse.RequestStatus status = response.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    // User data is only logged, and a failed status is dropped with no message, so
                    // Unity never hears about this response.
                    Log.i(AmazonBillingService.LOG_TAG, "UserDataResponse with userId=" + response.getUserData().getUserId() + " marketplace=" + response.getUserData().getMarketplace());
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The activity is read here and not at bind time, so the listener is registered against
     * whichever activity was current when this object was built.
     */
    public AmazonBillingService(String gameObject) {
        this.gameObjectName = gameObject;
        this.context = UnityPlayer.currentActivity;
        this.purchasingListener = new PurchasingListenerImpl();
    }

    @Override
    public boolean bindService() {
        // Registration has to come before any PurchasingService request, because responses are
        // delivered to the listener registered here.
        PurchasingService.registerListener(this.context, this.purchasingListener);
        Log.d(LOG_TAG, "Amazon IS_SANDBOX_MODE=" + PurchasingService.IS_SANDBOX_MODE);
        try {
            Map<String, Object> status = new HashMap<>();
            status.put(BillingService.KEY_SANDBOX_MODE, PurchasingService.IS_SANDBOX_MODE);
            // Unity receives the sandbox flag as its initialization result, for example data
            // {"sandbox_mode":true,"status":true}.
            UnityHelper.UnitySendSuccessMessage(this.gameObjectName, this.OnIAPInitializationCallback, status);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, BillingService.ERROR_BIND_SERVICE, e);
            UnityHelper.UnitySendNativeException(this.gameObjectName, this.OnIAPInitializationCallback, e);
            // Both paths return true, so a failure shows up only in the native-exception message
            // sent to Unity.
            return true;
        }
    }

    @Override
    public boolean handleActivity(int requestCode, int resultCode, Intent data) {
        // Amazon purchases do not use onActivityResult here, so returning false makes the hosting
        // activities pass every result on to Unity.
        return false;
    }

    @Override
    public void unbindService() {
    }

    @Override
    public void getItemSkus(String skuList) {
        try {
            HashSet<String> skuSet = new HashSet<>();
            JSONArray jsonArray = new JSONArray(skuList);
            for (int i = 0; i < jsonArray.length(); i++) {
                skuSet.add(jsonArray.getString(i));
            }
            PurchasingService.getProductData(skuSet);
        } catch (JSONException ex) {
            Log.e(LOG_TAG, BillingService.ERROR_PARSING_PAYLOAD + skuList);
            UnityHelper.UnitySendNativeException(this.gameObjectName, this.OnIAPGetProductsCallback, ex);
        }
    }

    @Override
    public void purchase(String payload) {
        try {
            JSONObject jsonObj = new JSONObject(payload);
            PurchasingService.purchase(jsonObj.getString(BillingService.KEY_PRODUCT_ID));
        } catch (JSONException ex) {
            Log.e(LOG_TAG, BillingService.ERROR_PARSING_PAYLOAD + payload);
            UnityHelper.UnitySendNativeException(this.gameObjectName, this.OnIAPPurchaseCallback, ex);
        }
    }

    @Override
    public void getPurchases(String data) {
        try {
            JSONObject jsonObj = new JSONObject(data);
            boolean reset = jsonObj.getBoolean(BillingService.KEY_RESET);
            PurchasingService.getPurchaseUpdates(reset);
        } catch (JSONException ex) {
            Log.e(LOG_TAG, BillingService.ERROR_PARSING_PAYLOAD + data);
            UnityHelper.UnitySendNativeException(this.gameObjectName, this.OnIAPPurchaseCallback, ex);
        }
    }

    @Override
    public void consume(String data) {
        try {
            JSONObject jsonObj = new JSONObject(data);
            String receiptId = jsonObj.getString(BillingService.KEY_RECEIPT_ID);
            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.valueOf(jsonObj.getString(BillingService.KEY_FULFILLMENT_RESULT)));
            Map<String, Object> consumeStatus = new HashMap<>();
            consumeStatus.put(BillingService.KEY_RECEIPT_ID, receiptId);
            // The success message only echoes the receipt id and is sent as soon as
            // notifyFulfillment returns, without waiting for any answer from the store.
            UnityHelper.UnitySendSuccessMessage(this.gameObjectName, this.OnIAPFinishPurchaseCallback, consumeStatus);
        } catch (JSONException ex) {
            Log.e(LOG_TAG, BillingService.ERROR_PARSING_PAYLOAD + data);
            UnityHelper.UnitySendNativeException(this.gameObjectName, this.OnIAPFinishPurchaseCallback, ex);
        }
    }
}
