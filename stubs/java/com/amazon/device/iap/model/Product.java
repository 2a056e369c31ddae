/* Stand-in for an Amazon IAP product, read from a catalog entry. */
package com.amazon.device.iap.model;

import org.json.JSONObject;

public class Product {
    private final String sku;
    private final JSONObject item;

    public Product(String sku, JSONObject item) {
        this.sku = sku;
        this.item = item;
    }

    public String getSku() { return sku; }
    public String getTitle() { return item.optString("title"); }
    public String getDescription() { return item.optString("description"); }
    public String getPrice() { return item.optString("price"); }
    public String getSmallIconUrl() { return item.optString("smallIconUrl"); }
    public ProductType getProductType() { return ProductType.valueOf(item.optString("productType", "CONSUMABLE")); }
}
