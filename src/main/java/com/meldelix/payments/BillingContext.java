package com.meldelix.payments;

/**
 * Holds the billing service that Unity creates and hands in, so the activities can pass their
 * results to it.
 */
public class BillingContext {
    private static BillingService billingService;

    public static void setBillingService(BillingService service) {
        billingService = service;
    }

    public static BillingService getBillingService() {
        return billingService;
    }
}
