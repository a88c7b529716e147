package com.weltaren;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

/**
 * Quick-dial category task. The offer array and both lists are held by reference, so run sees
 * their contents as they are when it executes, not as they were at construction.
 */
public final class QuickDialRefresh implements Runnable {
    public final MainActivity activity;
    public final Offer[] chosen;
    public final EditText number;
    public final TextView picked;
    public final List offers;
    public final TextView served;
    public final TextView last;
    public final TextView hint;
    public final List chips;
    public final Button send;

    public QuickDialRefresh(MainActivity activity, Offer[] chosen, EditText number, TextView picked, List offers, TextView served, TextView last, TextView hint, List chips, Button send) {
        this.activity = activity;
        this.chosen = chosen;
        this.number = number;
        this.picked = picked;
        this.offers = offers;
        this.served = served;
        this.last = last;
        this.hint = hint;
        this.chips = chips;
        this.send = send;
    }

    @Override
    public final void run() {
        this.activity.refreshQuickDial(this.chosen, this.number, this.picked, this.offers, this.served, this.last, this.hint, this.chips, this.send);
    }
}
