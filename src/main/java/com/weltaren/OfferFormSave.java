package com.weltaren;

import android.view.View;
import android.widget.EditText;

/**
 * Click handler for the offer editor. It holds the EditText objects themselves rather than their
 * text, so the handler sees their state at click time.
 */
public final class OfferFormSave implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText nameIn;
    public final EditText priceIn;
    public final EditText validityIn;
    public final EditText ussdIn;
    public final String[] type;
    public final EditText optionIn;
    public final Offer offer;
    public final boolean[] active;
    public final int[][] hours;
    public final EditText extraIn;
    /**
     * These two flags are copied at construction. Unlike the boolean array above, changes made to
     * them afterwards do not reach the handler.
     */
    public final boolean editing;
    public final boolean downloaded;
    public final String code;

    public OfferFormSave(MainActivity activity, EditText nameIn, EditText priceIn, EditText validityIn, EditText ussdIn, String[] type, EditText optionIn, Offer offer, boolean[] active, int[][] hours, EditText extraIn, boolean editing, boolean downloaded, String code) {
        this.activity = activity;
        this.nameIn = nameIn;
        this.priceIn = priceIn;
        this.validityIn = validityIn;
        this.ussdIn = ussdIn;
        this.type = type;
        this.optionIn = optionIn;
        this.offer = offer;
        this.active = active;
        this.hours = hours;
        this.extraIn = extraIn;
        this.editing = editing;
        this.downloaded = downloaded;
        this.code = code;
    }

    @Override
    public final void onClick(View view) {
        this.activity.saveOfferForm(this.nameIn, this.priceIn, this.validityIn, this.ussdIn, this.type, this.optionIn, this.offer, this.active, this.hours, this.extraIn, this.editing, this.downloaded, this.code, view);
    }
}
