/*
 * A mutable record of a request awaiting payment, holding the receiver, the expected amount, an
 * optional offer code, a status string and a creation time in epoch milliseconds.
 * PendingRequestMatcher reads it to pair incoming payments.
 */
package com.weltaren;

public class PendingRequest {
    public long id;
    public String receiverPhone;
    public int amount;
    public String offerCode;
    public String note;
    public String status;
    public long createdAt;

    public PendingRequest(long id, String receiverPhone, int amount, String offerCode,
                          String note, String status, long createdAt) {
        this.id = id;
        this.receiverPhone = receiverPhone;
        this.amount = amount;
        this.offerCode = offerCode;
        this.note = note;
        this.status = status;
        this.createdAt = createdAt;
    }
}
