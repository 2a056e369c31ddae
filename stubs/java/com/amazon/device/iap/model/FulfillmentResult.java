/* Stand-in for Amazon IAP fulfillment results. */
package com.amazon.device.iap.model;

public enum FulfillmentResult { FULFILLED, UNAVAILABLE }
