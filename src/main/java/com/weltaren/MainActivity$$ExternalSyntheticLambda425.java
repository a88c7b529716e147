package com.weltaren;

import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * Offer-editor click handler that also carries a TextView. The three string arrays are held by
 * reference, so their elements are read as they are at click time, not at construction.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda425 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String[] f$1;
    public final /* synthetic */ String[] f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ List f$4;
    public final /* synthetic */ String[] f$5;
    public final /* synthetic */ TextView f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda425(MainActivity mainActivity, String[] strArr, String[] strArr2, int i, List list, String[] strArr3, TextView textView) {
        this.f$0 = mainActivity;
        this.f$1 = strArr;
        this.f$2 = strArr2;
        this.f$3 = i;
        this.f$4 = list;
        this.f$5 = strArr3;
        this.f$6 = textView;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$showOfferEditor$472$com_weltaren_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, view);
    }
}
