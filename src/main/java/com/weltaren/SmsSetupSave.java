package com.weltaren;

import android.view.View;
import android.widget.EditText;

/**
 * SMS setup click handler. The int and string arrays are passed first, then eleven EditTexts in
 * fixed order, sender to field10. These are all one type, so a reorder compiles but sends each EditText
 * to the wrong parameter.
 */
public final class SmsSetupSave implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * The int array is held by reference, so its elements are shared with this handler's creator.
     */
    public final int[] sub;
    public final String[] via;
    public final String[] provider;
    public final EditText sender;
    public final EditText field1;
    public final EditText field2;
    public final EditText field3;
    public final EditText field4;
    public final EditText field5;
    public final EditText field6;
    public final EditText field7;
    public final EditText field8;
    public final EditText field9;
    public final EditText field10;

    public SmsSetupSave(MainActivity activity, int[] sub, String[] via, String[] provider, EditText sender, EditText field1, EditText field2, EditText field3, EditText field4, EditText field5, EditText field6, EditText field7, EditText field8, EditText field9, EditText field10) {
        this.activity = activity;
        this.sub = sub;
        this.via = via;
        this.provider = provider;
        this.sender = sender;
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
        this.field4 = field4;
        this.field5 = field5;
        this.field6 = field6;
        this.field7 = field7;
        this.field8 = field8;
        this.field9 = field9;
        this.field10 = field10;
    }

    @Override
    public final void onClick(View view) {
        this.activity.saveSmsSetup(this.sub, this.via, this.provider, this.sender, this.field1, this.field2, this.field3, this.field4, this.field5, this.field6, this.field7, this.field8, this.field9, this.field10, view);
    }
}
