package com.weltaren;

import android.view.View;

import java.util.List;

/**
 * Click handler for the renewal form. It hands its four captured values to the activity, in the
 * order they were captured, with the clicked view passed last.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda223 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String[] f$1;
    public final /* synthetic */ String[] f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ List f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda223(MainActivity mainActivity, String[] strArr, String[] strArr2, int i, List list) {
        this.f$0 = mainActivity;
        this.f$1 = strArr;
        this.f$2 = strArr2;
        this.f$3 = i;
        this.f$4 = list;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$showRenewalForm$516$com_weltaren_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
