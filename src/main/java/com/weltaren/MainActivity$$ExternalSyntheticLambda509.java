package com.weltaren;

import android.view.View;

/**
 * Order-results click handler. The two string arrays are shared by reference, while the two
 * strings stay fixed for this listener's lifetime.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda509 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String[] f$1;
    public final /* synthetic */ String[] f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda509(MainActivity mainActivity, String[] strArr, String[] strArr2, String str, String str2) {
        this.f$0 = mainActivity;
        this.f$1 = strArr;
        this.f$2 = strArr2;
        this.f$3 = str;
        this.f$4 = str2;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$fillOrderResults$46$com_weltaren_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
