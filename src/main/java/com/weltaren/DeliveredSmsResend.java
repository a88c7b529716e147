package com.weltaren;

/**
 * Order-details task. The long and the three strings are fixed at construction, so later changes
 * to their source variables never reach run.
 */
public final class DeliveredSmsResend implements Runnable {
    public final MainActivity activity;
    public final long orderId;
    public final String phone;
    public final String offer;
    public final String amount;

    public DeliveredSmsResend(MainActivity activity, long orderId, String phone, String offer, String amount) {
        this.activity = activity;
        this.orderId = orderId;
        this.phone = phone;
        this.offer = offer;
        this.amount = amount;
    }

    @Override
    public final void run() {
        this.activity.resendDeliveredSms(this.orderId, this.phone, this.offer, this.amount);
    }
}
