package com.weltaren;

import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * Offer-editor click handler that also carries a TextView. The three string arrays are held by
 * reference, so their elements are read as they are at click time, not at construction.
 */
public final class OfferTypeClick implements View.OnClickListener {
    public final MainActivity activity;
    public final String[] types;
    public final String[] hints;
    public final int index;
    public final List chips;
    public final String[] chosen;
    public final TextView hint;

    public OfferTypeClick(MainActivity activity, String[] types, String[] hints, int index, List chips, String[] chosen, TextView hint) {
        this.activity = activity;
        this.types = types;
        this.hints = hints;
        this.index = index;
        this.chips = chips;
        this.chosen = chosen;
        this.hint = hint;
    }

    @Override
    public final void onClick(View view) {
        this.activity.pickOfferType(this.types, this.hints, this.index, this.chips, this.chosen, this.hint, view);
    }
}
