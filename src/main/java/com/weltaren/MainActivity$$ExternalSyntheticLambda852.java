package com.weltaren;

import java.util.function.Consumer;

/**
 * Failed-actions task. It carries a Consumer callback along with a long and two strings, and hands
 * all four to the activity when run.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda852 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Consumer f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda852(MainActivity mainActivity, Consumer consumer, long longValue, String str, String str2) {
        this.f$0 = mainActivity;
        this.f$1 = consumer;
        this.f$2 = longValue;
        this.f$3 = str;
        this.f$4 = str2;
    }

    @Override
    public final void run() {
        this.f$0._lambda$showFailedActions$158$com_weltaren_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
