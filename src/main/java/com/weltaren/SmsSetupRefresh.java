/*
 * Holds the SMS setup screen's views and array holders so that MainActivity.refreshSmsSetup can be
 * run later as a Runnable with all of them. The constructor only stores its arguments. run reads
 * the stored fields and makes the one call, doing no work of its own. Arrays and views are kept by
 * reference, so any element writes or view changes the creator makes after construction are what
 * run sees.
 */
package com.weltaren;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * SMS setup task with thirty-one captured values, all passed positionally to one method. Swapping
 * two same-typed arguments still compiles, so check this order against the target by hand.
 */
public final class SmsSetupRefresh implements Runnable {
    public final MainActivity activity;
    /**
     * via, provider, providers and helps are String arrays shared with the creator. run passes the
     * same array objects, so it sees whatever their elements hold when it runs, not what they held
     * at construction.
     */
    public final String[] via;
    public final LinearLayout viaRow;
    /**
     * viaRow, simBox and senderBox are layouts handed over untouched; this class never reads or
     * changes them.
     */
    public final LinearLayout simBox;
    public final LinearLayout senderBox;
    public final TextView status;
    public final Button save;
    public final String[] provider;
    /**
     * chips is forwarded as the same array object, so a chip the creator stores into it after
     * construction is still what refreshSmsSetup receives.
     */
    public final TextView[] chips;
    public final String[] providers;
    public final String[] helps;
    /**
     * help is a TextView. After it come ten EditText-then-TextView pairs, from field1/label1 through
     * field10/label10; keep each pair together when adding or removing one.
     */
    public final TextView help;
    public final EditText field1;
    public final TextView label1;
    public final EditText field2;
    public final TextView label2;
    public final EditText field3;
    public final TextView label3;
    public final EditText field4;
    public final TextView label4;
    public final EditText field5;
    public final TextView label5;
    public final EditText field6;
    public final TextView label6;
    public final EditText field7;
    public final TextView label7;
    public final EditText field8;
    public final TextView label8;
    public final EditText field9;
    public final TextView label9;
    public final EditText field10;
    public final TextView label10;

    /**
     * Assigns each argument to the field of the same name with no checks, so null views or arrays
     * are stored as given and reach refreshSmsSetup unchanged.
     */
    public SmsSetupRefresh(MainActivity activity, String[] via, LinearLayout viaRow, LinearLayout simBox, LinearLayout senderBox, TextView status, Button save, String[] provider, TextView[] chips, String[] providers, String[] helps, TextView help, EditText field1, TextView label1, EditText field2, TextView label2, EditText field3, TextView label3, EditText field4, TextView label4, EditText field5, TextView label5, EditText field6, TextView label6, EditText field7, TextView label7, EditText field8, TextView label8, EditText field9, TextView label9, EditText field10, TextView label10) {
        this.activity = activity;
        this.via = via;
        this.viaRow = viaRow;
        this.simBox = simBox;
        this.senderBox = senderBox;
        this.status = status;
        this.save = save;
        this.provider = provider;
        this.chips = chips;
        this.providers = providers;
        this.helps = helps;
        this.help = help;
        this.field1 = field1;
        this.label1 = label1;
        this.field2 = field2;
        this.label2 = label2;
        this.field3 = field3;
        this.label3 = label3;
        this.field4 = field4;
        this.label4 = label4;
        this.field5 = field5;
        this.label5 = label5;
        this.field6 = field6;
        this.label6 = label6;
        this.field7 = field7;
        this.label7 = label7;
        this.field8 = field8;
        this.label8 = label8;
        this.field9 = field9;
        this.label9 = label9;
        this.field10 = field10;
        this.label10 = label10;
    }

    /**
     * Can run any number of times. Because the fields are final, each call forwards the same
     * objects, in whatever state they are in at that moment.
     */
    @Override
    public final void run() {
        // Each field goes to the parameter at its own position, starting with via. The receiver
        // activity is not passed.
        this.activity.refreshSmsSetup(this.via, this.viaRow, this.simBox, this.senderBox, this.status, this.save, this.provider, this.chips, this.providers, this.helps, this.help, this.field1, this.label1, this.field2, this.label2, this.field3, this.label3, this.field4, this.label4, this.field5, this.label5, this.field6, this.label6, this.field7, this.label7, this.field8, this.label8, this.field9, this.label9, this.field10, this.label10);
    }
}
