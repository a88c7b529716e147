package com.weltaren;

/**
 * Same shape as the three-string order-details task, plus a fourth string. The argument order in
 * run must match the target's parameter order exactly.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda373 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda373(MainActivity mainActivity, long longValue, String str, String str2, String str3, String str4) {
        this.f$0 = mainActivity;
        this.f$1 = longValue;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = str3;
        this.f$5 = str4;
    }

    @Override
    public final void run() {
        this.f$0._lambda$showOrderDetails$701$com_weltaren_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
