package com.weltaren;

import java.util.Map;
import java.util.TimeZone;

/**
 * Profile step whose run may throw a checked exception. The profile array and the map are shared
 * with the step's creator, so a change one side makes to their contents is seen by the other.
 */
public final class CustomerProfileLoad implements MainActivity.CsStep {
    public final MainActivity activity;
    public final CustomerStats.Profile[] profile;
    public final CustomerStats.Q query;
    public final Customer customer;
    public final long now;
    public final TimeZone timeZone;
    public final MainActivity.CsPage page;
    public final Map perks;

    public CustomerProfileLoad(MainActivity activity, CustomerStats.Profile[] profile, CustomerStats.Q query, Customer customer, long now, TimeZone timeZone, MainActivity.CsPage page, Map perks) {
        this.activity = activity;
        this.profile = profile;
        this.query = query;
        this.customer = customer;
        this.now = now;
        this.timeZone = timeZone;
        this.page = page;
        this.perks = perks;
    }

    @Override
    public final void run() throws Exception {
        this.activity.loadCustomerProfile(this.profile, this.query, this.customer, this.now, this.timeZone, this.page, this.perks);
    }
}
