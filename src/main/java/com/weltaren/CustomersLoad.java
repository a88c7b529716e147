package com.weltaren;

import java.util.List;
import java.util.TimeZone;

/**
 * One step of the customer list. Unlike Runnable, its run may throw any Exception, and that
 * exception goes to whoever runs the step.
 */
public final class CustomersLoad implements MainActivity.CsStep {
    public final MainActivity activity;
    public final MainActivity.CsPage page;
    public final CustomerStats.Q query;
    public final long now;
    public final TimeZone timeZone;
    /**
     * Only the array reference is held, so the step sees whatever elements are stored in it at the
     * time run executes.
     */
    public final List[] out;
    public final String search;

    public CustomersLoad(MainActivity activity, MainActivity.CsPage page, CustomerStats.Q query, long now, TimeZone timeZone, List[] out, String search) {
        this.activity = activity;
        this.page = page;
        this.query = query;
        this.now = now;
        this.timeZone = timeZone;
        this.out = out;
        this.search = search;
    }

    @Override
    public final void run() throws Exception {
        this.activity.loadCustomers(this.page, this.query, this.now, this.timeZone, this.out, this.search);
    }
}
