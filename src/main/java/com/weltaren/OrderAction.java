package com.weltaren;

import java.util.function.Consumer;

/**
 * Failed-actions task. It carries a Consumer callback along with a long and two strings, and hands
 * all four to the activity when run.
 */
public final class OrderAction implements Runnable {
    public final MainActivity activity;
    public final Consumer said;
    public final long orderId;
    public final String action;
    public final String value;

    public OrderAction(MainActivity activity, Consumer said, long orderId, String action, String value) {
        this.activity = activity;
        this.said = said;
        this.orderId = orderId;
        this.action = action;
        this.value = value;
    }

    @Override
    public final void run() {
        this.activity.runOrderAction(this.said, this.orderId, this.action, this.value);
    }
}
