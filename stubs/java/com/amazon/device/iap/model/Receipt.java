/* Stand-in for an Amazon IAP receipt. */
package com.amazon.device.iap.model;

import java.util.Date;

public class Receipt {
    public String getReceiptId() { return null; }
    public String getSku() { return null; }
    public ProductType getProductType() { return null; }
    public Date getPurchaseDate() { return null; }
}
