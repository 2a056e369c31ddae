/*
 * Stand-in for the Amazon app store: it answers unpaid. Product data comes from the catalog
 * iap-catalog.json beside these stubs, a purchase fails, and purchase updates hold no receipts.
 */
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = true;
    private static PurchasingListener listener;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId requestId = new RequestId();
        Map<String, Product> products = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        try (InputStream in = PurchasingService.class.getResourceAsStream("/iap-catalog.json")) {
            JSONObject catalog = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (String sku : skus) {
                JSONObject item = catalog.optJSONObject(sku);
                if (item == null) {
                    unavailable.add(sku);
                } else {
                    products.put(sku, new Product(sku, item));
                }
            }
        } catch (Exception e) {
            listener.onProductDataResponse(new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.FAILED, products, skus));
            return requestId;
        }
        listener.onProductDataResponse(new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable));
        return requestId;
    }

    public static RequestId purchase(String sku) {
        RequestId requestId = new RequestId();
        listener.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED, null, null));
        return requestId;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId requestId = new RequestId();
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>(), null));
        return requestId;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }
}
