package com.weltaren;

import android.view.View;

import java.util.List;

/**
 * Click handler for the renewal form. It hands its four captured values to the activity, in the
 * order they were captured, with the clicked view passed last.
 */
public final class ChoiceChipClick implements View.OnClickListener {
    public final MainActivity activity;
    public final String[] values;
    public final String[] chosen;
    public final int index;
    public final List chips;

    public ChoiceChipClick(MainActivity activity, String[] values, String[] chosen, int index, List chips) {
        this.activity = activity;
        this.values = values;
        this.chosen = chosen;
        this.index = index;
        this.chips = chips;
    }

    @Override
    public final void onClick(View view) {
        this.activity.pickChoice(this.values, this.chosen, this.index, this.chips, view);
    }
}
