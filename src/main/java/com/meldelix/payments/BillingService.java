/*
 * Contract that each store billing backend implements, plus the error codes, JSON keys and message
 * texts that backends and UnityHelper use when talking to Unity. Requests take a JSON string
 * payload and report their results through Unity callbacks rather than return values. Only
 * bindService and handleActivity return anything.
 */
package com.meldelix.payments;

import android.content.Intent;

public interface BillingService {
    /**
     * Error codes run from 10000 upward in steps of one, and UnityHelper writes them under
     * errorCode in the error JSON.
     */
    public static final int UNEXPECTED_EXCEPTION = 10000;
    public static final int REMOTE_EXCEPTION = 10001;
    public static final int JSON_EXCEPTION = 10002;
    public static final int BILLING_NOT_SUPPORTED = 10003;
    public static final int INVALID_SIGNATURE = 10004;
    public static final int BIND_SERVICE_FAILED = 10005;
    public static final int QUERY_SERVICE_FAILED = 10006;
    public static final int PRODUCT_DATA_RESPONSE_FAILED = 10007;
    public static final int PURCHASE_RESPONSE_FAILED = 10008;
    public static final int PURCHASE_UPDATES_RESPONSE_FAILED = 10009;
    public static final int NULL_INAPP_BILLING_SERVICE = 10010;
    public static final int BILLING_SERVICE_DISCONNECTED = 10011;
    public static final int BILLING_SERVICE_RECONNECTED = 10012;
    /**
     * Keys of the JSON exchanged with Unity. Some are used in both directions, for example
     * product_id appears in purchase payloads and again in receipts.
     */
    public static final String KEY_PRODUCTS = "products";
    public static final String KEY_TITLE = "title";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_PRICE = "price";
    public static final String KEY_PRODUCT_ID = "product_id";
    public static final String KEY_SM_ICON_URL = "sm_icon_url";
    public static final String KEY_PRODUCT_TYPE = "product_type";
    public static final String KEY_RECEIPT_ID = "receipt_id";
    public static final String KEY_PURCHASE_DATE = "purchase_date";
    public static final String KEY_REQUEST_ID = "request_id";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_MARKET_PLACE = "market_place";
    public static final String KEY_RESET = "reset";
    public static final String KEY_NO_TRANSACTION = "no_transaction";
    public static final String KEY_USER_HASH = "user_hash";
    public static final String KEY_FULFILLMENT_RESULT = "fulfillment_result";
    public static final String KEY_SANDBOX_MODE = "sandbox_mode";
    public static final String KEY_DEVELOPER_PAYLOAD = "developer_payload";
    public static final String KEY_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String KEY_RESULT_CODE = "RESULT_CODE";
    public static final String KEY_TOKEN = "token";
    /**
     * ERROR_PARSING_PAYLOAD is followed directly by the raw payload, so a bad payload p is logged
     * as "...Payload=" followed by p.
     */
    public static final String ERROR_BIND_SERVICE = "Failed to bind service";
    public static final String ERROR_PURCHASE_EXCEPTION = "Exception occurred during purchase";
    public static final String ERROR_PARSING_PAYLOAD = "An error occurred when parsing payload. Payload=";

    /**
     * Sets up the backend and reports the outcome on the initialization callback.
     */
    boolean bindService();

    void unbindService();

    void getItemSkus(String payload);

    void purchase(String payload);

    void getPurchases(String payload);

    void consume(String payload);

    /**
     * Returns true when the backend consumed the activity result; the hosting activities forward
     * the result to Unity only when it is false.
     */
    boolean handleActivity(int requestCode, int resultCode, Intent data);
}
