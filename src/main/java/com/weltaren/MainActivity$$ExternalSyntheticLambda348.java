package com.weltaren;

/**
 * Order-details task. The long and the three strings are fixed at construction, so later changes
 * to their source variables never reach run.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda348 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda348(MainActivity mainActivity, long longValue, String str, String str2, String str3) {
        this.f$0 = mainActivity;
        this.f$1 = longValue;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = str3;
    }

    @Override
    public final void run() {
        this.f$0._lambda$showOrderDetails$716$com_weltaren_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
