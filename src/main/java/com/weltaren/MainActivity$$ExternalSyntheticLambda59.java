package com.weltaren;

import android.view.View;

import java.util.List;

/**
 * Routing click handler. It passes two shared string arrays, a fixed string and a shared list,
 * with the clicked view last.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda59 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String[] f$1;
    public final /* synthetic */ String[] f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ List f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda59(MainActivity mainActivity, String[] strArr, String[] strArr2, String str, List list) {
        this.f$0 = mainActivity;
        this.f$1 = strArr;
        this.f$2 = strArr2;
        this.f$3 = str;
        this.f$4 = list;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$showRouting$404$com_weltaren_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
