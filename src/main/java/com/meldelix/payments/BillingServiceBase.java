/*
 * Holds the names of six in-app purchase callbacks, all taken from one pipe-delimited string
 * passed to setCallbacks, for subclasses to use.
 */
package com.meldelix.payments;

public abstract class BillingServiceBase implements BillingService{
    // Callback args |-delimited: InitializationCallback|GetProductsCallback|PurchaseCallback|RestorePurchaseCallback|FinishPurchaseCallback|NativeLogCallback
    protected String OnIAPInitializationCallback;
    protected String OnIAPGetProductsCallback;
    protected String OnIAPPurchaseCallback;
    protected String OnIAPRestorePurchaseCallback;
    protected String OnIAPFinishPurchaseCallback;
    protected String OnIAPNativeLogCallback;

    public void setCallbacks(String callbackArgs) {
        // The pipe is escaped because split takes a regex; "a|b|c|d|e|f" gives a through f, while
        // fewer than six fields, or an empty last one that split drops, throws
        // ArrayIndexOutOfBoundsException.
        String[] callAr = callbackArgs.split("\\|");
        OnIAPInitializationCallback = callAr[0];
        OnIAPGetProductsCallback = callAr[1];
        OnIAPPurchaseCallback = callAr[2];
        OnIAPRestorePurchaseCallback = callAr[3];
        OnIAPFinishPurchaseCallback = callAr[4];
        OnIAPNativeLogCallback = callAr[5];
    }
}
