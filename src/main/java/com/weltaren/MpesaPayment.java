/*
 * Holds one parsed payment in public mutable fields, which MpesaParser fills in and
 * MpesaSmsReceiver reads.
 */
package com.weltaren;

/** Parsed M-Pesa payment details. */
public class MpesaPayment {
    public String receipt;
    /**
     * The SMS originating address, not the payer.
     */
    public String sender;
    public String phone;
    public String senderPhone;
    public String account = "";
    /**
     * Non-empty only when the account number is a valid local mobile number.
     */
    public String accountPhone = "";
    public String raw;
    /**
     * Empty unless set elsewhere; the receiver treats a non-empty value as the requested offer.
     */
    public String offerCode = "";
    public int amount;
    public long time;

    public MpesaPayment() {
        this.receipt = "";
        this.sender = "";
        this.phone = "";
        this.senderPhone = "";
        this.raw = "";
        this.amount = 0;
        this.time = System.currentTimeMillis();
    }

    public MpesaPayment(String receipt, String sender, String phone, int amount, long time) {
        this.receipt = receipt;
        this.sender = sender;
        this.phone = phone;
        // Both phone fields start with the same payer number.
        this.senderPhone = phone;
        this.raw = "";
        this.amount = amount;
        this.time = time;
    }
}
