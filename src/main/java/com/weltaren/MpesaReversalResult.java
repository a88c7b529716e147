/*
 * Immutable outcome of applying a reversal. result holds one of the four status constants, and the
 * constructor turns null strings into empty ones so readers can compare them without null checks.
 */
package com.weltaren;

public class MpesaReversalResult {
    public static final String REVERSED = "REVERSED";
    public static final String DUPLICATE = "DUPLICATE";
    public static final String NOT_FOUND = "NOT_FOUND";
    public static final String REVIEW_REQUIRED = "REVIEW_REQUIRED";

    public final String receipt;
    public final String result;
    /**
     * The receiver cancels a USSD timeout only when this is positive.
     */
    public final long transactionId;
    public final String previousStatus;
    public final boolean tokenRestored;

    public MpesaReversalResult(String receipt, String result, long transactionId,
            String previousStatus, boolean tokenRestored) {
        this.receipt = receipt == null ? "" : receipt;
        this.result = result == null ? "" : result;
        this.transactionId = transactionId;
        this.previousStatus = previousStatus == null ? "" : previousStatus;
        this.tokenRestored = tokenRestored;
    }
}
