package com.weltaren;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

/**
 * Customer-profile task as a Runnable. It holds the activity, the five layouts and the TextView
 * array strongly, so they stay reachable for as long as this object does.
 */
public final class CustomerProfileFill implements Runnable {
    public final MainActivity activity;
    public final Customer customer;
    /**
     * Arrays are shared by reference, so a profile stored here after construction is visible when
     * run executes.
     */
    public final CustomerStats.Profile[] profile;
    public final MainActivity.CsPage page;
    public final Map perks;
    public final TextView[] figures;
    public final LinearLayout stats;
    public final LinearLayout favourites;
    public final LinearLayout months;
    public final LinearLayout recent;
    public final LinearLayout perkBox;

    public CustomerProfileFill(MainActivity activity, Customer customer, CustomerStats.Profile[] profile, MainActivity.CsPage page, Map perks, TextView[] figures, LinearLayout stats, LinearLayout favourites, LinearLayout months, LinearLayout recent, LinearLayout perkBox) {
        this.activity = activity;
        this.customer = customer;
        this.profile = profile;
        this.page = page;
        this.perks = perks;
        this.figures = figures;
        this.stats = stats;
        this.favourites = favourites;
        this.months = months;
        this.recent = recent;
        this.perkBox = perkBox;
    }

    @Override
    public final void run() {
        this.activity.fillCustomerProfile(this.customer, this.profile, this.page, this.perks, this.figures, this.stats, this.favourites, this.months, this.recent, this.perkBox);
    }
}
