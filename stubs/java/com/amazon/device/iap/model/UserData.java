/* Stand-in for Amazon IAP user data. */
package com.amazon.device.iap.model;

public class UserData {
    public String getUserId() { return null; }
    public String getMarketplace() { return null; }
}
