package com.weltaren;

import android.view.View;

import java.util.List;

/**
 * Order-results click handler. The int and both strings are fixed at construction, while the list
 * is shared, so items added or removed later are visible on click.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda517 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ List f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda517(MainActivity mainActivity, int i, List list, String str, String str2) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = list;
        this.f$3 = str;
        this.f$4 = str2;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$fillOrderResults$54$com_weltaren_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
