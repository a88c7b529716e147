package com.weltaren;

/**
 * Same shape as the three-string order-details task, plus a fourth string. The argument order in
 * run must match the target's parameter order exactly.
 */
public final class OrderSmsResend implements Runnable {
    public final MainActivity activity;
    public final long orderId;
    public final String kind;
    public final String phone;
    public final String offer;
    public final String amount;

    public OrderSmsResend(MainActivity activity, long orderId, String kind, String phone, String offer, String amount) {
        this.activity = activity;
        this.orderId = orderId;
        this.kind = kind;
        this.phone = phone;
        this.offer = offer;
        this.amount = amount;
    }

    @Override
    public final void run() {
        this.activity.resendOrderSms(this.orderId, this.kind, this.phone, this.offer, this.amount);
    }
}
