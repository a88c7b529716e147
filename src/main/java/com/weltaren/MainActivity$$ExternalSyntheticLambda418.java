package com.weltaren;

import android.view.View;
import android.widget.EditText;

/**
 * Click handler for the offer editor. It holds the EditText objects themselves rather than their
 * text, so the handler sees their state at click time.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda418 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ String[] f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ Offer f$7;
    public final /* synthetic */ boolean[] f$8;
    public final /* synthetic */ int[][] f$9;
    public final /* synthetic */ EditText f$10;
    /**
     * These two flags are copied at construction. Unlike the boolean array above, changes made to
     * them afterwards do not reach the handler.
     */
    public final /* synthetic */ boolean f$11;
    public final /* synthetic */ boolean f$12;
    public final /* synthetic */ String f$13;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda418(MainActivity mainActivity, EditText editText, EditText editText2, EditText editText3, EditText editText4, String[] strArr, EditText editText5, Offer offer, boolean[] flags, int[][] intArrays, EditText editText6, boolean flag, boolean flag2, String str) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = editText3;
        this.f$4 = editText4;
        this.f$5 = strArr;
        this.f$6 = editText5;
        this.f$7 = offer;
        this.f$8 = flags;
        this.f$9 = intArrays;
        this.f$10 = editText6;
        this.f$11 = flag;
        this.f$12 = flag2;
        this.f$13 = str;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$showOfferEditor$479$com_weltaren_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, view);
    }
}
