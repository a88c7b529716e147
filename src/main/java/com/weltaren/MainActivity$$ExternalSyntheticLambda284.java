package com.weltaren;

import java.util.List;
import java.util.TimeZone;

/**
 * One step of the customer list. Unlike Runnable, its run may throw any Exception, and that
 * exception goes to whoever runs the step.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda284 implements MainActivity.CsStep {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ MainActivity.CsPage f$1;
    public final /* synthetic */ CustomerStats.Q f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ TimeZone f$4;
    /**
     * Only the array reference is held, so the step sees whatever elements are stored in it at the
     * time run executes.
     */
    public final /* synthetic */ List[] f$5;
    public final /* synthetic */ String f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda284(MainActivity mainActivity, MainActivity.CsPage csPage, CustomerStats.Q query, long longValue, TimeZone timeZone, List[] listArr, String str) {
        this.f$0 = mainActivity;
        this.f$1 = csPage;
        this.f$2 = query;
        this.f$3 = longValue;
        this.f$4 = timeZone;
        this.f$5 = listArr;
        this.f$6 = str;
    }

    @Override
    public final void run() throws Exception {
        this.f$0._lambda$showCustomers$245$com_weltaren_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
