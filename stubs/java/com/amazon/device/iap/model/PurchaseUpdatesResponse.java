/* Stand-in for an Amazon IAP purchase updates response. */
package com.amazon.device.iap.model;

import java.util.List;

public class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }
    private final RequestId requestId;
    private final RequestStatus status;
    private final List<Receipt> receipts;
    private final UserData userData;

    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus status, List<Receipt> receipts, UserData userData) {
        this.requestId = requestId;
        this.status = status;
        this.receipts = receipts;
        this.userData = userData;
    }

    public RequestId getRequestId() { return requestId; }
    public RequestStatus getRequestStatus() { return status; }
    public List<Receipt> getReceipts() { return receipts; }
    public UserData getUserData() { return userData; }
}
