package com.weltaren;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * SMS setup task with thirty-one captured values, all passed positionally to one method. Swapping
 * two same-typed arguments still compiles, so check this order against the target by hand.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda443 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String[] f$1;
    public final /* synthetic */ LinearLayout f$2;
    public final /* synthetic */ LinearLayout f$3;
    public final /* synthetic */ LinearLayout f$4;
    public final /* synthetic */ TextView f$5;
    public final /* synthetic */ Button f$6;
    public final /* synthetic */ String[] f$7;
    public final /* synthetic */ TextView[] f$8;
    public final /* synthetic */ String[] f$9;
    public final /* synthetic */ String[] f$10;
    /**
     * f$11 is a TextView. After it come ten EditText-then-TextView pairs, from f$12/f$13 through
     * f$30/f$31; keep each pair together when adding or removing one.
     */
    public final /* synthetic */ TextView f$11;
    public final /* synthetic */ EditText f$12;
    public final /* synthetic */ TextView f$13;
    public final /* synthetic */ EditText f$14;
    public final /* synthetic */ TextView f$15;
    public final /* synthetic */ EditText f$16;
    public final /* synthetic */ TextView f$17;
    public final /* synthetic */ EditText f$18;
    public final /* synthetic */ TextView f$19;
    public final /* synthetic */ EditText f$20;
    public final /* synthetic */ TextView f$21;
    public final /* synthetic */ EditText f$22;
    public final /* synthetic */ TextView f$23;
    public final /* synthetic */ EditText f$24;
    public final /* synthetic */ TextView f$25;
    public final /* synthetic */ EditText f$26;
    public final /* synthetic */ TextView f$27;
    public final /* synthetic */ EditText f$28;
    public final /* synthetic */ TextView f$29;
    public final /* synthetic */ EditText f$30;
    public final /* synthetic */ TextView f$31;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda443(MainActivity mainActivity, String[] strArr, LinearLayout linearLayout, LinearLayout linearLayout2, LinearLayout linearLayout3, TextView textView, Button button, String[] strArr2, TextView[] textViewArr, String[] strArr3, String[] strArr4, TextView textView2, EditText editText, TextView textView3, EditText editText2, TextView textView4, EditText editText3, TextView textView5, EditText editText4, TextView textView6, EditText editText5, TextView textView7, EditText editText6, TextView textView8, EditText editText7, TextView textView9, EditText editText8, TextView textView10, EditText editText9, TextView textView11, EditText editText10, TextView textView12) {
        this.f$0 = mainActivity;
        this.f$1 = strArr;
        this.f$2 = linearLayout;
        this.f$3 = linearLayout2;
        this.f$4 = linearLayout3;
        this.f$5 = textView;
        this.f$6 = button;
        this.f$7 = strArr2;
        this.f$8 = textViewArr;
        this.f$9 = strArr3;
        this.f$10 = strArr4;
        this.f$11 = textView2;
        this.f$12 = editText;
        this.f$13 = textView3;
        this.f$14 = editText2;
        this.f$15 = textView4;
        this.f$16 = editText3;
        this.f$17 = textView5;
        this.f$18 = editText4;
        this.f$19 = textView6;
        this.f$20 = editText5;
        this.f$21 = textView7;
        this.f$22 = editText6;
        this.f$23 = textView8;
        this.f$24 = editText7;
        this.f$25 = textView9;
        this.f$26 = editText8;
        this.f$27 = textView10;
        this.f$28 = editText9;
        this.f$29 = textView11;
        this.f$30 = editText10;
        this.f$31 = textView12;
    }

    @Override
    public final void run() {
        // Each field goes to the parameter at its own position, starting with f$1. The receiver
        // f$0 is not passed.
        this.f$0._lambda$showSmsSetup$774$com_weltaren_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, this.f$17, this.f$18, this.f$19, this.f$20, this.f$21, this.f$22, this.f$23, this.f$24, this.f$25, this.f$26, this.f$27, this.f$28, this.f$29, this.f$30, this.f$31);
    }
}
