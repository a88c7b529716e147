package com.weltaren;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

/**
 * Quick-dial category task. The offer array and both lists are held by reference, so run sees
 * their contents as they are when it executes, not as they were at construction.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda461 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Offer[] f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ TextView f$3;
    public final /* synthetic */ List f$4;
    public final /* synthetic */ TextView f$5;
    public final /* synthetic */ TextView f$6;
    public final /* synthetic */ TextView f$7;
    public final /* synthetic */ List f$8;
    public final /* synthetic */ Button f$9;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda461(MainActivity mainActivity, Offer[] offerArr, EditText editText, TextView textView, List list, TextView textView2, TextView textView3, TextView textView4, List list2, Button button) {
        this.f$0 = mainActivity;
        this.f$1 = offerArr;
        this.f$2 = editText;
        this.f$3 = textView;
        this.f$4 = list;
        this.f$5 = textView2;
        this.f$6 = textView3;
        this.f$7 = textView4;
        this.f$8 = list2;
        this.f$9 = button;
    }

    @Override
    public final void run() {
        this.f$0._lambda$showQuickDialCategory$669$com_weltaren_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
    }
}
