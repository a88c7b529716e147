package com.weltaren;

import java.util.Map;
import java.util.TimeZone;

/**
 * Profile step whose run may throw a checked exception. The profile array and the map are shared
 * with the step's creator, so a change one side makes to their contents is seen by the other.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda407 implements MainActivity.CsStep {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ CustomerStats.Profile[] f$1;
    public final /* synthetic */ CustomerStats.Q f$2;
    public final /* synthetic */ Customer f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ TimeZone f$5;
    public final /* synthetic */ MainActivity.CsPage f$6;
    public final /* synthetic */ Map f$7;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda407(MainActivity mainActivity, CustomerStats.Profile[] profileArr, CustomerStats.Q query, Customer customer, long longValue, TimeZone timeZone, MainActivity.CsPage csPage, Map map) {
        this.f$0 = mainActivity;
        this.f$1 = profileArr;
        this.f$2 = query;
        this.f$3 = customer;
        this.f$4 = longValue;
        this.f$5 = timeZone;
        this.f$6 = csPage;
        this.f$7 = map;
    }

    @Override
    public final void run() throws Exception {
        this.f$0._lambda$showCustomerProfile$312$com_weltaren_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
