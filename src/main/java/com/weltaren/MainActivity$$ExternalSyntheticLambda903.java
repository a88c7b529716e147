package com.weltaren;

import android.view.View;

import java.util.List;

/**
 * Bulk-bar click handler for offers. The Runnable is only passed on, never run here, so whether
 * and when it runs is up to the handler it reaches.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda903 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ List f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ Runnable f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda903(MainActivity mainActivity, List list, int i, String str, String str2, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = list;
        this.f$2 = i;
        this.f$3 = str;
        this.f$4 = str2;
        this.f$5 = runnable;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$addOfferBulkBar$595$com_weltaren_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
