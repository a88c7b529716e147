package com.weltaren;

import android.view.View;
import android.widget.EditText;

/**
 * SMS setup click handler. The int and string arrays are passed first, then eleven EditTexts in
 * fixed order, f$4 to f$14. These are all one type, so a reorder compiles but sends each EditText
 * to the wrong parameter.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda488 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    /**
     * The int array is held by reference, so its elements are shared with this handler's creator.
     */
    public final /* synthetic */ int[] f$1;
    public final /* synthetic */ String[] f$2;
    public final /* synthetic */ String[] f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ EditText f$9;
    public final /* synthetic */ EditText f$10;
    public final /* synthetic */ EditText f$11;
    public final /* synthetic */ EditText f$12;
    public final /* synthetic */ EditText f$13;
    public final /* synthetic */ EditText f$14;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda488(MainActivity mainActivity, int[] ints, String[] strArr, String[] strArr2, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, EditText editText7, EditText editText8, EditText editText9, EditText editText10, EditText editText11) {
        this.f$0 = mainActivity;
        this.f$1 = ints;
        this.f$2 = strArr;
        this.f$3 = strArr2;
        this.f$4 = editText;
        this.f$5 = editText2;
        this.f$6 = editText3;
        this.f$7 = editText4;
        this.f$8 = editText5;
        this.f$9 = editText6;
        this.f$10 = editText7;
        this.f$11 = editText8;
        this.f$12 = editText9;
        this.f$13 = editText10;
        this.f$14 = editText11;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$showSmsSetup$780$com_weltaren_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, view);
    }
}
