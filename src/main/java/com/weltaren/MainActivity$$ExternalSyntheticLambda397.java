package com.weltaren;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

/**
 * Customer-profile task as a Runnable. It holds the activity, the five layouts and the TextView
 * array strongly, so they stay reachable for as long as this object does.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda397 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Customer f$1;
    /**
     * Arrays are shared by reference, so a profile stored here after construction is visible when
     * run executes.
     */
    public final /* synthetic */ CustomerStats.Profile[] f$2;
    public final /* synthetic */ MainActivity.CsPage f$3;
    public final /* synthetic */ Map f$4;
    public final /* synthetic */ TextView[] f$5;
    public final /* synthetic */ LinearLayout f$6;
    public final /* synthetic */ LinearLayout f$7;
    public final /* synthetic */ LinearLayout f$8;
    public final /* synthetic */ LinearLayout f$9;
    public final /* synthetic */ LinearLayout f$10;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda397(MainActivity mainActivity, Customer customer, CustomerStats.Profile[] profileArr, MainActivity.CsPage csPage, Map map, TextView[] textViewArr, LinearLayout linearLayout, LinearLayout linearLayout2, LinearLayout linearLayout3, LinearLayout linearLayout4, LinearLayout linearLayout5) {
        this.f$0 = mainActivity;
        this.f$1 = customer;
        this.f$2 = profileArr;
        this.f$3 = csPage;
        this.f$4 = map;
        this.f$5 = textViewArr;
        this.f$6 = linearLayout;
        this.f$7 = linearLayout2;
        this.f$8 = linearLayout3;
        this.f$9 = linearLayout4;
        this.f$10 = linearLayout5;
    }

    @Override
    public final void run() {
        this.f$0._lambda$showCustomerProfile$313$com_weltaren_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10);
    }
}
