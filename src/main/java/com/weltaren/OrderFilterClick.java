package com.weltaren;

import android.view.View;

/**
 * Order-results click handler. The two string arrays are shared by reference, while the two
 * strings stay fixed for this listener's lifetime.
 */
public final class OrderFilterClick implements View.OnClickListener {
    public final MainActivity activity;
    public final String[] status;
    public final String[] source;
    public final String pickedStatus;
    public final String pickedSource;

    public OrderFilterClick(MainActivity activity, String[] status, String[] source, String pickedStatus, String pickedSource) {
        this.activity = activity;
        this.status = status;
        this.source = source;
        this.pickedStatus = pickedStatus;
        this.pickedSource = pickedSource;
    }

    @Override
    public final void onClick(View view) {
        this.activity.pickOrderFilter(this.status, this.source, this.pickedStatus, this.pickedSource, view);
    }
}
