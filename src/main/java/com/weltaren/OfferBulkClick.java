package com.weltaren;

import android.view.View;

import java.util.List;

/**
 * Bulk-bar click handler for offers. The Runnable is only passed on, never run here, so whether
 * and when it runs is up to the handler it reaches.
 */
public final class OfferBulkClick implements View.OnClickListener {
    public final MainActivity activity;
    public final List codes;
    public final int action;
    public final String title;
    public final String message;
    public final Runnable done;

    public OfferBulkClick(MainActivity activity, List codes, int action, String title, String message, Runnable done) {
        this.activity = activity;
        this.codes = codes;
        this.action = action;
        this.title = title;
        this.message = message;
        this.done = done;
    }

    @Override
    public final void onClick(View view) {
        this.activity.applyOfferBulk(this.codes, this.action, this.title, this.message, this.done, view);
    }
}
