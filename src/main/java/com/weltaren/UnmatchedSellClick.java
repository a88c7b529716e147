package com.weltaren;

import android.view.View;

/**
 * Click handler for an unmatched item. The long, offer and string are bound at construction, so
 * every click passes the same three values.
 */
public final class UnmatchedSellClick implements View.OnClickListener {
    public final MainActivity activity;
    public final long orderId;
    public final Offer offer;
    public final String phone;

    public UnmatchedSellClick(MainActivity activity, long orderId, Offer offer, String phone) {
        this.activity = activity;
        this.orderId = orderId;
        this.offer = offer;
        this.phone = phone;
    }

    @Override
    public final void onClick(View view) {
        this.activity.sellUnmatched(this.orderId, this.offer, this.phone, view);
    }
}
